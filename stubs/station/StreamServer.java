/*
 * Stand-in for the station's stream server (Shoutcast style, the stream at the root path), which
 * can't be had here. At "/" on the given port it streams the bytes of the given file in a loop;
 * to a client that sends "Icy-MetaData: 1" it adds a StreamTitle block after every METAINT bytes,
 * with the given titles ("Artist - Title", one a line), the next every few seconds.
 * Run: java -cp target/classes station.StreamServer PORT AUDIO_FILE TITLES_FILE [SECONDS_A_TITLE]
 */
package station;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StreamServer implements Closeable {

    public static final int METAINT = 8192;

    private final ServerSocket serverSocket;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final byte[] audio;
    private final List<String> titles;
    private final long millisATitle;
    private final long started = System.currentTimeMillis();

    public StreamServer(int port, Path audioFile, Path titlesFile, long millisATitle) throws IOException {
        this.audio = Files.readAllBytes(audioFile);
        this.titles = Files.readAllLines(titlesFile, StandardCharsets.UTF_8);
        this.millisATitle = millisATitle;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "stream-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        long seconds = args.length > 3 ? Long.parseLong(args[3]) : 5;
        new StreamServer(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]), seconds * 1000);
        Thread.currentThread().join();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                clients.add(client);
                Thread t = new Thread(() -> serve(client), "stream-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private String title() {
        return titles.get((int) ((System.currentTimeMillis() - started) / millisATitle % titles.size()));
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String path = request.readLine().split(" ")[1];
            boolean metadata = false;
            for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                metadata |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
            }
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            if (!path.equals("/")) {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n"
                    + (metadata ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            for (long sent = 0; ; sent += METAINT) {
                for (int i = 0; i < METAINT; i++) out.write(audio[(int) ((sent + i) % audio.length)]);
                if (metadata) out.write(block("StreamTitle='" + title() + "';"));
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            // the client left, or the server was closed
        } finally {
            clients.remove(client);
        }
    }

    /** The metadata block: one length byte (in 16s), then the text padded with zeros. */
    static byte[] block(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int units = (bytes.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket client : clients) client.close();
    }
}
