/*
 * Fetches JSON from a message-board API and prints one of three views as plain text: the list of
 * boards, every thread in one board's catalog, or every post in one thread. main reads the flags,
 * picks a single view, and prints each string the chosen fetcher returns. Each fetcher builds its
 * URL from the "api" system property or a default base, fetches it with request or requestArr, and
 * formats each entry. Comment and description HTML is turned into plain text by replacements. No
 * state is shared, and each request creates its own HttpClient.
 */
package lantatra;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class main {

    public static void main(String[] args) throws IOException, InterruptedException {
        String board = "";
        String thread = "";
        boolean catalog = false;
        boolean listBoards = false;
        ArrayList<String> posts = new ArrayList<>();

        // Each of -b and -t takes the next argument as its value, and is ignored when none follows.
        // Unknown arguments are ignored.
        for (int i = 0; i < args.length; i++){
            switch (args[i]) {
                // The loop does not skip the consumed value, so it is also scanned as a flag: "-b
                // -c" sets board to "-c" and also turns on catalog.
                case "-b" -> board = i + 1 < args.length ? args[i + 1] : board;
                case "-t" -> thread = i + 1 < args.length ? args[i + 1] : thread;
                case "-c" -> catalog = true;
                case "-l" -> listBoards = true;
            }
        }

        // Views are chosen by priority. -l wins over everything, then -c with a board, then a
        // board with a thread. For example, "-b g -c -t 5" prints the catalog, and "-c -t 5" with
        // no board prints nothing.
        if (listBoards){
            posts = getBoards();
        }
        else if (catalog && !board.equals("")){
            posts = getThreads(board);
        }
        else if (!board.equals("") && !thread.equals("")){
            posts = getPosts(board, thread);
        }
        // When no view matches, posts is still the empty list and nothing is printed.
        for (String post : posts){
            System.out.println(post);
        }
    }

    private static ArrayList<String> getBoards() throws IOException, InterruptedException {
        JSONObject obj = request(System.getProperty("api", "https://a.4cdn.org") + "/boards.json");
        // getJSONArray throws JSONException if the response has no "boards" key.
        JSONArray arr = obj.getJSONArray("boards");
        ArrayList<String> boards = new ArrayList<>();

        for (int i = 0; i < arr.length(); i++){
            JSONObject board = arr.getJSONObject(i);
            String link = board.getString("board");
            String desc = replacements(board.getString("meta_description"));
            String title = board.getString("title");
            String ws;

            // Only the value 1 counts as work safe; any other integer prints "no".
            if (board.getInt("ws_board") == 1){
                ws = "yes";
            }
            else {
                ws = "no";
            }
            // desc already ends with a newline from replacements, so the dashed separator starts
            // on its own line.
            boards.add(title + "\t/" + link + "/\nWork Safe: "+ ws + "\n" + desc + "-------------------------------------------------");
        }
        return boards;
    }

    private static ArrayList<String> getThreads(String board) throws IOException, InterruptedException {

        // The catalog endpoint returns a top-level array of pages, each holding a "threads" array,
        // so requestArr is used instead of request.
        JSONArray arr = requestArr(System.getProperty("api", "https://a.4cdn.org") + "/"+board+"/catalog.json");
        ArrayList<String> threads = new ArrayList<>();

        for (int i = 0; i < arr.length(); i++) {
            JSONObject page = arr.getJSONObject(i);
            JSONArray pgTh = page.getJSONArray("threads");

            for (int j = 0; j < pgTh.length(); j++) {
                JSONObject post = pgTh.getJSONObject(j);
                String title = post.getString("now") + "\t" + post.getInt("no") + "\t" + post.getString("name") + "\n";

                String com;
                // A thread without a "com" key makes getString throw JSONException, and it is
                // shown with an empty body. A missing "now" or "name" key is not caught and aborts
                // the whole listing.
                try{
                    com= replacements(post.getString("com"));
                }catch (JSONException e){
                    com="";
                }

                threads.add(title + com + "-------------------------------------------------");
            }
        }
        return threads;
    }

    private static ArrayList<String> getPosts(String board, String thread) throws IOException, InterruptedException {

        // board and thread are inserted into the URL as given, so a value with a space makes
        // URI.create throw IllegalArgumentException.
        JSONObject obj = request(System.getProperty("api", "https://a.4cdn.org") + "/"+board+"/thread/"+thread+".json");
        JSONArray arr = obj.getJSONArray("posts");
        ArrayList<String> posts = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++){
            JSONObject post = arr.getJSONObject(i);
            String title = post.getString("now") + "\t" + post.getInt("no") + "\t" + post.getString("name")+"\n";
            String com;
            try{
                com= replacements(post.getString("com"));
            }catch (JSONException e){
                com="";
            }
            posts.add(title + com + "-------------------------------------------------");
        }
        return posts;
    }

    /**
     * Each entry in the first row is a regular expression, replaced by the entry at the same index
     * in the second row, so both rows must stay the same length. The order matters: "&amp;" comes
     * last so text like "&amp;quot;" ends as "&quot;" and is not decoded twice into a quote mark.
     */
    private static String replacements (String com){
        String[][] replacementStrs = new String[][]{
                {"&#039;", "<br>", "<a href=\"#p.*?\" class=\"quotelink\">&gt;&gt;", "</a>", "<span class=\"quote\">&gt;", "</span>", "&quot;", "<wbr>", "&amp;"},
                {"'", "\n", "Replying to ", "", ">", "", "\"", "", "&"}
        };
        String retCom = com;
        for (int i = 0; i < replacementStrs[0].length; i++) {
            // Each pass works on the output of the one before it. For example, '<a href="#p123"
            // class="quotelink">&gt;&gt;123</a>' becomes "Replying to 123</a>" at index 2, and
            // then "Replying to 123" at index 3.
            retCom = retCom.replaceAll(replacementStrs[0][i], replacementStrs[1][i]);
        }
        return retCom + "\n";
    }

    private static JSONObject request(String url) throws IOException, InterruptedException {
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .build();
        HttpResponse<String> response =
                client.send(request, HttpResponse.BodyHandlers.ofString());

        // The body is parsed whatever the HTTP status is, so a non-JSON error page makes the
        // JSONObject constructor throw JSONException.
        return new JSONObject(response.body());
    }

    private static JSONArray requestArr(String url) throws IOException, InterruptedException {
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .build();
        HttpResponse<String> response =
                client.send(request, HttpResponse.BodyHandlers.ofString());

        // This is the same as request, except that the body must be a JSON array.
        return new JSONArray(response.body());
    }
}
