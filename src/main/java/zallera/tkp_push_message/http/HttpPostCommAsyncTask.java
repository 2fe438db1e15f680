/*
 * Sends one form-encoded POST per task and turns the reply into a JSONObject for a listener.
 * doInBackground adds a device "info" object to the payload, requestPost flattens the top-level
 * keys into form fields and parses the body, and onPostExecute on the main thread maps the parsed
 * object to onResult or onError. A JSON array body is wrapped as a success object, while a
 * connection failure, a parse failure or an unrecognised body ends as a null result, reported as
 * an error with code -1. The listener must be set before the task finishes or the outcome is
 * dropped.
 */
package zallera.tkp_push_message.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import zallera.tkp_push_message.R;
import zallera.tkp_push_message.Static.StaticValue;
import zallera.tkp_push_message.util.JSONUtil;
import zallera.tkp_push_message.util.LogUtil;
import zallera.tkp_push_message.util.TKPUtil;

/**
 * object를 Send하는 Non-Multipart POST 방식의 HttpClient를 AsyncTask로 구현
 */
public class HttpPostCommAsyncTask extends AsyncTask<Void, Integer, JSONObject> {
    private Context context;
    private JSONObject data;
    private String url;
    private OnHttpPostCommAsyncTaskListener listener;

    /**
     * Uses StaticValue.URL as the endpoint; the other constructor takes any URL.
     */
    public HttpPostCommAsyncTask(Context context, JSONObject data) {
        this.context = context;
        this.url = StaticValue.URL;
        this.data = data;
    }

    public HttpPostCommAsyncTask(Context context, String _url, JSONObject data) {
        this.context = context;
        this.url = _url;
        this.data = data;
    }

    public interface OnHttpPostCommAsyncTaskListener {
        void onResult(String res);

        void onError(int err_code, String err_msg);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        // With null data nothing is added and the request goes out with no body; otherwise the
        // info object is put into the same JSONObject the caller passed in, so it is also present
        // there afterwards.
        if (this.data != null) {
            JSONObject info = new JSONObject();
            JSONUtil.put(info, "os_version", TKPUtil.getOSVersion());
            JSONUtil.put(info, "phone_model", TKPUtil.getPhoneModel());
            JSONUtil.put(info, "app_version", TKPUtil.getVersionName(this.context));
            JSONUtil.put(this.data, "info", info);
        }

        return requestPost(this.context, this.url, this.data);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        if (result == null) {
            if (this.listener != null)
                this.listener.onError(-1, context.getString(R.string.str_server_conn_err));
        } else {
            // result가 -1인 것은 해당 JSONObject가 해당 API의 전송 포맷이 아닌 String data일 경우.
            int res = JSONUtil.get(result, "result", -1);
            // A missing "result" key yields the default -1 and is treated as a raw success; for
            // example {"result":404,"message":"Not found"} goes to onError(404, "Not found"),
            // while {"result":200,...} goes to onResult with the whole object as text.
            if (res == -1) {
                if (this.listener != null) this.listener.onResult(result.toString());
            } else {
                if (res != 200) {
                    if (this.listener != null)
                        this.listener.onError(res, JSONUtil.get(result, "message", ""));
                } else {
                    if (this.listener != null) this.listener.onResult(result.toString());
                }
            }
        }
    }

    public void setOnHttpPostCommAsyncTaskListener(OnHttpPostCommAsyncTaskListener listener) {
        this.listener = listener;
    }

    private JSONObject requestPost(Context context, String url, JSONObject params) {
        HttpClient client = null;
        HttpResponse response;
        try {
            client = new DefaultHttpClient();
            // All four timeouts are 30000 ms, so a dead server fails after about 30 seconds per
            // phase; expect-continue is off so the body is sent without waiting for a 100
            // response.
            client.getParams().setParameter("http.protocol.expect-continue", false);
            client.getParams().setParameter("http.connection.timeout", 30000);
            client.getParams().setParameter("http.socket.timeout", 30000);
            client.getParams().setParameter("http.connection-manager.timeout", 30000);
            client.getParams().setParameter("http.protocol.head-body-timeout", 30000);

            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("from-app", "true");
            if (params != null) {
                List<NameValuePair> list = new ArrayList<NameValuePair>();
                @SuppressWarnings("unchecked")
                Iterator<String> keys = params.keys();
                // Only top-level keys become form fields; a nested object or array, such as
                // "info", is sent as its JSON text through toString.
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = params.get(key);
                    list.add(new BasicNameValuePair(key, value.toString()));
                }

                LogUtil.LogD(context, "params:" + list.toString());
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list, "UTF-8");
                httpPost.setEntity(entity);
                LogUtil.LogD(context, params.toString());
            }

            response = client.execute(httpPost);

            JSONObject jobj = null;
            if (response != null) {
                String temp = EntityUtils.toString(response.getEntity());

                Log.d("dev_log", "temp:" + temp);

                if (temp != null) {

                    // A body starting with "[" is wrapped as {"result":200,"list":[...]} so array
                    // replies reach onResult; a body starting with neither bracket leaves jobj
                    // null, which becomes a connection error.
                    if (temp.startsWith("[")) {
                        JSONArray array = new JSONArray(temp);
                        jobj = new JSONObject();
                        jobj.put("result", 200);
                        jobj.put("list", array);
                    } else if (temp.startsWith("{")) {
                        jobj = new JSONObject(temp);
                    }
                }
                return jobj;

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each request has its own client; its connections are released once it is answered.
            if (client != null) client.getConnectionManager().shutdown();
        }
        // Reached when execute throws or the response is null; onPostExecute reports it as a
        // connection error with code -1.
        return null;
    }
}
