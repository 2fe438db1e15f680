/*
 * Stand-in for the app's push server and issue-admin server (not the real servers), written for
 * tests and the start command. It serves, on loopback, the push API (port 8090, /ipms/api/push.do,
 * its action named by the mode field) and the issue server's API, talk and viewer pages and
 * uploads (port 7000, /ipms_admin/...) that the app calls, answering from the in-memory State
 * seeded from seed.json. It sends no pushes.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
    public static final int PUSH_PORT = 8090;
    public static final int ISSUE_PORT = 7000;
    public static final String DEFAULT_SEED = "stubs/server/standin/seed.json";

    private static StandInServer running;
    private static volatile boolean verbose;

    private final HttpServer pushServer;
    private final HttpServer issueServer;
    private final ExecutorService pool;
    private volatile State state;

    /** An HTTP answer: status, content type and body. */
    private record Reply(int status, String contentType, byte[] body) {
        static Reply json(Object jsonValue) {
            return new Reply(200, "application/json; charset=UTF-8", jsonValue.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String contentType, String text) {
            return new Reply(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply notFound() {
            return text(404, "text/plain; charset=UTF-8", "not found");
        }
    }

    private interface Route {
        Reply answer(HttpExchange exchange, String path, Map<String, String> form);
    }

    private StandInServer(State state) throws IOException {
        this.state = state;
        // A loopback address of its own (standin.address, matching the hosts file) lets two test
        // runs share the machine.
        InetAddress loopback = InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1"));
        AtomicInteger threadNo = new AtomicInteger();
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "standin-http-" + threadNo.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        pushServer = HttpServer.create(new InetSocketAddress(loopback, PUSH_PORT), 0);
        issueServer = HttpServer.create(new InetSocketAddress(loopback, ISSUE_PORT), 0);
        pushServer.createContext("/", exchange -> handle(exchange, this::push));
        issueServer.createContext("/", exchange -> handle(exchange, this::issue));
        pushServer.setExecutor(pool);
        issueServer.setExecutor(pool);
        pushServer.start();
        issueServer.start();
    }

    /** Binds both ports the first time; every call reloads the state from the seed file. */
    public static synchronized StandInServer start() {
        System.setProperty("java.awt.headless", "true");
        State fresh = State.load(Path.of(System.getProperty("standin.seed", DEFAULT_SEED)));
        if (running == null) {
            try {
                running = new StandInServer(fresh);
            } catch (IOException e) {
                throw new IllegalStateException("cannot bind ports " + PUSH_PORT + "/" + ISSUE_PORT + ": " + e, e);
            }
        } else {
            running.state = fresh;
        }
        return running;
    }

    public void stop() {
        synchronized (StandInServer.class) {
            pushServer.stop(0);
            issueServer.stop(0);
            pool.shutdownNow();
            if (running == this) running = null;
        }
    }

    /** The current model (a new object after each start()). */
    public State state() {
        return state;
    }

    public static void main(String[] args) throws InterruptedException {
        verbose = true;
        StandInServer server = start();
        System.out.println("stand-in push API:    http://127.0.0.1:" + PUSH_PORT + "/ipms/api/push.do");
        System.out.println("stand-in issue server: http://127.0.0.1:" + ISSUE_PORT + "/ipms_admin/");
        System.out.println("seed: " + Path.of(System.getProperty("standin.seed", DEFAULT_SEED)).toAbsolutePath()
                + ", people " + server.state().people.size() + ", issues " + server.state().issues.size());
        Object forever = new Object();
        synchronized (forever) {
            forever.wait();
        }
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void handle(HttpExchange exchange, Route route) {
        Reply reply;
        String path = exchange.getRequestURI().getPath();
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> form = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), form);
            String type = header(exchange, "Content-Type").toLowerCase(Locale.ROOT);
            if (type.startsWith("multipart/")) {
                reply = upload(exchange, body);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), form);
                reply = route.answer(exchange, path, form);
            }
        } catch (State.ApiError e) {
            reply = Reply.json(State.json("result", e.code, "message", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(State.json("result", 500, "message", "stand-in error: " + e));
        }
        if (verbose)
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status());
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType());
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            if (reply.body().length > 0) out.write(reply.body());
        } catch (IOException e) {
            if (verbose) System.out.println("reply failed: " + e);
        } finally {
            exchange.close();
        }
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    /** a=1&b=x+y into the map (UTF-8); a later value for the same key wins. */
    private static void parseForm(String text, Map<String, String> form) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            form.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;    // a stray '%': keep the text as sent
        }
    }

    private static String f(Map<String, String> form, String key) {
        String value = form.get(key);
        return value == null ? "" : value.trim();
    }

    // ------------------------------------------------------------------ push server (8090)

    private Reply push(HttpExchange exchange, String path, Map<String, String> form) {
        State s = state;
        if (path.startsWith("/ipms/images/")) {
            String name = path.substring("/ipms/images/".length()).replaceFirst("\\.png$", "");
            byte[] png = s.pictures.get(name);
            return png == null ? Reply.notFound() : new Reply(200, "image/png", png);
        }
        if (!path.equals("/ipms/api/push.do")) return Reply.notFound();
        String mode = f(form, "mode");
        return Reply.json(switch (mode) {
            case "LogInMember" -> s.logInMember(f(form, "name"), f(form, "phone_no"));
            case "LogInSaveToken" -> s.saveToken("", f(form, "phone_no").isEmpty() ? f(form, "userkey") : f(form, "phone_no"),
                    f(form, "token"), f(form, "ostype"));
            case "SaveToken" -> s.saveToken(f(form, "ruserkey"), f(form, "userkey"), f(form, "token"), f(form, "ostype"));
            case "GetGroupInfo" -> s.groupInfo();
            case "ApplyMember" -> s.applyMember(f(form, "group_id"), f(form, "name"), f(form, "phone_no"));
            case "GetPushList" -> s.pushList(f(form, "userkey"));
            case "GetPushContent" -> s.pushContent(f(form, "userkey"), f(form, "seq"));
            case "ReadPushContent" -> s.readPushContent(f(form, "seq"));
            case "MsgRcvSuccess" -> s.msgRcvSuccess(f(form, "userkey"), f(form, "seq"));
            case "CheckVersion" -> s.checkVersion();
            default -> throw new State.ApiError(400, "unknown mode: " + mode);
        });
    }

    // ------------------------------------------------------------------ issue server (7000)

    private Reply issue(HttpExchange exchange, String path, Map<String, String> form) {
        State s = state;
        if (!path.startsWith("/ipms_admin/")) return Reply.notFound();
        String p = path.substring("/ipms_admin".length());
        if (p.startsWith("/upload/talk/")) {
            String name = p.substring("/upload/talk/".length());
            byte[] bytes = s.uploads.get(name);
            return bytes == null ? Reply.notFound() : new Reply(200, contentTypeOf(name), bytes);
        }
        if (p.startsWith("/issue/viewer/")) {
            String html = s.viewerPage(p.substring("/issue/viewer/".length()));
            return html == null ? Reply.text(404, "text/html; charset=UTF-8", "<html><body>없는 사진입니다</body></html>")
                    : Reply.text(200, "text/html; charset=UTF-8", html);
        }
        if (p.equals("/issue/talk")) {
            String html = s.talkPage(f(form, "issue_id"), f(form, "userkey"));
            return html == null ? Reply.text(404, "text/html; charset=UTF-8", "<html><body>없는 이슈입니다</body></html>")
                    : Reply.text(200, "text/html; charset=UTF-8", html);
        }
        if (p.equals("/upload/upload_file_ok.jsp"))
            throw new State.ApiError(400, "multipart/form-data expected");
        Object answer = switch (p) {
            case "/issue/auth" -> s.auth(f(form, "userkey"));
            case "/issue/code" -> s.codeList();
            case "/issue/codebadge" -> s.codeBadge(f(form, "userkey"));
            case "/issue/badge" -> s.badge(f(form, "userkey"));
            case "/issue/list" -> s.issueList(form);
            case "/issue/data" -> s.issueData(f(form, "userkey"), f(form, "issue_id"));
            case "/issue/create" -> s.createIssue(form);
            case "/issue/update" -> s.updateIssue(form);
            case "/issue/delete" -> s.deleteIssue(f(form, "userkey"), f(form, "issue_id"));
            case "/issue/talk/send" -> s.sendTalk(form);
            case "/issue/talk/images" -> s.talkImages(form);
            case "/issue/boilerplate" -> s.boilerplateList();
            case "/issue/group" -> s.ownGroups(f(form, "insert_id"));
            case "/issue/group/main" -> s.mainGroups();
            case "/issue/group/create" -> s.createGroup(form);
            case "/issue/group/update" -> s.updateGroup(form);
            case "/issue/groupOrder/update" -> s.updateGroupOrder(form);
            case "/issue/group/delete" -> s.deleteGroup(f(form, "userkey"), f(form, "id"));
            case "/issue/groupMember" -> s.groupMember(f(form, "group_id"));
            default -> null;
        };
        return answer == null ? Reply.notFound() : Reply.json(answer instanceof JSONArray a ? a : (JSONObject) answer);
    }

    private static String contentTypeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        return "application/octet-stream";
    }

    // ------------------------------------------------------------------ multipart upload

    /** POST /ipms_admin/upload/upload_file_ok.jsp: stores the strOriFile part, answers its stored name. */
    private Reply upload(HttpExchange exchange, byte[] body) {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getLocalAddress().getPort() != ISSUE_PORT || !path.equals("/ipms_admin/upload/upload_file_ok.jsp"))
            return Reply.notFound();
        String type = header(exchange, "Content-Type");
        String boundary = null;
        for (String param : type.split(";")) {
            param = param.trim();
            if (param.toLowerCase(Locale.ROOT).startsWith("boundary=")) boundary = param.substring(9).replace("\"", "");
        }
        if (boundary == null || boundary.isEmpty()) throw new State.ApiError(400, "no multipart boundary");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        StringBuilder stored = new StringBuilder();
        while (at >= 0) {
            int partStart = at + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') break;   // closing delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headersEnd < 0) break;
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
            int dataEnd = next < 0 ? body.length : next;
            String fileName = headerParam(headers, "filename");
            if (fileName != null) {
                byte[] data = Arrays.copyOfRange(body, headersEnd + 4, dataEnd);
                if (stored.length() > 0) stored.append(';');
                stored.append(state.storeUpload(fileName, data));
            }
            at = next < 0 ? -1 : next + 2;
        }
        if (stored.length() == 0) throw new State.ApiError(400, "no file part");
        return Reply.text(200, "text/plain; charset=UTF-8", stored.toString());
    }

    /** The value of name="..." in a part's headers (the app writes `;filename="x"` with no space). */
    private static String headerParam(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
            for (String piece : line.substring(line.indexOf(':') + 1).split(";")) {
                piece = piece.trim();
                if (piece.toLowerCase(Locale.ROOT).startsWith(name + "=")) {
                    return piece.substring(name.length() + 1).replace("\"", "");
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
