// Stand-in for the olcRTC program (libolcrtc.so in the app's nativeLibraryDir, run by OlcRtc.start
// with the path of its YAML config). It reads the config, opens the SOCKS5 port the file names and
// relays CONNECT requests straight to their target; it prints one line naming the provider, room
// and transport it read, and runs until killed. The WebRTC tunnel itself is not rebuilt.
package stubs.olcrtc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class Main {
    public static void main(String[] args) throws IOException {
        Map<String, String> cfg = read(Path.of(args[0]));
        String host = cfg.getOrDefault("socks.host", "127.0.0.1");
        int port = Integer.parseInt(cfg.getOrDefault("socks.port", "1080"));
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        System.out.println("olcRTC stand-in: provider " + cfg.get("auth.provider") + ", room " + cfg.get("room.id")
                + ", transport " + cfg.get("net.transport") + ", socks5 " + host + ":" + port);
        System.out.flush();
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    /** "section:" lines open a section; "  key: value" lines inside it give "section.key". */
    static Map<String, String> read(Path file) throws IOException {
        Map<String, String> map = new HashMap<>();
        String section = "";
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || !line.contains(":")) continue;
            String key = line.substring(0, line.indexOf(':')).trim();
            String value = line.substring(line.indexOf(':') + 1).trim();
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2)
                value = value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            if (!line.startsWith(" ")) section = key;
            if (!value.isEmpty()) map.put(line.startsWith(" ") ? section + "." + key : key, value);
        }
        return map;
    }

    // SOCKS5, no authentication, CONNECT only.
    static void serve(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            in.readUnsignedByte();
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[] {5, 0});
            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            String target;
            if (type == 1) { byte[] a = new byte[4]; in.readFully(a); target = InetAddress.getByAddress(a).getHostAddress(); }
            else if (type == 4) { byte[] a = new byte[16]; in.readFully(a); target = InetAddress.getByAddress(a).getHostAddress(); }
            else { byte[] a = new byte[in.readUnsignedByte()]; in.readFully(a); target = new String(a, StandardCharsets.US_ASCII); }
            int port = in.readUnsignedShort();
            if (command != 1) { out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0}); return; }
            try (Socket upstream = new Socket()) {
                try { upstream.connect(new InetSocketAddress(target, port), 10_000); }
                catch (IOException e) { out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0}); return; }
                out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                Thread up = new Thread(() -> pump(in, upstream));
                up.start();
                pump(upstream.getInputStream(), client);
            }
        } catch (IOException ignored) {
        }
    }

    static void pump(InputStream from, Socket to) {
        try { from.transferTo(to.getOutputStream()); to.shutdownOutput(); } catch (IOException ignored) { }
    }
}
