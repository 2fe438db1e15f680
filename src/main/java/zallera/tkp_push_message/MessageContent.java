/*
 * Shows one push message fetched from the server by its id extra, lets the user mark it read, and
 * reports any change back to the caller. onCreate binds the views, attaches one shared click
 * listener, then calls getPushContent. Its async answer fills the text fields, sender and tag
 * image, and stores imageurl for taps on the content area; if image_hrefs is non-empty it starts
 * downImage, which appends decoded pictures to the content layout. The confirm button runs
 * readPushContent only while is_read is false, and a successful answer sets is_read and is_changed
 * and lowers the badge. onBackPressed returns seq and is_read only when is_changed is set.
 */
package zallera.tkp_push_message;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import zallera.tkp_push_message.http.HttpPostCommAsyncTask;
import zallera.tkp_push_message.http.ImageDownLoader;
import zallera.tkp_push_message.util.DialogUtil;
import zallera.tkp_push_message.util.JSONUtil;
import zallera.tkp_push_message.util.LogUtil;
import zallera.tkp_push_message.util.TKPUtil;

public class MessageContent extends Activity {
    private TextView mMessageTitleTextview,
            mMessageSenderTextview,
            mMessageDateTextview,
            mMessageContentTextview;
    private LinearLayout mMessageContentLayout;
    private ImageButton mMessageConfirmButton;
    private ImageView mMessageContentTagImageview;
    /**
     * Message sequence number from the "id" extra, -1 when the extra is absent; sent as seq in
     * both requests and returned on back.
     */
    private int id;
    /**
     * Set only after a successful read request; decides whether onBackPressed puts seq and is_read
     * into the result intent.
     */
    private boolean is_changed = false;
    /**
     * Starts from the server's answer in getPushContent and is set true by a successful confirm;
     * confirmMessage checks it to decide whether to send a request.
     */
    private boolean is_read;
    /**
     * The message's imageurl, opened with ACTION_VIEW when the content layout is tapped; it holds
     * nothing until getPushContent has answered.
     */
    private String originalImage;

    /**
     * LifeCycle
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_list_item);
        // Views must be bound before the listeners are attached and before the async answer writes
        // into them.
        initialise();
        setClickListener();
        getPushContent();
    }

    /**
     * initialise
     */

    public void initialise(){
        mMessageTitleTextview = findViewById(R.id.messege_list_item_title_content);
        mMessageSenderTextview = findViewById(R.id.messege_list_item_sender_content);
        mMessageDateTextview = findViewById(R.id.messege_list_item_date_content);
        mMessageContentTextview = findViewById(R.id.message_content_textview);
        mMessageConfirmButton = findViewById(R.id.message_confirm_button);
        mMessageContentLayout = findViewById(R.id.contentLayout);
        mMessageContentTagImageview = findViewById(R.id.messege_list_item_tag);
    }

    private void setClickListener(){

        // The content text view shares this listener but matches no case in its switch, so taps on
        // it do nothing.
        mMessageContentTextview.setOnClickListener(clickListener);
        mMessageConfirmButton.setOnClickListener(clickListener);
        mMessageContentLayout.setOnClickListener(clickListener);
    }

    /**
     * Event Method
     */

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch(id){
                case R.id.message_confirm_button:
                    confirmMessage();
                    break;
                case R.id.contentLayout:
                    Log.d("click","click");
                    webview(originalImage);
                    break;
            }
        }
    };

    private void confirmMessage(){
        // Only an unread message sends the read request; otherwise a toast says the message was
        // already confirmed.
        if(!is_read)
            readPushContent();
        else
            Toast.makeText(getApplicationContext(), "이미 확인한 메시지 입니다", Toast.LENGTH_SHORT).show();
    }

    /**
     * POST Service
     */

    private void readPushContent(){
        // Unlike getPushContent, this request carries only seq and no userkey.
        JSONObject _Request = new JSONObject();
        JSONUtil.put(_Request, "mode", "ReadPushContent");
        JSONUtil.put(_Request, "service", "zallera.tkp_push_message");
        JSONUtil.put(_Request, "seq", id);

        // The button waits for the answer, so a second tap sends no second request.
        mMessageConfirmButton.setEnabled(false);
        HttpPostCommAsyncTask _AsyncTask = new HttpPostCommAsyncTask(getApplicationContext(), _Request);
        _AsyncTask.setOnHttpPostCommAsyncTaskListener(new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
            @Override
            public void onError(int err_code, String err_msg) {
                LogUtil.LogD(MessageContent.this, "err_code : " + err_code + ", err_msg : " + err_msg);
                // Both callbacks re-enable the button, so a failed request can be tried again.
                mMessageConfirmButton.setEnabled(true);
            }

            @Override
            public void onResult(String results) {
                mMessageConfirmButton.setEnabled(true);
                Toast.makeText(getApplicationContext(), "메시지를 확인하셨습니다.", Toast.LENGTH_SHORT).show();
                is_read = true;
                is_changed = true;

                // The app badge drops by one for each confirmed message, e.g. 3 becomes 2.
                int badge =TKPUtil.getBadge(MessageContent.this);
                TKPUtil.setBadge(MessageContent.this, badge - 1);
            }
        });

        _AsyncTask.execute();
    }

    private void getPushContent(){
        Intent _Intent = getIntent();
        id = _Intent.getIntExtra("id", -1);

        JSONObject _Request = new JSONObject();
        JSONUtil.put(_Request, "mode", "GetPushContent");
        JSONUtil.put(_Request, "service", "zallera.tkp_push_message");
        JSONUtil.put(_Request, "userkey", TKPUtil.getPhoneNumber(this));
        JSONUtil.put(_Request, "seq", id);

        HttpPostCommAsyncTask _AsyncTask = new HttpPostCommAsyncTask(this, _Request);
        _AsyncTask.setOnHttpPostCommAsyncTaskListener(new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
            @Override
            public void onError(int err_code, String err_msg) {
                LogUtil.LogE(MessageContent.this, err_msg);
            }

            @Override
            public void onResult(String results) {
                LogUtil.LogD(MessageContent.this, results);

                JSONObject _Result = JSONUtil.makeJSONObject(results);
                if(_Result == null) {
                    LogUtil.LogE(MessageContent.this, "result is null");
                    return;
                }

                // The message arrives URL-encoded inside the data field; if decoding throws, data
                // keeps its raw value and is parsed anyway.
                String data = JSONUtil.get(_Result, "data", "");
                try {
                    data = URLDecoder.decode(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                final JSONObject _Message = JSONUtil.makeJSONObject(data);
                // An empty or unparsable message closes the screen after the alert, as back does,
                // instead of leaving blank fields.
                if(_Message == null){
                    DialogUtil.showAlertDialog(MessageContent.this, getString(R.string.app_name), "표시할 내용이 없습니다.", "확인", null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            MessageContent.this.onBackPressed();
                        }
                    });
                    return;
                }

                String title = JSONUtil.get(_Message, "title", "");
                String sender = JSONUtil.get(_Message, "sender", "");
                String date = JSONUtil.get(_Message, "date", "");
                String content = JSONUtil.get(_Message, "content", "");
                String tag = JSONUtil.get(_Message, "tag", "");
                // The server's read state decides whether the confirm button sends a request or
                // only shows the toast.
                is_read = JSONUtil.get(_Message, "is_read", false);


                mMessageTitleTextview.setText(title);
                mMessageSenderTextview.setText(sender);

                mMessageDateTextview.setText(date);
                mMessageContentTextview.setText(content);

                if (tag != null && !"".equals(tag)) {
                    ArrayList<Object> tags = TKPUtil.getTagInfo(tag);
                    // When getTagInfo returns null the sender shows the fixed label and the method
                    // returns here, before the image step, so no pictures are loaded for this
                    // message.
                    if(tags == null){
                        mMessageSenderTextview.setText("관리자");
                        return;
                    }
                    // first entry is the sender name, the rest are tag image resource ids
                    int i = 0;
                    // There is a single tag ImageView, so each later entry replaces the previous
                    // image and only the last one stays visible.
                    for(Object obj : tags){
                        if(i ==0){
                            if(obj != null)
                                mMessageSenderTextview.setText(obj.toString());
                        }else{
                            mMessageContentTagImageview.setVisibility(View.VISIBLE);
                            mMessageContentTagImageview.setImageResource(Integer.parseInt(obj.toString()));
                        }
                        i++;
                    }
                }

                // This read only checks the array's length; the same key is read again to pass to
                // downImage.
                JSONArray image = JSONUtil.get(_Message, "image_hrefs");

                originalImage = JSONUtil.get(_Message, "imageurl", "");
                Log.d("originalImage", ""+originalImage);

                if (image != null && image.length() > 0)
                    downImage(JSONUtil.get(_Message, "image_hrefs"));
            }
        });
        _AsyncTask.execute();
    }

    private void downImage(JSONArray jsonArray){

        ImageDownLoader _AsyncTask = new ImageDownLoader(this, jsonArray);
        _AsyncTask.setOnImageDownLoaderListener(new ImageDownLoader.OnImageDownLoaderListener() {
            @Override
            public void onError(int err_code, String err_msg) {
                LogUtil.LogE(getApplicationContext(), "err_code : " + err_code + ", err_msg : " + err_msg);
            }

            @Override
            public void onResult(ArrayList<String> datas) {
                // datas holds one Base64 string per downloaded picture, handled in list order.
                LogUtil.LogE(getApplicationContext(), "" + datas.size());

                for(String data : datas){
                    ImageView _ImageView = new ImageView(getApplicationContext());
                    byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // A picture that does not decode is left out.
                    if (bmp == null) continue;

                    LogUtil.LogI(getApplicationContext(), bmp.getWidth() + ", " + bmp.getHeight());

                    // Scales each picture to the layout's width while keeping its aspect ratio: a
                    // 540x300 bitmap in a 1080-pixel-wide layout gives a ratio of 2.0 and a height
                    // of 600. A layout not yet measured has width 0, which gives height 0.
                    float _Ratio = (float) mMessageContentLayout.getWidth() / (float) bmp.getWidth();

                    LinearLayout.LayoutParams _LayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    // 30 dp converted to pixels for this screen, e.g. 90 px at a density of 3.
                    _LayoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
                    _LayoutParams.height = (int) (bmp.getHeight() * _Ratio);

                    _ImageView.setImageBitmap(bmp);
                    _ImageView.setLayoutParams(_LayoutParams);

                    // FIT_XY fills the computed box exactly; because the height already follows
                    // the ratio, the picture keeps its proportions.
                    _ImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    // Pictures are appended below the existing content in the order they were
                    // downloaded.
                    mMessageContentLayout.addView(_ImageView);
                }

            }
        });

        _AsyncTask.execute();
    }

    @Override
    public void onBackPressed() {
        Intent _Intent = new Intent();
        // Without a change the intent goes back with no extras, so the caller reads seq as -1,
        // which MessageMain skips because it only acts on seq > 0.
        if(is_changed) {
            _Intent.putExtra("seq", id);
            _Intent.putExtra("is_read", is_read);
        }
        // The request_code extra is used as the result code, and MessageMain's onActivityResult
        // switches on exactly that value; it is 0 when the extra is absent.
        setResult(getIntent().getIntExtra("request_code", 0), _Intent);
        finish();
    }
    //webview
    private void webview(String image) {
        // Any failure to parse or launch, such as no app being able to handle the link, is caught
        // and dropped silently.
        try {
            Uri uri = Uri.parse(image);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {

        }
    }
}
