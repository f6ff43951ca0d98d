/*
 * STAND-IN PRINTER: not a real printer and not the printer's firmware. A plain program on this
 * machine that plays a label printer for the SDK's Wi-Fi link and its discovery: it listens on
 * TCP, records every byte it receives, answers the status query ("~S,Check", and "~s,check" of
 * version 001) and the resolution query ("~~INTERNALCOMMANDM5,24"), and answers the UDP discovery
 * query with its alias, IP, port and MAC. It prints nothing on paper.
 *
 * Run on its own: java stubs/src/main/java/stubs/StandInPrinter.java [tcpPort] [udpPort]
 * (defaults 9100 and 9999, on 127.0.0.1); it prints what it receives.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class StandInPrinter implements AutoCloseable {
    /** The port the SDK's scan listens on for answers. */
    public static final int SCAN_ANSWER_PORT = 6666;
    private static final String DISCOVERY_QUERY = "Where is Brivenor Printer?";

    private static final String[] STATUS_QUERIES = {"~S,Check", "~s,check"};
    private static final String RESOLUTION_QUERY = "~~INTERNALCOMMANDM5,24";

    private final InetAddress host;
    private final ServerSocket server;
    private final DatagramSocket discovery;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final boolean echo;
    private int scanned = 0;

    private final String alias = "StandIn";
    private final byte[] mac = {0x02, 0x00, 0x00, 0x00, (byte) 0x91, 0x00};
    private volatile String status = "00";
    private volatile int printHeadWidth = 108;

    /** Listens on 127.0.0.1; a port of 0 takes a free one. A udpPort below 0 leaves discovery off. */
    public StandInPrinter(int tcpPort, int udpPort) throws IOException {
        this(tcpPort, udpPort, false);
    }

    private StandInPrinter(int tcpPort, int udpPort, boolean echo) throws IOException {
        this.echo = echo;
        host = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, tcpPort));
        discovery = udpPort < 0 ? null : new DatagramSocket(new InetSocketAddress(host, udpPort));
        start("stand-in printer tcp", this::acceptLoop);
        if (discovery != null)
            start("stand-in printer udp", this::discoveryLoop);
    }

    public static void main(String[] args) throws Exception {
        int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        int udpPort = args.length > 1 ? Integer.parseInt(args[1]) : 9999;
        StandInPrinter printer = new StandInPrinter(tcpPort, udpPort, true);
        System.out.println("Stand-in printer " + printer.alias + " on 127.0.0.1 tcp " + printer.getPort()
                + ", discovery udp " + printer.getDiscoveryPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public int getDiscoveryPort() {
        return discovery == null ? -1 : discovery.getLocalPort();
    }

    /** The status reply without its CRLF, e.g. "00" for ready. */
    public void setStatus(String status) {
        this.status = status;
    }

    /** The EEPROM[24] value: the print head's width in bytes, e.g. 108 for 4 inch at 203 dpi. */
    public void setPrintHeadWidth(int printHeadWidth) {
        this.printHeadWidth = printHeadWidth;
    }

    /** Everything received over TCP since the start or the last clear. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    public synchronized void clear() {
        received.reset();
        scanned = 0;
    }

    /** Waits up to timeoutMillis until at least count bytes were received; returns them. */
    public byte[] awaitReceived(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (received().length < count && System.currentTimeMillis() < end)
            Thread.sleep(10);
        return received();
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (discovery != null)
            discovery.close();
    }

    /**
     * The answer to a discovery query: 'P', CR LF, the alias up to NUL, CR LF, an empty field,
     * CR LF, 6 MAC bytes, CR LF, 4 IP bytes, CR LF, the port as text, CR LF.
     */
    public static byte[] discoveryAnswer(String alias, InetAddress ip, int port, byte[] mac) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(("P\r\n" + alias + "\0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(mac);
        out.writeBytes("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(ip.getAddress());
        out.writeBytes(("\r\n" + port + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    private interface Loop {
        void run() throws IOException;
    }

    private static void start(String name, Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException closed) {
                // the socket was closed: the printer is switched off
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() throws IOException {
        while (true) {
            Socket link = server.accept();
            start("stand-in printer link", () -> serve(link));
        }
    }

    private void serve(Socket link) throws IOException {
        try (Socket s = link) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                byte[] reply = take(chunk, n);
                if (reply.length > 0) {
                    out.write(reply);
                    out.flush();
                }
            }
        }
    }

    /** Records a chunk and returns the answers to the queries it completes. */
    private synchronized byte[] take(byte[] chunk, int n) {
        received.write(chunk, 0, n);
        if (echo)
            System.out.println("received: " + printable(new String(chunk, 0, n, StandardCharsets.ISO_8859_1)));
        String text = new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
        StringBuilder reply = new StringBuilder();
        while (true) {
            int at = -1;
            String query = null;
            for (String q : new String[] {STATUS_QUERIES[0], STATUS_QUERIES[1], RESOLUTION_QUERY}) {
                int i = text.indexOf(q, scanned);
                if (i >= 0 && (at < 0 || i < at)) {
                    at = i;
                    query = q;
                }
            }
            if (query == null)
                break;
            scanned = at + query.length();
            // Only the three queries get a reply; every other byte is recorded and otherwise
            // ignored, where a real printer acts on it, and the status stays whatever setStatus
            // last gave, whatever was sent.
            reply.append(query.equals(RESOLUTION_QUERY) ? "EEPROM[24]=" + printHeadWidth : status).append("\r\n");
        }
        return reply.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private void discoveryLoop() throws IOException {
        byte[] buf = new byte[1024];
        while (true) {
            DatagramPacket query = new DatagramPacket(buf, buf.length);
            discovery.receive(query);
            String text = new String(query.getData(), 0, query.getLength(), StandardCharsets.ISO_8859_1);
            if (!text.equals(DISCOVERY_QUERY))
                continue;
            byte[] answer = discoveryAnswer(alias, host, getPort(), mac);
            discovery.send(new DatagramPacket(answer, answer.length, query.getAddress(), SCAN_ANSWER_PORT));
            if (echo)
                System.out.println("answered discovery from " + query.getAddress().getHostAddress());
        }
    }

    private static String printable(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\r') b.append("\\r");
            else if (c == '\n') b.append("\\n");
            else if (c < 32 || c > 126) b.append(String.format("\\x%02x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }
}
