/*
 * Stand-in for the game's leaderboard server, which cannot be had here: a small HTTP server on
 * this machine. POST /submit takes one player's data as the game sends it (PlayerData as JSON,
 * Base64 encoded, then reversed), keeps the player by id and answers the player's rank by
 * credits. GET /leaders answers the top 10 as [["name","credits","avatar"], ...].
 */
package leaderboard;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.garralio.slots.machine.config.PlayerData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardServer {

    private static final int TOP = 10;

    private final Map<String, PlayerData> players = new HashMap<>();

    /** Serves on the loopback address; port 0 picks a free port. */
    public static HttpServer start(int port) throws IOException {
        final LeaderboardServer board = new LeaderboardServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/submit", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int rank;
                try {
                    rank = board.submit(read(exchange.getRequestBody()));
                } catch (RuntimeException e) {
                    answer(exchange, 400, "bad submission");
                    return;
                }
                answer(exchange, 200, String.valueOf(rank));
            }
        });
        server.createContext("/leaders", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, 200, board.leaders());
            }
        });
        server.start();
        return server;
    }

    synchronized int submit(String submission) {
        String json = new String(Base64.getMimeDecoder().decode(new StringBuilder(submission.trim()).reverse().toString()), StandardCharsets.UTF_8);
        // read as the game wrote it: fields left at their defaults are not in the JSON
        PlayerData data = new Json().fromJson(PlayerData.class, json);
        if (data == null || data.id == null) throw new IllegalArgumentException("no id");
        players.put(data.id, data);

        int rank = 1;
        for (PlayerData other : players.values()) {
            if (other.credits > data.credits) rank++;
        }
        return rank;
    }

    synchronized String leaders() {
        List<PlayerData> sorted = new ArrayList<>(players.values());
        sorted.sort(Comparator.comparingLong((PlayerData p) -> p.credits).reversed());
        String[][] rows = new String[Math.min(TOP, sorted.size())][];
        for (int i = 0; i < rows.length; i++) {
            PlayerData p = sorted.get(i);
            rows[i] = new String[] { p.name, String.valueOf(p.credits), String.valueOf(p.avatar) };
        }
        Json json = new Json();
        json.setOutputType(JsonWriter.OutputType.json);
        return json.toJson(rows);
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("leaderboard.port", 8089);
        HttpServer server = start(port);
        System.out.println("Leaderboard stand-in listening on http://localhost:" + server.getAddress().getPort() + "/");
    }
}
