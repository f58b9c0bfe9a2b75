/*
 * Stand-in for the player's site, game/online.php: the real site can't be had here.
 * A plain JDK HTTP server on 127.0.0.1 that answers the MIDlet's login and round requests
 * from a players file, kept in memory while it runs.
 *
 * Start: java stubs/OnlineServer.java PORT USERS_FILE (PORT 0 takes a free one; the line printed names it)
 * USERS_FILE: a line a player: login password points [ban]
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class OnlineServer {

    public static void main(String[] args) throws Exception {
        Map<String, String[]> players = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            String[] player = line.trim().split("\\s+");
            if (player.length >= 3) players.put(player[0], player);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/game/online.php", exchange -> {
            String login = exchange.getRequestHeaders().getFirst("X-Nap-Login");
            String pass = exchange.getRequestHeaders().getFirst("X-Nap-Pass");
            String version = exchange.getRequestHeaders().getFirst("X-Nap-Version");
            String body;
            synchronized (players) {
                String[] player = login == null ? null : players.get(login);
                if (player == null) {
                    body = "3";
                } else if (!md5hex(md5hex(player[1])).equals(pass)) {
                    body = "2";
                } else if (player.length > 3 && player[3].equals("ban")) {
                    body = "5";
                } else if ("no".equals(version)) {
                    body = Integer.toString(Integer.parseInt(player[2]) ^ 78);
                } else {
                    player[2] = Integer.toString(Integer.parseInt(exchange.getRequestHeaders().getFirst("X-Nap-Ball")) ^ 78);
                    body = "Теперь у вас " + player[2] + " баллов.";
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("online.php stand-in on localhost:" + server.getAddress().getPort());
    }

    static String md5hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
