// Stand-in for the VPN server, on loopback. The key-exchange port takes an RSA-encrypted AES key
// and answers a session id and a tunnel address; the connect port takes a session id, then reflects
// each packet that it decrypts back to the client, encrypted under that session's key.
package tech.zenvirex.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VpnServer {
    private final PrivateKey privateKey;
    private final List<SecretKeySpec> sessions = new Vector<SecretKeySpec>();
    private final List<Closeable> sockets = new Vector<Closeable>();

    public VpnServer(File privateKeyFile, int keyExchangePort, int connectPort) throws Exception {
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateKeyFile.toPath())));
        accept(new ServerSocket(keyExchangePort, 50, InetAddress.getLoopbackAddress()), true);
        accept(new ServerSocket(connectPort, 50, InetAddress.getLoopbackAddress()), false);
    }

    /** Stops listening and ends every connection. */
    public void close() throws Exception {
        for (Closeable socket : sockets.toArray(new Closeable[0])) {
            socket.close();
        }
    }

    private void accept(final ServerSocket server, final boolean isKeyExchange) {
        sockets.add(server);
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        sockets.add(socket);
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    serve(socket, isKeyExchange);
                                } catch (Exception e) {
                                    System.out.println("vpn server: connection ended: " + e);
                                }
                                try {
                                    socket.close();
                                } catch (Exception e) {
                                }
                            }
                        }).start();
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    private void serve(Socket socket, boolean isKeyExchange) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        if (isKeyExchange) {
            byte[] encrypted = new byte[in.readUnsignedShort()];
            in.readFully(encrypted);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            sessions.add(new SecretKeySpec(rsa.doFinal(encrypted), "AES"));
            out.writeInt(sessions.size());
            out.writeUTF("10.0.0." + (sessions.size() + 1));
            return;
        }
        SecretKeySpec key = sessions.get(in.readInt() - 1);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecureRandom random = new SecureRandom();
        byte[] iv = new byte[16];
        while (true) {
            byte[] frame = new byte[in.readUnsignedShort()];
            in.readFully(frame);
            aes.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(frame, 0, 16));
            byte[] packet = aes.doFinal(frame, 16, frame.length - 16);
            System.out.println("vpn server: got " + packet.length + " bytes: " + new String(packet, "ISO-8859-1"));
            random.nextBytes(iv);
            aes.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = aes.doFinal(packet);
            out.writeShort(16 + encrypted.length);
            out.write(iv);
            out.write(encrypted);
            out.flush();
        }
    }
}
