// Stand-in for a Fabric kit: the crash-reporting service is not rebuilt.
package io.fabric.sdk.android;

public abstract class Kit {
}
