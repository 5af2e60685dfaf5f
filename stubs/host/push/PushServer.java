/*
 * Stand-in for the push server (a server that commands other machines, not rebuilt): MQTT 3.1.1
 * over TLS on a port of this machine. It answers CONNECT with CONNACK, PUBLISH with PUBACK for QoS 1,
 * PINGREQ with PINGRESP, and closes on DISCONNECT; a second CONNECT with the same client id replaces
 * the first connection. It keeps what each client publishes, and push() sends a message to the
 * connected client that publishes on the given topic (the client's package name): the client never
 * subscribes, so the server delivers by itself; send() pushes from the server started last, for the
 * start command's calls. Its TLS key is made by keytool when it starts.
 */
package push;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class PushServer {
    /** What the clients published, as "clientId topic payload", in order. */
    public final List<String> published = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Session> sessionsByClient = new ConcurrentHashMap<>();
    private final SSLServerSocket server;
    private static PushServer running;
    private int nextPacketId = 1;

    private class Session {
        final Socket socket;
        final String clientId;
        final List<String> topics = Collections.synchronizedList(new ArrayList<>());

        Session(Socket socket, String clientId) {
            this.socket = socket;
            this.clientId = clientId;
        }

        synchronized void send(int header, byte[] body) throws IOException {
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.write(header);
            int length = body.length;
            do {
                int digit = length % 128;
                length /= 128;
                packet.write(length > 0 ? digit | 0x80 : digit);
            } while (length > 0);
            packet.write(body);
            out.write(packet.toByteArray());
            out.flush();
        }
    }

    private PushServer(SSLServerSocket server) {
        this.server = server;
        Thread acceptor = new Thread(this::accept, "push-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a server on a free port of this machine, with a key pair made now. */
    public static PushServer start() throws Exception {
        File dir = Files.createTempDirectory("push-server").toFile();
        File store = new File(dir, "key.p12");
        char[] pass = "push-server".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "push", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(pass), "-keypass", new String(pass)).redirectErrorStream(true).start();
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, pass);
        }
        store.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        return running = new PushServer((SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
        for (Session session : sessionsByClient.values()) {
            session.socket.close();
        }
    }

    /** Whether a client that published on the topic is connected. */
    public boolean connected(String topic) {
        return session(topic) != null;
    }

    private Session session(String topic) {
        for (Session session : sessionsByClient.values()) {
            if (session.topics.contains(topic) && !session.socket.isClosed()) {
                return session;
            }
        }
        return null;
    }

    /** Sends the payload at QoS 1 on the topic to the client that publishes on it. */
    public void push(String topic, String payload) throws IOException {
        Session session = session(topic);
        if (session == null) {
            throw new IOException("no client on " + topic);
        }
        byte[] name = topic.getBytes(StandardCharsets.UTF_8);
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(name.length >> 8);
        body.write(name.length);
        body.write(name);
        int id;
        synchronized (this) {
            id = nextPacketId++;
        }
        body.write(id >> 8);
        body.write(id);
        body.write(data);
        session.send(0x32, body.toByteArray());
    }

    /** Pushes the payload on the topic from the server started last. */
    public static void send(String topic, String payload) throws IOException {
        running.push(topic, payload);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "push-session");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String string(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private void serve(Socket socket) {
        Session session = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int header = in.read();
                if (header < 0) {
                    break;
                }
                int length = 0;
                for (int shift = 0, digit = 0x80; (digit & 0x80) != 0; shift += 7) {
                    digit = in.readUnsignedByte();
                    length += (digit & 0x7f) << shift;
                }
                byte[] body = new byte[length];
                in.readFully(body);
                DataInputStream packet = new DataInputStream(new ByteArrayInputStream(body));
                switch (header >> 4) {
                    // Every CONNECT is accepted with return code 0, its protocol name, level,
                    // flags and credentials unchecked and its keep-alive read but never enforced,
                    // whereas a broker refuses a wrong protocol level or bad credentials and drops
                    // a client silent past one and a half keep-alive periods.
                    case 1: {
                        string(packet);
                        packet.readUnsignedByte();
                        packet.readUnsignedByte();
                        packet.readUnsignedShort();
                        String clientId = string(packet);
                        Session old = sessionsByClient.get(clientId);
                        if (old != null) {
                            old.socket.close();
                        }
                        session = new Session(socket, clientId);
                        sessionsByClient.put(clientId, session);
                        session.send(0x20, new byte[] {0, 0});
                        break;
                    }
                    case 3: {
                        String topic = string(packet);
                        int qos = (header >> 1) & 3;
                        int id = qos > 0 ? packet.readUnsignedShort() : 0;
                        String payload = new String(packet.readAllBytes(), StandardCharsets.UTF_8);
                        if (!session.topics.contains(topic)) {
                            session.topics.add(topic);
                        }
                        published.add(session.clientId + " " + topic + " " + payload);
                        System.out.println("push server: " + session.clientId + " published on " + topic + ": " + payload);
                        // QoS 2 publishes get no PUBREC here, while a broker answers them with
                        // PUBREC; only QoS 1 is acknowledged.
                        if (qos == 1) {
                            session.send(0x40, new byte[] {(byte) (id >> 8), (byte) id});
                        }
                        break;
                    }
                    // SUBACK always grants QoS 1 for a single filter and records no subscription,
                    // while a broker returns one code per requested filter and then delivers
                    // matching messages.
                    case 8: {
                        int id = packet.readUnsignedShort();
                        session.send(0x90, new byte[] {(byte) (id >> 8), (byte) id, 1});
                        break;
                    }
                    case 12:
                        session.send(0xd0, new byte[0]);
                        break;
                    case 14:
                        socket.close();
                        return;
                    // UNSUBSCRIBE gets no UNSUBACK and the client's PUBACKs for pushed messages
                    // are ignored, whereas a broker answers UNSUBSCRIBE with UNSUBACK.
                    default:
                        break;
                }
            }
        } catch (EOFException e) {
            // the client went away
        } catch (IOException e) {
            // the connection was closed
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
