// Stand-in for the image board's read-only JSON API, which these machines can't reach: not the
// real service. Each answer is computed from a data file, read anew on every request.
// Start: java -cp target/lantatra-1.0.jar stubs/ChanApi.java PORT DATAFILE
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChanApi {

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            JSONArray boards = new JSONObject(Files.readString(data)).getJSONArray("boards");
            Object answer = answer(boards, exchange.getRequestURI().getPath().split("/"));
            byte[] body = (answer == null ? "not found" : answer.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    // The path split on "/": ["", "boards.json"], ["", BOARD, "catalog.json"] or ["", BOARD, "thread", "NUMBER.json"].
    // Answers null for an unknown board, thread or path.
    private static Object answer(JSONArray boards, String[] path) {
        if (path.length == 2 && path[1].equals("boards.json")) {
            // boards is parsed anew for each request, so its threads can be dropped in place.
            for (int i = 0; i < boards.length(); i++) {
                boards.getJSONObject(i).remove("threads");
            }
            return new JSONObject().put("boards", boards);
        }
        JSONObject board = null;
        for (int i = 0; i < boards.length() && path.length > 2; i++) {
            if (boards.getJSONObject(i).getString("board").equals(path[1])) {
                board = boards.getJSONObject(i);
            }
        }
        if (board == null) {
            return null;
        }
        JSONArray threads = board.getJSONArray("threads");
        if (path.length == 3 && path[2].equals("catalog.json")) {
            int perPage = board.getInt("per_page");
            JSONArray pages = new JSONArray();
            for (int i = 0; i < threads.length(); i++) {
                if (i % perPage == 0) {
                    pages.put(new JSONObject().put("page", i / perPage + 1).put("threads", new JSONArray()));
                }
                pages.getJSONObject(i / perPage).getJSONArray("threads").put(threads.getJSONArray(i).get(0));
            }
            return pages;
        }
        for (int i = 0; i < threads.length() && path.length == 4 && path[2].equals("thread"); i++) {
            if (path[3].equals(threads.getJSONArray(i).getJSONObject(0).get("no") + ".json")) {
                return new JSONObject().put("posts", threads.getJSONArray(i));
            }
        }
        return null;
    }
}
