package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the VPN server that the account server hands out, on this machine: it speaks the
 * VPN engine stand-in's line protocol, checks "AUTH user password" against the serverusername and
 * serverpassword of the account data, and answers each "PING x" with "PONG x".
 */
public class VpnServer implements Closeable {
    private final ServerSocket serverSocket;
    private final Thread acceptor;

    public VpnServer(int port, List<String[]> accounts) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = serverSocket.accept();
                    new Thread(() -> serve(client, accounts)).start();
                }
            } catch (IOException closed) {
                // the server was closed
            }
        });
        acceptor.start();
    }

    private static void serve(Socket client, List<String[]> accounts) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), UTF_8));
            OutputStream out = client.getOutputStream();
            String[] auth = String.valueOf(in.readLine()).split(" ", 3);
            boolean accepted = auth.length == 3 && auth[0].equals("AUTH")
                    && accounts.stream().anyMatch(a -> a[3].equals(auth[1]) && a[4].equals(auth[2]));
            out.write((accepted ? "OK\n" : "FAIL\n").getBytes(UTF_8));
            for (String line; accepted && (line = in.readLine()) != null && line.startsWith("PING"); ) {
                out.write(("PONG" + line.substring(4) + "\n").getBytes(UTF_8));
            }
        } catch (IOException e) {
            // the link was lost
        }
    }

    /** Returns once the port is free: a blocked accept holds the socket until it has returned. */
    @Override
    public void close() {
        try {
            serverSocket.close();
            acceptor.join();
        } catch (IOException | InterruptedException e) {
            // already closed
        }
    }
}
