/*
 * Exercises the app's POST task against the local test server and a throwaway capture server. post
 * runs one task and blocks until a listener callback fills a one-slot array. It folds onResult and
 * onError into one string that can be compared directly. The first test covers four cases: a list
 * reply wrapped into an object, a plain object reply, a server error passed on with its code, and
 * an unreachable port reported as code -1. The second test reads back the sent form body to check
 * the device info field.
 */
package zallera.tkp_push_message.http;

import android.content.Context;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import zallera.tkp_push_message.R;
import zallera.tkp_push_message.ServerTest;
import zallera.tkp_push_message.Static.StaticValue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HttpPostCommAsyncTaskTest extends ServerTest {

    /** Posts data to url and gives what reached the listener: "result:<res>" or "error:<code>:<msg>". */
    private static String post(String url, JSONObject data) {
        // A one-element array lets the anonymous listener store its answer; waitFor polls it until
        // it is non-null.
        String[] answer = new String[1];
        HttpPostCommAsyncTask task = new HttpPostCommAsyncTask(RuntimeEnvironment.getApplication(), url, data);
        task.setOnHttpPostCommAsyncTaskListener(new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
            @Override
            public void onResult(String res) {
                answer[0] = "result:" + res;
            }

            @Override
            public void onError(int err_code, String err_msg) {
                answer[0] = "error:" + err_code + ":" + err_msg;
            }
        });
        task.execute();
        // Either callback ends the wait; if neither fires, waitFor throws after 15 seconds.
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void listReplyIsWrappedObjectPassedOnErrorsAndNoReplyGoToOnError() throws Exception {
        String list = post("http://api.example:7000/ipms_admin/issue/code", new JSONObject());
        JSONObject wrapped = new JSONObject(list.substring("result:".length()));
        // A reply that is a JSON array reaches onResult as an object with exactly two keys: result
        // 200, and list holding every code the server has.
        assertEquals(200, wrapped.getInt("result"));
        assertEquals(server.state().codes.size(), wrapped.getJSONArray("list").length());
        assertEquals(2, wrapped.length());

        String object = post(StaticValue.URL, new JSONObject().put("mode", "CheckVersion"));
        JSONObject version = new JSONObject(object.substring("result:".length()));
        assertEquals(server.state().appVersion, version.getString("app_version"));

        // A 401 from the server goes to onError carrying the server's own message, not to
        // onResult.
        assertEquals("error:401:등록된 회원이 아닙니다",
                post(StaticValue.URL, new JSONObject().put("mode", "LogInMember").put("name", "x").put("phone_no", "0100")));

        Context context = RuntimeEnvironment.getApplication();
        // Nothing listens on port 7999, so the connection fails and the task reports -1 with the
        // app's connection-error string.
        assertEquals("error:-1:" + context.getString(R.string.str_server_conn_err),
                post("http://api.example:7999/x", new JSONObject()));
    }

    @Test
    public void theFormSentCarriesTheDeviceInfo() throws Exception {
        String[] form = new String[1];
        // The capture server binds to the address in the standin.address property, loopback by
        // default. Port 0 lets the system pick a free port.
        HttpServer capture = HttpServer.create(new InetSocketAddress(
                InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")), 0), 0);
        capture.createContext("/", exchange -> {
            form[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = "{\"result\":200}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        capture.start();
        try {
            post("http://api.example:" + capture.getAddress().getPort() + "/x", new JSONObject().put("mode", "CheckVersion"));
        } finally {
            // The server is stopped in finally so its port is freed even when post throws.
            capture.stop(0);
        }
        String infoField = null;
        // The urlencoded body is split on ampersands and the info pair decoded. With no info pair,
        // infoField stays null and the JSONObject constructor below fails.
        for (String pair : form[0].split("&")) {
            if (pair.startsWith("info=")) infoField = URLDecoder.decode(pair.substring(5), "UTF-8");
        }
        JSONObject info = new JSONObject(infoField);
        // The info field must carry app version 3.0.11 and this build's OS release and model.
        assertEquals("3.0.11", info.getString("app_version"));
        assertEquals(Build.VERSION.RELEASE, info.getString("os_version"));
        assertEquals(Build.MODEL, info.getString("phone_model"));
        assertTrue(form[0].contains("mode=CheckVersion"));
    }
}
