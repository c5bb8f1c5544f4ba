/*
 * Runs one VPN session on a background thread. work resolves the server address, optionally by
 * fetching an anti-block URL. connect makes a 128-bit AES key, sends it RSA-encrypted over the
 * key-exchange socket and gets back a session id and a tunnel address, then opens the tunnel
 * socket and the Android interface. relay then moves packets both ways as length-prefixed frames
 * holding an IV and AES-CBC ciphertext. The worker thread and callers such as disconnect share
 * status, and each change is broadcast. disconnect sets a flag and closes the sockets and the
 * interface, so the blocking reads fail and work's loop exits.
 */
package tech.zenvirex;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Exchanges an AES key with the server under its RSA public key, then relays the tunnel's packets
 * to the server and back, each as one encrypted frame.
 */
public class HexatechVpnService extends VpnService {
    /**
     * Set on each start and cleared at the end of work, so null means no session is running.
     * Start.status reads null as disconnected.
     */
    public static HexatechVpnService instance;
    // Status codes: 0 connecting, 1 connected, 2 reconnecting, 3 disconnecting, 4 disconnected
    private volatile int status = 4;
    /**
     * Read by work's loop, open and relay, and never cleared in this class. After disconnect, this
     * instance opens no new sockets and does not reconnect.
     */
    private volatile boolean disconnecting;
    /**
     * Kept in a field so close can abort a connect that is blocked in the key exchange.
     */
    private Socket keyExchangeSocket;
    private Socket tunnelSocket;
    /**
     * The established interface. relay reads and writes packets through its descriptor, and
     * closing it makes those calls fail.
     */
    private ParcelFileDescriptor tunnel;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        instance = this;
        // Reported before the worker starts, so listeners see connecting at once.
        setStatus(0);
        // connect and relay block on the network, so they run off the main thread.
        new Thread(new Runnable() {
            public void run() {
                work(intent);
            }
        }).start();
        // The system does not recreate the service after killing it, so a new session needs a new
        // start.
        return START_NOT_STICKY;
    }

    public int status() {
        return status;
    }

    public void disconnect() {
        // The flag is set before the sockets close. Closing makes the worker's blocked reads
        // throw, and the flag stops its catch from looping into a reconnect.
        disconnecting = true;
        setStatus(3);
        close();
    }

    private void setStatus(int status) {
        this.status = status;
        // The intent carries no extra, so receivers call status() to learn the new value.
        sendBroadcast(new Intent("Status Changed Action"));
    }

    private void close() {
        // Closes the key-exchange socket, then the tunnel socket, then the interface. Entries not
        // yet opened are null and skipped. Each failure is only printed, so the rest still close.
        for (Closeable closeable : new Closeable[]{keyExchangeSocket, tunnelSocket, tunnel}) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void work(Intent intent) {
        String server = intent.getStringExtra("Server Address");
        String antiBlockURL = intent.getStringExtra("Anti Block URL");
        // The first line of the anti-block response, trimmed, replaces the server address, so a
        // body of a host name plus a newline gives just the host. On any failure the intent's
        // address is kept. This includes an empty body, where readLine returns null and trim
        // throws.
        if (antiBlockURL != null) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(antiBlockURL).openConnection();
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                server = br.readLine().trim();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Becomes true after the first successful connect. It decides whether a later failure
        // retries or ends the service.
        boolean connected = false;
        while (!disconnecting) {
            try {
                // Only retries wait one second and report reconnecting. The first attempt keeps
                // the connecting status set in onStartCommand.
                if (connected) {
                    setStatus(2);
                    Thread.sleep(1000);
                }
                // A new AES key and session are negotiated on every attempt. The ports default to
                // 9444 and 9110 when the intent lacks them.
                SecretKey key = connect(server, intent.getStringExtra("Key Exchange Public Key"),
                        intent.getIntExtra("Key Exchange Port", 9444), intent.getIntExtra("Connect Port", 9110));
                // A null key means establish refused the interface. This is reported once and the
                // loop stops instead of retrying.
                if (key == null) {
                    sendBroadcast(new Intent("Permission Denied Action"));
                    break;
                }
                connected = true;
                setStatus(1);
                // relay never returns normally; it always throws, so control always reaches the
                // catch below.
                relay(key);
            } catch (Exception e) {
                e.printStackTrace();
                close();
                // A failure before any connection ends the service, so a wrong key or an
                // unreachable server does not loop forever. After one success, failures retry
                // until disconnect.
                if (!connected) {
                    break;
                }
            }
        }
        // Reached after a disconnect, a permission denial or a first-attempt failure. instance is
        // cleared before status 4 is broadcast, so receivers see no running session.
        close();
        instance = null;
        setStatus(4);
        stopSelf();
    }

    /**
     * Returns the session's AES key once the tunnel is up, or null when the interface can't be
     * established (the VPN permission is missing or revoked).
     */
    private SecretKey connect(String server, String publicKey, int keyExchangePort, int connectPort) throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        // A fresh key for each attempt. Only its RSA-encrypted form crosses the network.
        SecretKey key = keyGenerator.generateKey();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The public key is Base64 of an X.509-encoded key. A malformed one throws here, before
        // any socket opens.
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
        byte[] encryptedKey = rsa.doFinal(key.getEncoded());

        keyExchangeSocket = open(server, keyExchangePort);
        DataOutputStream out = new DataOutputStream(keyExchangeSocket.getOutputStream());
        // The request is a 2-byte length followed by the RSA ciphertext. For example, a 2048-bit
        // key gives 256 bytes.
        out.writeShort(encryptedKey.length);
        out.write(encryptedKey);
        out.flush();
        DataInputStream in = new DataInputStream(keyExchangeSocket.getInputStream());
        // The reply is a 4-byte session id followed by a modified-UTF-8 string holding the tunnel
        // address.
        int session = in.readInt();
        String address = in.readUTF();
        keyExchangeSocket.close();

        tunnelSocket = open(server, connectPort);
        // The tunnel socket's only header is the 4-byte session id. relay's frames follow it.
        new DataOutputStream(tunnelSocket.getOutputStream()).writeInt(session);
        // Gives the interface the received address as a single /32 host and a default route for
        // all IPv4 traffic, with the session named after the server.
        tunnel = new Builder().addAddress(InetAddress.getByName(address), 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0).setSession(server).establish();
        // establish returns null when the app lacks VPN permission. The open tunnel socket is then
        // left for close to release.
        return tunnel == null ? null : key;
    }

    private Socket open(String server, int port) throws IOException {
        // Refuses once disconnecting, so a retry racing with disconnect cannot open a socket after
        // close has run.
        if (disconnecting) {
            throw new IOException("disconnected");
        }
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(server, port), 10000);
        // The connect times out after 10 seconds. protect keeps this socket's own traffic out of
        // the VPN, so it does not route through its own tunnel.
        protect(socket);
        return socket;
    }

    /**
     * Sends each packet read from the interface as a frame, and writes each frame from the server
     * to the interface, until either side fails.
     */
    private void relay(final SecretKey key) throws Exception {
        // Captured locally, so the receiving thread keeps using this attempt's socket even after a
        // retry replaces the field.
        final Socket socket = tunnelSocket;
        final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        final FileInputStream fromTunnel = new FileInputStream(tunnel.getFileDescriptor());
        final FileOutputStream toTunnel = new FileOutputStream(tunnel.getFileDescriptor());
        // Receiving thread: each frame is a 2-byte unsigned length, then a 16-byte IV, then
        // AES-CBC ciphertext. The decrypted packet goes to the interface. Any failure closes
        // everything, which also ends the sending loop below.
        new Thread(new Runnable() {
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    while (true) {
                        byte[] frame = new byte[in.readUnsignedShort()];
                        in.readFully(frame);
                        // Each frame's IV is its first 16 bytes. A frame shorter than that throws
                        // and ends this thread.
                        aes.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(frame, 0, 16));
                        toTunnel.write(aes.doFinal(frame, 16, frame.length - 16));
                    }
                } catch (Exception e) {
                    close();
                }
            }
        }).start();
        // With PKCS5 padding, a full 32767-byte read encrypts to 32768 bytes, making a 32784-byte
        // frame. That still fits the unsigned 16-bit length the receiver reads.
        byte[] packet = new byte[32767];
        byte[] iv = new byte[16];
        SecureRandom random = new SecureRandom();
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Ends when close has shut the socket or disconnect was called. The throw below then hands
        // control back to work.
        while (!socket.isClosed() && !disconnecting) {
            int length = fromTunnel.read(packet);
            // A zero or negative read means nothing was read, so the loop polls every 50 ms
            // instead of exiting.
            if (length <= 0) {
                Thread.sleep(50);
                continue;
            }
            // A fresh random IV for each packet is sent unencrypted ahead of the ciphertext. For
            // example, a 4-byte packet encrypts to 16 bytes, so the frame length written is 32.
            random.nextBytes(iv);
            aes.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = aes.doFinal(packet, 0, length);
            out.writeShort(16 + encrypted.length);
            out.write(iv);
            out.write(encrypted);
            out.flush();
        }
        throw new IOException("tunnel closed");
    }
}
