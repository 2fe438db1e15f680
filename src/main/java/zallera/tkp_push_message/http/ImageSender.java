/*
 * Uploads each content Uri as its own multipart POST to the image upload endpoint and collects the
 * file names the server returns. For every Uri it opens the file through the ContentResolver,
 * builds a server file name from the user key, the current time and the original extension, writes
 * one form part, then reads the reply body as the stored name. The names are joined with ";" and
 * passed to onResult on the main thread; the first exception stops the loop and is passed to
 * onError instead. A progress dialog is shown from onPreExecute until onPostExecute.
 */
package zallera.tkp_push_message.http;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zallera.tkp_push_message.Static.StaticValue;
import zallera.tkp_push_message.util.DialogUtil;
import zallera.tkp_push_message.util.TKPUtil;

public class ImageSender extends AsyncTask<Void, Integer, String> {
    public static final String TAG = ImageSender.class.getSimpleName();

    public interface OnImageSenderListener {
        void onResult(String res);

        void onError(int err_code, String err_msg);
    }

    private Context context;
    private List<Uri> files;
    private String lineEnd = "\r\n";
    private String twoHyphens = "--";
    /**
     * Boundary written around the file part; the Content-Type header and the body both read this
     * field, so they stay in step.
     */
    private String boundary = "*****";
    private OnImageSenderListener listener;
    private ProgressDialog progress;
    /**
     * Set on the background thread when an upload fails and read in onPostExecute to build the
     * error message.
     */
    private String error;

    public ImageSender(Context context, List<Uri> files, OnImageSenderListener listener) {
        this.context = context;
        this.files = files;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("i.onPreExecute", ">>> onPreExecute");
        this.progress = DialogUtil.showProgressDialog(this.context);
        this.progress.show();
    }

    @Override
    protected String doInBackground(Void... voids) {
        Log.d("i.doInBackground", ">>> doInBackground");

        try {
            List<String> file_names_server = new ArrayList<>();
            String fileName_server;

            // Files are sent one after another, each on a new connection; if a later file fails,
            // the whole call returns null and names collected so far are not reported.
            for (Uri file : this.files) {
                ContentResolver cr = this.context.getContentResolver();
                ParcelFileDescriptor pfd = cr.openFileDescriptor(file, "r", null);
                FileDescriptor fd = pfd.getFileDescriptor();
                FileInputStream fStream = new FileInputStream(fd);

                URL server_url = new URL(StaticValue.HTTP.URL_ISSUE_IMAGE_UPLOAD);
                HttpURLConnection conn = (HttpURLConnection) server_url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);


                // A provider without a file path (no _data column) names the file by its Uri; a
                // name without a dot gives no extension.
                String path = this.getRealPathFromURI(file);
                // For a path ending in photo.jpg the extension is ".jpg" and the server name takes
                // the form <userkey>_yyyyMMddHHmmss.jpg.
                String fileName = (path != null ? path : file.getLastPathSegment()).replace("file://", "");
                String extension = fileName.lastIndexOf(".") > -1 ? fileName.substring(fileName.lastIndexOf(".")) : "";
                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmmss");
                fileName_server = TKPUtil.getUserkey(this.context) + "_" + sdfNow.format(new Date()) + extension;


                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                // The body is "--*****" CRLF, the disposition header, a blank line, the raw file
                // bytes, CRLF and "--*****--" CRLF; the part carries no Content-Type of its own.
                dos.writeBytes(this.twoHyphens + this.boundary + this.lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"strOriFile\";filename=\"" + fileName_server + "\"" + this.lineEnd);
                dos.writeBytes(this.lineEnd);

                // create a buffer of maximum size
                int maxBufferSize = 1024;
                byte[] buffer = new byte[maxBufferSize];
                // read file and write it into form, to the end of the file (available() may be 0
                // before the end of a provider's stream)...
                int bytesRead = fStream.read(buffer, 0, maxBufferSize);
                while (bytesRead > 0) {
                    dos.write(buffer, 0, bytesRead);
                    bytesRead = fStream.read(buffer, 0, maxBufferSize);
                }
                dos.writeBytes(this.lineEnd);
                // send multipart form data necesssary after file data...
                dos.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.lineEnd);
                // close streams
                fStream.close();
                pfd.close();
                dos.flush();

                // read server response (uploaded file name)
                InputStream dataInputStream = conn.getInputStream();
                String encode_temp = "";
                StringBuffer totalBuilder = new StringBuffer();
                Integer line = 0;
                while ((line = dataInputStream.read()) != -1) {
                    if (line >= 0) {
                        // Each byte read is turned into one char; trim then removes surrounding
                        // whitespace or a trailing newline before the name is stored.
                        totalBuilder.append((char) line.intValue());
                    }
                }
                encode_temp = totalBuilder.toString();
                file_names_server.add(encode_temp.trim());
                dataInputStream.close();
                dos.close();
            }

            Log.d(TAG, ">>> result size: " + file_names_server.size());
            // With an empty file list the loop does not run and the result is an empty string,
            // which still goes to onResult.
            return TextUtils.join(";", file_names_server);

        } catch (Exception e) {
            Log.e(TAG, "[error] " + e.getLocalizedMessage());
            // Reported in onPostExecute, on the main thread.
            this.error = "[error] " + e.getLocalizedMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        Log.d("i.onPreExecute", ">>> onPostExecute");
        if (this.progress != null) this.progress.dismiss();
        // A null result comes only from the catch, so error holds its message here.
        if (this.listener != null && result == null) this.listener.onError(-1, this.error);
        else if (this.listener != null) this.listener.onResult(result);
    }

    /**
     * content Uri의 _data 컬럼에서 실제 파일 경로를 조회
     *
     * @param contentUri
     * @return 파일 경로, 실패 시 null
     */
    public String getRealPathFromURI(Uri contentUri) {
        // Asks the provider for the _data column and returns the first row's value; a null cursor,
        // a missing column or an empty result ends in the catch and returns null, so the caller
        // falls back to the Uri's last path segment.
        String[] proj = {MediaStore.Images.Media.DATA};
        ContentResolver cr = this.context.getContentResolver();
        try (Cursor cursor = cr.query(contentUri, proj, null, null, null)) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
