/*
 * Downloads each image URL in a JSON array on a background thread and returns the images as
 * Base64-encoded PNG strings for a listener. Each entry is URL-decoded, fetched, decoded at half
 * width and height, re-encoded as PNG and turned into Base64 text; an entry that fails is skipped
 * and its index recorded in fail_index. A progress dialog shows while an array is processed.
 * onPostExecute dismisses it, reports failed indices through onError, then always calls onResult.
 */
package zallera.tkp_push_message.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import zallera.tkp_push_message.util.DialogUtil;
import zallera.tkp_push_message.util.JSONUtil;
import zallera.tkp_push_message.util.LogUtil;

public class ImageDownLoader extends AsyncTask<Void, Integer, ArrayList<String>> {
    public static final String TAG = ImageDownLoader.class.getSimpleName();
    private Context context;
    private HashMap<String, String> hash;
    private JSONArray jsonArray;
    private ProgressDialog progress;
    private OnImageDownLoaderListener listener;
    /**
     * Indices, as strings, of array entries that could not be loaded; created fresh in
     * onPreExecute before any download starts.
     */
    private ArrayList<String> fail_index;
    int scale;

    public interface OnImageDownLoaderListener {
        void onResult(ArrayList<String> res);

        void onError(int err_code, String err_msg);
    }

    /**
     * With this constructor no array is set, so no dialog is shown and doInBackground returns
     * null, which onResult receives.
     */
    public ImageDownLoader(Context context, HashMap<String, String> hash) {
        this.context = context;
        this.hash = hash;
    }

    public ImageDownLoader(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }


    @Override
    protected void onPreExecute() {
        fail_index = new ArrayList<>();
        if (this.jsonArray != null) {
            try {
                // A failure to create or show the dialog is ignored so the download still runs.
                this.progress = DialogUtil.showProgressDialog(this.context);
                this.progress.show();
            } catch (Exception e) {

            }
        }
        super.onPreExecute();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        ArrayList<String> result = new ArrayList<>();
        String temp;
        if (this.jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                temp = null;
                try {
                    String decoded = URLDecoder.decode(JSONUtil.get(this.jsonArray, i, ""), "UTF-8");
                    URL url = new URL(decoded);
                    LogUtil.LogE(context, decoded);
                    URLConnection conn = url.openConnection();
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize 2 halves each dimension, so a 2000 x 1000 image decodes as 1000
                    // x 500, a quarter of the pixels.
                    options.inSampleSize = 2;
                    // decodeStream returns null for data it cannot decode; compress then throws,
                    // and the entry counts as a failure.
                    Bitmap bm = BitmapFactory.decodeStream(bis, null, options);
                    bis.close();
                    is.close();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                    temp = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
                    result.add(temp);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failed entries are not added to result, so later results shift down: with
                    // three URLs where index 1 fails, result holds two strings and fail_index is
                    // [1].
                    fail_index.add(String.valueOf(i));
                }
            }
            return result;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<String> s) {
        super.onPostExecute(s);
        if (this.progress != null) this.progress.dismiss();
        if (fail_index.size() > 0) {
            // onError carries the failed indices as text such as "[1]" and is followed by onResult
            // with the images that did load.
            if (this.listener != null) this.listener.onError(-1, fail_index.toString());
        }
        if (this.listener != null) this.listener.onResult(s);
    }

    public void setOnImageDownLoaderListener(OnImageDownLoaderListener listener) {
        this.listener = listener;
    }
}
