/*
 * Holds the app's connection settings as a JSON object read from shared preferences, or from a
 * bundled default string resource when nothing is stored yet. The constructor also starts a
 * background thread that fetches a newer configuration and stores the first body that parses as
 * JSON. The in-memory object is not replaced by that download, so it only takes effect in a
 * ConfigManager built afterwards. The getters read single fields and return null or a fixed
 * default when a field is missing. A persisted flag set through unblock switches the server
 * address to a fixed host.
 */
package tech.zenvirex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
    /**
     * Preference key for the boolean written by unblock and read by getServerAddress.
     */
    private static final String unblockMeKey = "sldkjgklsdfjbgkljsdfbg";
    private static final String configKey = "config-pref-key";
    private SharedPreferences prefs;
    private JSONObject config;

    public ConfigManager(final Context c) {
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
        try {
            String configString = prefs.getString(configKey, c.getResources().getString(R.string.defaultConfig));
            config = new JSONObject(configString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new Thread(new Runnable() {
            public void run() {
                String[] urls = {"https://configs.example/app-android", "https://configs-mirror.example/app-android"};
                // The URLs are tried in order. The break after a successful store skips the rest,
                // and any exception moves on to the next URL.
                for (String stringURL : urls) {
                    HttpURLConnection urlConnection = null;
                    try {
                        URL url = new URL(stringURL);
                        urlConnection = (HttpURLConnection) url.openConnection();

                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line = br.readLine();
                        while (line != null) {
                            sb.append(line).append('\n');
                            line = br.readLine();
                        }
                        // Only store the download if it parses as JSON
                        new JSONObject(sb.toString());
                        prefs.edit().putString(configKey, sb.toString()).apply();
                        Log.d("configuration update", "downloaded successfully");
                        break;
                    } catch (final Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }
            }
        }).start();
    }

    public String getKeyExchangePublicKey() {
        String key = null;
        try {
            key = config.getString("Key");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return key;
    }

    public String getServerAddress() {
        String server = null;
        // When the flag is set, the configured Server field is ignored, so the fixed host wins
        // even over a freshly downloaded config.
        if (prefs.getBoolean(unblockMeKey, false)) {
            return "d1.server.example";
        } else {
            try {
                server = config.getString("Server");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return server;
    }

    public int getKeyExchangePort() {
        // Used when "Port" is missing or not an integer. getConnectPort does the same for
        // "ConnectPort2" with 9110, but prints nothing.
        int port = 9444;
        try {
            port = config.getInt("Port");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return port;
    }

    public int getConnectPort() {
        int port = 9110;
        try {
            port = config.getInt("ConnectPort2");
        } catch (JSONException e) {
        }
        return port;
    }

    public String getAntiBlockURLForCountry(String countryCode) {
        String antiBlockURL = null;
        try {
            // Returns AntiBlockURL only for listed countries. With AntiBlockMode ["AA","BB"] and
            // code "BB" the URL is returned; for "CC", or with no AntiBlockMode, the result is
            // null.
            if (config.has("AntiBlockMode")) {
                JSONArray countries = config.getJSONArray("AntiBlockMode");
                for (int i = 0; i < countries.length(); i++) {
                    if (countries.getString(i).equals(countryCode)) {
                        antiBlockURL = config.getString("AntiBlockURL");
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return antiBlockURL;
    }

    public void unblock(boolean unblock) {
        prefs.edit().putBoolean(unblockMeKey, unblock).apply();
    }
}
