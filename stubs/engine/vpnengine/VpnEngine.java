package vpnengine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.IntConsumer;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the VPN engine (protocol and tunnel device): no served package speaks a VPN
 * protocol in Java, and Robolectric has no tunnel device, so none is made. It connects over TCP to
 * the VPN server at host[:port] (port 1194 by default), authenticates with the line
 * "AUTH user password" (answer OK or FAIL), then keeps the link alive with a "PING" line each
 * second, answered "PONG", and counts the bytes each way. States, numbered as the app reads them:
 * 4 Connecting (again at each retry while the server can't be reached), 1 Authenticating,
 * 3 Authenticated, 5 Connected (again at each keepalive), 6 Disconnected (refused, link lost or
 * stopped).
 */
public class VpnEngine implements Runnable {
    public volatile long bytesIn, bytesOut, rateIn, rateOut;
    private final String host, user, password;
    private final int port;
    private final IntConsumer states;
    private volatile boolean stopped;
    private volatile Socket socket;

    public VpnEngine(String server, String user, String password, IntConsumer states) {
        String[] hostAndPort = server.split(":");
        host = hostAndPort[0];
        port = hostAndPort.length > 1 ? Integer.parseInt(hostAndPort[1]) : 1194;
        this.user = user;
        this.password = password;
        this.states = states;
    }

    @Override
    public void run() {
        try (Socket link = connect()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), UTF_8));
            OutputStream out = link.getOutputStream();
            link.setSoTimeout(10000);
            states.accept(1);
            if ("OK".equals(exchange(in, out, "AUTH " + user + " " + password))) {
                states.accept(3);
                long mark = System.nanoTime(), markIn = bytesIn, markOut = bytesOut;
                while (!stopped) {
                    Thread.sleep(1000);
                    if (exchange(in, out, "PING " + mark) == null) {
                        break;
                    }
                    long now = System.nanoTime(), millis = Math.max(1, (now - mark) / 1000000);
                    rateIn = (bytesIn - markIn) * 1000 / millis;
                    rateOut = (bytesOut - markOut) * 1000 / millis;
                    mark = now;
                    markIn = bytesIn;
                    markOut = bytesOut;
                    states.accept(5);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the link was lost, or the engine stopped before it connected
        }
        states.accept(6);
    }

    /** Tries each second until the server answers, or until stopped. */
    private Socket connect() throws IOException, InterruptedException {
        while (!stopped) {
            states.accept(4);
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), 5000);
                return socket;
            } catch (IOException e) {
                Thread.sleep(1000);
            }
        }
        throw new IOException("stopped");
    }

    private String exchange(BufferedReader in, OutputStream out, String line) throws IOException {
        byte[] request = (line + "\n").getBytes(UTF_8);
        out.write(request);
        out.flush();
        bytesOut += request.length;
        String answer = in.readLine();
        if (answer != null) {
            bytesIn += (answer + "\n").getBytes(UTF_8).length;
        }
        return answer;
    }

    public void stop() {
        stopped = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
