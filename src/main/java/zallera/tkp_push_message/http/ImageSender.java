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
    private String boundary = "*****";
    private OnImageSenderListener listener;
    private ProgressDialog progress;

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


                String fileName = this.getRealPathFromURI(file).toString().replace("file://", "");
                String extension = fileName.substring(fileName.lastIndexOf("."));
                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmmss");
                fileName_server = TKPUtil.getUserkey(this.context) + "_" + sdfNow.format(new Date()) + extension;


                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes(this.twoHyphens + this.boundary + this.lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"strOriFile\";filename=\"" + fileName_server + "\"" + this.lineEnd);
                dos.writeBytes(this.lineEnd);

                // create a buffer of maximum size
                int bytesAvailable = fStream.available();
                int maxBufferSize = 1024;
                int bufferRead = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = null;
                if (bufferRead > 0) {
                    buffer = new byte[bufferRead];
                }
                // read file and write it into form...
                int bytesRead = fStream.read(buffer, 0, bufferRead);
                if (buffer != null) {
                    while (bytesRead > 0) {
                        if (bytesRead > 0) {
                            dos.write(buffer, 0, bytesRead);
                            bytesAvailable = fStream.available();
                            bufferRead = Math.min(bytesAvailable, maxBufferSize);
                            bytesRead = fStream.read(buffer, 0, bufferRead);
                        }
                    }
                }
                dos.writeBytes(this.lineEnd);
                // send multipart form data necesssary after file data...
                dos.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.lineEnd);
                // close streams
                fStream.close();
                dos.flush();

                // read server response (uploaded file name)
                InputStream dataInputStream = conn.getInputStream();
                String encode_temp = "";
                StringBuffer totalBuilder = new StringBuffer();
                Integer line = 0;
                while ((line = dataInputStream.read()) != -1) {
                    if (line >= 0) {
                        totalBuilder.append((char) line.intValue());
                    }
                }
                encode_temp = totalBuilder.toString();
                file_names_server.add(encode_temp.trim());
                dataInputStream.close();
                dos.close();
            }

            Log.d(TAG, ">>> result size: " + file_names_server.size());
            return TextUtils.join(";", file_names_server);

        } catch (Exception e) {
            Log.e(TAG, "[error] " + e.getLocalizedMessage());
            if (this.listener != null)
                this.listener.onError(-1, "[error] " + e.getLocalizedMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        Log.d("i.onPreExecute", ">>> onPostExecute");
        if (this.progress != null) this.progress.dismiss();
        if (this.listener != null) this.listener.onResult(result);
    }

    /**
     * content Uri의 _data 컬럼에서 실제 파일 경로를 조회
     *
     * @param contentUri
     * @return 파일 경로, 실패 시 null
     */
    public String getRealPathFromURI(Uri contentUri) {
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            ContentResolver cr = this.context.getContentResolver();
            Cursor cursor = cr.query(contentUri, proj, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String res = cursor.getString(columnIndex);
            cursor.close();
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
