/*
 * Runs the command-line entry point against a local HTTP server that serves fixed JSON by request
 * path, and compares what it prints with expected text. The server starts once before all tests on
 * a free port, and its base address goes into the "api" system property. Each test captures
 * standard output through run; System.out is process-wide, so these tests cannot run in parallel.
 */
package lantatra;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainTest {

    // What the API answers, by path.
    private static final Map<String, String> API = Map.of(
            "/boards.json", """
                {"boards": [{"board": "g", "title": "Tech", "meta_description": "&quot;g&quot; &amp; more", "ws_board": 1},
                            {"board": "b", "title": "Random", "meta_description": "Anything", "ws_board": 0}]}""",
            "/g/catalog.json", """
                [{"page": 1, "threads": [{"no": 100, "now": "Mon", "name": "Ann", "com": "First<br>post"}]},
                 {"page": 2, "threads": [{"no": 200, "now": "Tue", "name": "Bob"}]}]""",
            "/g/thread/100.json", """
                {"posts": [{"no": 100, "now": "Mon", "name": "Ann", "com": "I&#039;m <span class=\\"quote\\">&gt;green</span><wbr>"},
                           {"no": 101, "now": "Mon", "name": "Bob", "com": "<a href=\\"#p100\\" class=\\"quotelink\\">&gt;&gt;100</a> <a href=\\"#p99\\" class=\\"quotelink\\">&gt;&gt;99</a><br>&quot;a&quot; &amp;quot;"},
                           {"no": 102, "now": "Tue", "name": "Cy"}]}""");

    private static final String LINE = "-------------------------------------------------\n";
    /**
     * A ws_board of 1 is expected to print "yes" and 0 "no", with HTML entities in
     * meta_description decoded.
     */
    private static final String BOARDS = "Tech\t/g/\nWork Safe: yes\n\"g\" & more\n" + LINE
            + "Random\t/b/\nWork Safe: no\nAnything\n" + LINE;
    /**
     * Page 1's threads come before page 2's, "<br>" turns into a line break, and a thread without
     * "com" prints only its header line.
     */
    private static final String CATALOG = "Mon\t100\tAnn\nFirst\npost\n" + LINE + "Tue\t200\tBob\n" + LINE;

    private static HttpServer server;

    @BeforeClass
    public static void startApi() throws Exception {
        // Port 0 has the system pick a free port, which is read back when the property is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is matched, so any query string is ignored.
            byte[] body = API.get(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // This is set before any test runs, and it carries the port the system actually chose.
        System.setProperty("api", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopApi() {
        server.stop(0);
    }

    private static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer, and UTF-8 matches the decoding on return.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            main.main(args);
        } finally {
            // Restoring in finally keeps a throwing main from leaving stdout redirected for later
            // tests.
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void listsBoardsWithWorkSafeYesOrNo() throws Exception {
        assertEquals(BOARDS, run("-l"));
    }

    @Test
    public void listsCatalogPageAfterPageWithEmptyBodyWithoutComment() throws Exception {
        assertEquals(CATALOG, run("-b", "g", "-c"));
    }

    // Each replacement, "&amp;quot;" ending as "&quot;", two reply links on one line, and a post without comment.
    @Test
    public void listsThreadPostsCleaned() throws Exception {
        assertEquals("Mon\t100\tAnn\nI'm >green\n" + LINE
                + "Mon\t101\tBob\nReplying to 100 Replying to 99\n\"a\" &quot;\n" + LINE
                + "Tue\t102\tCy\n" + LINE, run("-b", "g", "-t", "100"));
    }

    @Test
    public void flagsTakePrecedenceAndNeedBoard() throws Exception {
        // -l overrides -b and -c, and -c overrides -t. With no -b, -c or -t prints nothing.
        assertEquals(BOARDS, run("-b", "g", "-c", "-l"));
        assertEquals(CATALOG, run("-b", "g", "-t", "100", "-c"));
        assertEquals("", run("-c"));
        assertEquals("", run("-t", "100"));
    }
}
