// Stands in for the DNS server a DNS VPN profile names (DnsVpnPreferences): UDP on 127.0.0.1:53,
// the port the app's resolvers (DnsAppResolver, DnsVpnTunnelService) always use. An A query for a
// name of data/dns_hosts.txt gets its address, another type for it an empty answer, an unknown
// name NXDOMAIN; the id and the question are echoed from the request.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every reply carries the fixed flags 0x8180 and a TTL of 60 seconds. The question count in the
 * header is never read: only the first question is parsed and echoed back. A query whose name runs
 * past the packet's length gets no reply at all.
 */
public final class DnsStub {
    private final Map<String, String> hosts = new HashMap<>();
    private final DatagramSocket socket;

    private DnsStub() throws IOException {
        for (String line : Files.readAllLines(StubServer.findDataDir().resolve("dns_hosts.txt"), StandardCharsets.UTF_8)) {
            String[] cells = line.split("\\|");
            if (line.startsWith("#") || cells.length < 2 || cells[0].equals("name")) continue;
            hosts.put(cells[0].trim().toLowerCase(Locale.ROOT), cells[1].trim());
        }
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 53));
        Thread thread = new Thread(this::serve, "dns-stub");
        thread.setDaemon(true);
        thread.start();
    }

    /** Listens on 127.0.0.1:53 (binding port 53 needs root or CAP_NET_BIND_SERVICE). */
    public static DnsStub start() throws IOException {
        return new DnsStub();
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                byte[] reply = answer(buffer, request.getLength());
                if (reply != null) socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private byte[] answer(byte[] query, int length) throws IOException {
        StringBuilder name = new StringBuilder();
        int offset = 12;
        while (offset < length && query[offset] != 0) {
            int size = query[offset] & 0xff;
            if (offset + 1 + size > length) return null;
            if (name.length() > 0) name.append('.');
            name.append(new String(query, offset + 1, size, StandardCharsets.US_ASCII));
            offset += size + 1;
        }
        int questionEnd = offset + 5;
        if (questionEnd > length) return null;
        int type = ((query[offset + 1] & 0xff) << 8) | (query[offset + 2] & 0xff);
        String address = hosts.get(name.toString().toLowerCase(Locale.ROOT));
        boolean record = address != null && type == 1;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(query, 0, 2);
        out.writeShort(0x8180 | (address == null ? 3 : 0));
        out.writeShort(1);
        out.writeShort(record ? 1 : 0);
        out.writeShort(0);
        out.writeShort(0);
        out.write(query, 12, questionEnd - 12);
        if (record) {
            out.writeShort(0xc00c);
            out.writeShort(1);
            out.writeShort(1);
            out.writeInt(60);
            out.writeShort(4);
            out.write(InetAddress.getByName(address).getAddress());
        }
        return bytes.toByteArray();
    }
}
