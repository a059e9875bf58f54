/*
 * Stand-in for the display's firmware, which runs beside the launcher on the dongle: its control
 * service (port 8173: remote keys GET /zk_ctl?k=..., and GET /zk_ctl?q before the hotspot switches)
 * and its media status receiver (port 8123: VideoPlayer's POST /AVTransport). It is not rebuilt: it
 * prints each request it receives, answers the HTTP ones with an empty 200 and closes.
 *
 * Run: java -cp target/classes standin.DisplayFirmware [port ...]   (default 8173 8123)
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class DisplayFirmware {
    private final List<ServerSocket> sockets = new ArrayList<>();
    private final PrintStream out;

    public DisplayFirmware(PrintStream out, int... ports) throws IOException {
        this.out = out;
        for (int port : ports) {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
            sockets.add(server);
            Thread listener = new Thread(() -> listen(server), "firmware " + port);
            listener.setDaemon(true);
            listener.start();
        }
    }

    private void listen(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                StringBuilder request = new StringBuilder();
                String first = in.readLine();
                for (String line = first; line != null && !line.isEmpty(); line = in.readLine()) {
                    request.append('[').append(server.getLocalPort()).append("] ").append(line).append('\n');
                }
                synchronized (out) {
                    out.print(request);
                    out.flush();
                }
                if (first != null && first.contains("HTTP/")) {
                    socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                }
            } catch (IOException e) {
                // closed, or the sender went away without reading the answer
            }
        }
    }

    public void close() throws IOException {
        for (ServerSocket server : sockets) {
            server.close();
        }
    }

    public static void main(String[] args) throws Exception {
        int[] ports = args.length == 0 ? new int[] {8173, 8123} : new int[args.length];
        for (int i = 0; i < args.length; i++) {
            ports[i] = Integer.parseInt(args[i]);
        }
        new DisplayFirmware(System.out, ports);
        System.out.println("display firmware stand-in listening on " + java.util.Arrays.toString(ports));
        Thread.currentThread().join();
    }
}
