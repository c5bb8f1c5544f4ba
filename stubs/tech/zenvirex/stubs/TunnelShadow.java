// Stand-in for the device's tunnel: a Robolectric shadow of VpnService.Builder whose establish()
// opens the file named by the system property "tunnel.file" read-write; without that property it
// answers null, as the host does. What the system would send into the tunnel is written into the
// file beforehand; what the service delivers is appended behind it.
package tech.zenvirex.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class TunnelShadow {
    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        String file = System.getProperty("tunnel.file");
        return file == null ? null : ParcelFileDescriptor.open(new File(file), ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
