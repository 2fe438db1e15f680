/*
 * Runs one HTTP request on a background thread via AsyncTask. The caller chains setUrl, setMethod,
 * setData, setContext and optionally setHandler, then calls execute(). doInBackground encodes the
 * data as a query or form string, opens the connection with any stored session cookie attached,
 * sends the request and passes the body to the handler. It then stores any Set-Cookie from the
 * response as the session for later requests. The session cookie is kept under "sessionId" in
 * SharedPreferenceUtil, and failures go to the handler's onError with codes 9000 to 9003.
 */
package zallera.tkp_push_message.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HttpRequestUtil extends AsyncTask<Void, Void, Void>{
    public enum HttpMethod {
        GET, POST, DELETE, PATCH
    }

    /**
     * responseType is sent as the Accept header and defaults to JSON.
     */
    public String url, responseType = "application/json";
    public HttpMethod method;
    public JSONObject data;
    public Context context;

    private HttpURLConnection connection;
    /**
     * The default handler only logs the result. Replace it with setHandler to act on responses.
     */
    private ResponseHandler rh = new ResponseHandler();
    private String cookies, params;

    /**
     * Order matters: params must exist before prepareURL appends them, and the cookie is read only
     * after request() has the response. onSuccess runs on the background thread and still runs
     * after an error, with a null body. A bad URL or connection ends the request there, after its
     * error is reported.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        URL url;
        String body;

        params = buildParams(data);
        url = prepareURL(this.url);
        connection = url == null ? null : prepareConnection(url);
        if (connection == null) return null;

        body = request();
        rh.onSuccess(body);

        getSessionIdFromConnection();
        connection.disconnect();

        return null;
    }

    public URL prepareURL(String url) {
        URL url_;
        try {
            // GET and DELETE carry the data in the query string. For example, data
            // {"id":3,"page":2} gives url + "?id=3&page=2". POST and PATCH send the same string as
            // the body in request().
            if(method.equals(HttpMethod.GET) || method.equals(HttpMethod.DELETE))
                url_ = new URL(url + "?" + params);
            else
                url_ = new URL(url);
            return url_;
        } catch (MalformedURLException e) {
            // Reports 9003 and returns null, which makes doInBackground stop before connecting.
            rh.onError(9003, e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    public HttpURLConnection prepareConnection(URL url) {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method.toString());
            connection.setRequestProperty("Accept", responseType);
            connection.setDoInput(true);
            // Only POST and PATCH send a body; output on a GET makes the platform send a POST.
            connection.setDoOutput(method.equals(HttpMethod.POST) || method.equals(HttpMethod.PATCH));
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            // The field must be set before setSessionIdToConnection, because that method writes
            // headers through this.connection.
            this.connection = connection;
            setSessionIdToConnection();
            return connection;
        } catch (IOException e) {
            // 9002 means the connection could not be opened or configured. The null return ends
            // the task.
            rh.onError(9002, e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    public void getSessionIdFromConnection(){
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        List<String> cookiesHeader = headerFields.get("Set-Cookie");

        // With no Set-Cookie header, the stored session is left unchanged.
        if (cookiesHeader == null) return;

        for (String cookie : cookiesHeader) {
            // Keeps only the name=value part before the first semicolon, so "SID=abc; Path=/;
            // HttpOnly" becomes "SID=abc". Each cookie overwrites the same key, so the last one in
            // the header wins.
            String sessionId = cookie.split(";\\s*")[0];
            SharedPreferenceUtil.putString(context, "sessionId", sessionId);
        }
    }

    public void setSessionIdToConnection() {
        String cookie = SharedPreferenceUtil.getString(context, "sessionId", null);
        // Without a stored session, neither the Cookie nor the from-app header is sent.
        if(cookie == null) return;
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("from-app", "true");
    }
    
    public String buildParams(JSONObject data) {
        try {
            return RequestParameterUtil.buildParams(data);
        } catch (Exception e) {
            rh.onError(9001, e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    public String request() {
        try {
            if(method.equals(HttpMethod.POST) || method.equals(HttpMethod.PATCH)) {
                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                // The params string is sent as the request body. It must be written before
                // getResponseCode, which finishes sending the request.
                dos.writeBytes(params);
                dos.close();
            }

            // Only status 200 counts as success. Any other code, including other 2xx codes, takes
            // the error branch.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                StringBuffer buffer = new StringBuffer();
                String result;

                while((result = reader.readLine()) != null) {
                    buffer.append(result);
                }
                reader.close();
                return buffer.toString();
            } else {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getErrorStream()));
                StringBuffer buffer = new StringBuffer();
                String result;

                while((result = reader.readLine()) != null) {
                    buffer.append(result);
                }
                reader.close();
                // The server's error body becomes the exception message. It is reported as code
                // 9000, and the method returns null.
                throw new Exception(buffer.toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
            rh.onError(9000, e.getMessage());
        }

        return null;
    }

    /**
     * The setters return this for chaining. Each must be called before execute(), since
     * doInBackground reads the fields.
     */
    public HttpRequestUtil setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpRequestUtil setMethod(HttpMethod method) {
        this.method = method;
        return this;
    }

    public HttpRequestUtil setData(JSONObject data) {
        this.data = data;
        return this;
    }

    public HttpRequestUtil setContext(Context context) {
        this.context = context;
        return this;
    }

    public HttpRequestUtil setResponseType(String responseType) {
        this.responseType = responseType;
        return this;
    }

    public HttpRequestUtil setHandler(ResponseHandler rh) {
        this.rh = rh;
        return this;
    }

    /**
     * An inner class, so creating a subclass needs an outer instance. The default methods log
     * through LogUtil, which needs a non-null context.
     */
    public class ResponseHandler {
        public void onSuccess(String body) {
            LogUtil.LogD(context, body);
        }

        public void onError(int errorCode, String reason) {
            LogUtil.LogE(context, ">>> Error Code: " + errorCode + ", Reasons: " + reason);
        }
    }
}
