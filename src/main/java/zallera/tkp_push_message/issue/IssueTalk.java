/*
 * Shows one issue's chat thread in a WebView and sends new messages, pictures and preset phrases
 * to it. The page is loaded with the issue id, user key, a login cookie and a "from-app" header.
 * Each send goes through TKPUtil, and every reply carrying a "tid" is pushed into the page by
 * calling its JavaScript send function. Lifecycle callbacks publish the open issue id in shared
 * preferences, save and restore the unsent draft per issue, and ask the page to stop or restart
 * its WebSocket client. A horizontal list of server-supplied phrases inserts text at the cursor.
 */
package zallera.tkp_push_message.issue;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.PicassoEngine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zallera.tkp_push_message.R;
import zallera.tkp_push_message.Static.StaticValue;
import zallera.tkp_push_message.http.HttpPostCommAsyncTask;
import zallera.tkp_push_message.http.ImageSender;
import zallera.tkp_push_message.issue.imageSwiper.IssueTalkImageSwiper;
import zallera.tkp_push_message.util.DialogUtil;
import zallera.tkp_push_message.util.JSONUtil;
import zallera.tkp_push_message.util.LogUtil;
import zallera.tkp_push_message.util.RequestParameterUtil;
import zallera.tkp_push_message.util.SharedPreferenceUtil;
import zallera.tkp_push_message.util.TKPUtil;

public class IssueTalk extends Activity {
    /**
     * Stays 0 when the intent carries no "issue_id" extra. closeWebSocket then skips saving the
     * draft, while drafts and talk requests otherwise use this value as their key.
     */
    private int issue_id = 0;
    private String title;

    // View
    private TextView mNavLeft;
    private TextView mNavTitle;
    private LinearLayout mEditView;
    private EditText mMsgEt;
    private Button mSendBtn;
    private ImageView mTakePicture;

    // Webview
    private WebView mTalkWebView;

    // board list
    private RecyclerView mBoilerplateList;
    private BoilerplateListAdapter mAdapter;

    // utils
    private ProgressDialog mProgressDialog;

    /**
     * Lets the keyboard listener scroll the WebView only once per keyboard opening. It is reset
     * when the keyboard is seen as closed.
     */
    private boolean is_opened = false;

    /**
     * Writes the current issue id under "issueId" each time the activity becomes visible. Nothing
     * here clears it on stop, so it keeps this id until onDestroy writes -1.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.LogD(this, ">>> onStart");

        SharedPreferenceUtil.putInt(this, "issueId", this.issue_id);
        LogUtil.LogD(this, ">>> \tissueId: " + SharedPreferenceUtil.getInt(this, "issueId", -1));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.LogD(this, ">>> onDestroy");

        // Runs before the preference reset, so the draft is saved while issue_id and mMsgEt are
        // still set.
        closeWebSocket();
        if (mProgressDialog != null) mProgressDialog.dismiss();
        SharedPreferenceUtil.putInt(this, "issueId", -1);
        LogUtil.LogD(this, ">>> \tissueId: " + SharedPreferenceUtil.getInt(this, "issueId", -1));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.LogD(this, ">>> onRestart");

        // onRestart follows a stop. The page's WebSocket client is started again here even though
        // closeWebSocket only runs in onDestroy.
        reconnectWebSocket();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.LogD(this, ">>> onPause");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.LogD(this, ">>> onCreate");

        // UI setup
        this.setContentView(R.layout.issue_talk);

        // set issue id for this activity
        if (getIntent() != null) {
            // Both extras must be read before initialise, because the title and the talk URL use
            // them. A missing title leaves the title text empty.
            issue_id = getIntent().getIntExtra("issue_id", 0);
            title = getIntent().getStringExtra("title");
        }

        // The keyboard listener uses mTalkWebView, so initialise must create the WebView first.
        initialise();
        getListenerAboutKeyboard();
    }

    /*
     * 현재 열려있던 WebSocket을 종료시키고,
     * 작성중이던 EditText의 message 내용을 보존한다.
     */
    private void closeWebSocket() {
        // 현재 작업중이던 webview 종료
        mTalkWebView.loadUrl("javascript:closeWsServer()");

        // 현재 작업중이던 메세지 내용 보존
        if (mMsgEt != null && this.issue_id != 0) {
            // The draft is keyed by issue id, so initialise can restore it through
            // getIssueTalkText the next time this issue is opened.
            String text = this.mMsgEt.getText().toString();
            TKPUtil.setIssueTalkText(this, this.issue_id, text);
        }
    }

    // 다시 Websocket통신 Enable
    private void reconnectWebSocket() {
        // Only calls a function in the loaded page. It has no effect until the talk page has
        // finished loading.
        mTalkWebView.loadUrl("javascript:startWsClient()");
    }

    private void initialise() {

        // get top navigation left
        mNavLeft = findViewById(R.id.navi_left);
        mNavLeft.setOnClickListener(clickListener);

        // get top navigation title
        mNavTitle = findViewById(R.id.navi_title);
        mNavTitle.setText(title);

        // load talk view
        loadTalkView();

        // get talk edit field
        mEditView = findViewById(R.id.edit_view);
        mEditView.setTag(0);

        // get talk acion for send photo
        mTakePicture = findViewById(R.id.get_picture);
        mTakePicture.setOnClickListener(clickListener);

        // get talk edit field
        mMsgEt = findViewById(R.id.msg_et);
        // The field does not take focus, and so does not raise the keyboard, until the user
        // touches it.
        mMsgEt.setFocusableInTouchMode(false);
        mMsgEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false lets the EditText still handle the touch, so the cursor is
                // placed and the keyboard opens on that same touch.
                view.setFocusableInTouchMode(true);
                view.requestFocus();
                return false;
            }
        });
        // Filters run in array order on every insertion: the emoji check first, then a
        // 1000-character cap.
        mMsgEt.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Any surrogate half in the inserted range, as in characters outside the Basic
                // Multilingual Plane, rejects the whole insertion. For example, pasting "hi😀"
                // inserts nothing and shows the toast.
                for (int i = start; i < end; ++i) {
                    if (Character.getType(source.charAt(i)) == Character.SURROGATE) { // 이렇게 막아도 되는지..
                        Toast.makeText(IssueTalk.this, "이모티콘은 사용하실 수 없습니다.", Toast.LENGTH_SHORT).show();
                        return "";
                    }
                }
                // null tells the framework to keep the source text unchanged.
                return null;
            }
        }, new InputFilter.LengthFilter(1000)});
        mMsgEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // get send button
        mSendBtn = findViewById(R.id.send_btn);
        Drawable background = getResources().getDrawable(R.drawable.round);
        // SRC_ATOP paints the color only over the drawable's opaque pixels, so the round shape
        // turns blue while its outline is kept.
        background.setColorFilter(0xFF1289FE, PorterDuff.Mode.SRC_ATOP);
        mSendBtn.setBackground(background);
        mSendBtn.setOnClickListener(clickListener);

        // 이전에 작업하던 Talk Text를 가져와서 보여준다.
        String talk_text = TKPUtil.getIssueTalkText(this, this.issue_id);
        // setText passes through the filters set above, so a restored draft is also capped at 1000
        // characters. The selection is then moved to its end.
        mMsgEt.setText(talk_text);

        // set cursor on end of edit text after refresh.
        mMsgEt.setSelection(mMsgEt.getText().length());

        // board list
        mBoilerplateList = findViewById(R.id.boilerplate_list);
        // A horizontal list with no reversal, so phrases scroll left to right.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mBoilerplateList.setLayoutManager(layoutManager);
        // Asynchronous. The list's visibility is decided only when the server reply arrives.
        getBoilerplate();
    }

    private void loadTalkView() {
        mTalkWebView = findViewById(R.id.talkview);

        //WebView 설정 변경
        WebSettings mWebSettings = mTalkWebView.getSettings();
        // JavaScript must be on for the closeWsServer, startWsClient, send and $.ajaxSetup calls
        // this class makes into the page.
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Set before loadUrl, so the first page load already shows the progress dialog and passes
        // through shouldOverrideUrlLoading.
        mTalkWebView.setWebViewClient(this.mWebViewClient);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Sends the user key as a cookie to the talk server, alongside the same key in the query
        // string.
        String cLoginInfo = "cLoginInfo=" + TKPUtil.getUserkey(this);
        cookieManager.setCookie("tkp.server.example", cLoginInfo);

        JSONObject params = new JSONObject();
        String userkey = TKPUtil.getUserkey(this);

        JSONUtil.put(params, "issue_id", this.issue_id);
        JSONUtil.put(params, "userkey", userkey);
        JSONUtil.put(params, "osType", "android");

        // The query holds issue_id, userkey and osType="android", built by RequestParameterUtil
        // from the JSON object.
        String url = "http://tkp.server.example:7000/ipms_admin/issue/talk?" + RequestParameterUtil.buildParams(params);

        Map<String, String> extraHeaders = new HashMap<String, String>();
        // Only this first request carries the header. Link navigations add it in
        // shouldOverrideUrlLoading, and the page's ajax calls get it in onPageFinished.
        extraHeaders.put("from-app", "true");
        mTalkWebView.loadUrl(url, extraHeaders);
    }

    /*
     * Keyboard가 올라오면 WebView를 keyboard 높이만큼 스크롤시켜
     * 하단의 edit_text가 가려지지 않게 한다.
     */
    private void getListenerAboutKeyboard() {
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    decorView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = decorView.getRootView().getHeight();
                    // The visible frame's bottom drops by the keyboard height. For example, with a
                    // root height of 2000 and r.bottom of 1200, keypadHeight is 800.
                    int keypadHeight = screenHeight - r.bottom;

                    // The threshold is 15% of the root height: 300 for 2000. An 800 gap counts as
                    // a keyboard, while a 100 gap, such as a navigation bar, does not.
                    if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                        // keyboard is opened
                        if (!is_opened) {
                            // Global layout fires many times while the keyboard stays up, and
                            // is_opened keeps the scroll from being added again on each call.
                            mTalkWebView.setScrollY(mTalkWebView.getScrollY() + keypadHeight);
                            is_opened = true;
                        }
                    } else {
                        // keyboard is closed
                        is_opened = false;
                    }
                }
            }
        );
    }

    /*
     * message 전송 후, 응답받은 tid로 talk 화면에 message를 표시
     */
    private void sendTalk() {
        // Trimmed text is what gets sent, and input made only of whitespace returns without a
        // request.
        String message = mMsgEt.getText().toString().trim();

        if (message.isEmpty()) {
            return;
        }

        TKPUtil.sendTalk(this, this.issue_id, message, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
            @Override
            public void onResult(String result) {
                Log.d("sjchoi", result);
                JSONObject json = JSONUtil.makeJSONObject(result);

                if (json != null) {
                    // A negative or missing tid, or a reply that does not parse as JSON, leaves
                    // both the typed text and the draft as they are.
                    if (JSONUtil.get(json, "tid", -1) > -1) {
                        String script = "javascript:send(" + JSONUtil.get(json, "tid", -1) + ")";
                        mTalkWebView.loadUrl(script);
                        // Clearing the field here, only after success, keeps the message for a
                        // retry when the send fails.
                        mMsgEt.setText("");

                        // 방금 send한 Talk message의 경우 필요없음으로 현재 이슈의 임시저장된 Talk message를 초기화
                        TKPUtil.setIssueTalkText(IssueTalk.this, IssueTalk.this.issue_id, "");
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // The field keeps its text, so the user can press send again.
                Toast.makeText(IssueTalk.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getPicture() {
        // Opens the picker with request code 1, which onActivityResult accepts. Up to nine items
        // of any MIME type can be chosen, and each is numbered in selection order.
        Matisse.from(this)
            .choose(MimeType.ofAll())   //  전체파일 형식 지원
            .countable(true)            // 선택된 사진 수량을 정확히 계산
            .maxSelectable(9)           // 사진은 9개까지 선택가능
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)   // 화면 방향 제한 없음
            .thumbnailScale(0.85f)      // thumbnail 크기
            .imageEngine(new PicassoEngine())
            .forResult(1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from getPicture. A cancelled picker, giving a result other than
        // RESULT_OK, is ignored.
        if ((requestCode == 0 || requestCode == 1) && resultCode == RESULT_OK) {
            if (data == null) {
                Log.d("it.onActivityResult", ">>> data is null");
                return;
            }

            List<Uri> mSelected = Matisse.obtainResult(data);
            Log.d("IssueTalk", ">>> file count: " + mSelected.size());

            // ImageSender runs asynchronously, and its listener is called with the upload's result
            // text.
            new ImageSender(this, mSelected, new ImageSender.OnImageSenderListener() {
                @Override
                public void onResult(String result) {
                    // 업로드 결과: 업로드된 파일마다 "(사진)" message와 image url을 전송
                    Log.d("sjchoi", ">>>" + result);
                    // The upload reply is split on ";". For example, "a.jpg; b.jpg" gives two
                    // entries, trimmed below to "a.jpg" and "b.jpg". An empty reply gives no
                    // entries, so no talk is sent.
                    String[] urls = TextUtils.split(result, ";");

                    for (String s : urls) {
                        JSONObject params = new JSONObject();
                        JSONUtil.put(params, "userkey", TKPUtil.getUserkey(IssueTalk.this));
                        JSONUtil.put(params, "issue_id", issue_id);
                        JSONUtil.put(params, "message", "(사진)");
                        // Each entry becomes its own talk request. The replies can arrive in any
                        // order, so pictures may show up in the page out of selection order.
                        JSONUtil.put(params, "image", "http://tkp.server.example:7000/ipms_admin/upload/talk/" + s.trim());

                        TKPUtil.sendTalk(IssueTalk.this, params, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
                            @Override
                            public void onResult(String result) {
                                Log.d("sjchoi", result);
                                JSONObject json = JSONUtil.makeJSONObject(result);

                                if (json != null) {
                                    if (JSONUtil.get(json, "tid", -1) > -1) {
                                        String script = "javascript:send(" + JSONUtil.get(json, "tid", -1) + ")";
                                        mTalkWebView.loadUrl(script);
                                        // The typed message and its draft are not sent with a picture, so they stay.
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                // A failure for one picture does not stop the requests for the
                                // others.
                                Toast.makeText(IssueTalk.this, errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e("sjchoi", ">>> " + errorMessage);
                    Toast.makeText(IssueTalk.this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }).execute();
        }
    }

    public String getRealPathFromURI(Uri contentUri) throws Exception {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String url = cursor.getString(column_index).trim();
        cursor.close();

        return url;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Walks the permissions and results arrays in step. For each storage permission granted in
        // this result, the picker opens.
        if (requestCode == StaticValue.INTENT.REQUEST_EXTERNAL_STORAGE) {
            for (int i = 0; i < permissions.length; ++i) {
                String permission = permissions[i];
                int grant = grantResults[i];

                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grant == PackageManager.PERMISSION_GRANTED) {
                        // 허락받음
                        Log.d("sjchoi", "read/write storage permission authorized");
                        // The click handler asks for only one storage permission per request, so a
                        // grant here opens the picker without checking the other permission.
                        getPicture();
                    } else {
                        // 거절당함
                        Log.d("sjchoi", "read/write storage permission denied");
                    }
                }
            }
        }
    }

    private void getBoilerplate() {
        // The reply is expected to be a JSON object whose "list" array holds objects with
        // "boilerplate_abbre" and "boilerplate".
        TKPUtil.getIssueBoilerplate(IssueTalk.this, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
            @Override
            public void onResult(String result) {
                JSONObject jsonObj = JSONUtil.makeJSONObject(result);
                JSONArray list = JSONUtil.get(jsonObj, "list");

                // 0개이면, 보일러플레이트 미사용, 1개이상이면 보일러플레이트 사용
                if (list != null && list.length() != 0) {
                    // Created only when the list has at least one entry, so mAdapter stays null
                    // when the list is empty or missing.
                    mBoilerplateList.setVisibility(View.VISIBLE);
                    mAdapter = new BoilerplateListAdapter(IssueTalk.this, list, new OnItemClickListener() {
                        @Override
                        public void onItemClick(JSONObject item){
                            String insertedBoilerplate = JSONUtil.get(item, "boilerplate", "");
                            // Inserts the full phrase at the selection start, not at the end. For
                            // example, with "ab|c" and the phrase "X", the field becomes "abXc".
                            // The length filter still applies.
                            mMsgEt.getText().insert(mMsgEt.getSelectionStart(), insertedBoilerplate);
                        }
                    });
                    mBoilerplateList.setAdapter(mAdapter);
                } else {
                    // An empty or missing list hides the row, so no space is kept for it.
                    mBoilerplateList.setVisibility(View.GONE);
                }
            }

            // A failed request is ignored, and the row keeps the visibility set in the layout.
            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("sjchoi", "url:" + url);

            // Viewer links open the image swiper as a new activity instead of navigating the
            // WebView.
            if(url.startsWith("http://tkp.server.example:7000/ipms_admin/issue/viewer/")) {
                Intent intent = new Intent(IssueTalk.this, IssueTalkImageSwiper.class);
                // The tid is parsed from the URL's tail, which must be a plain integer, or
                // parseInt throws NumberFormatException. The full URL and issue_id are passed with
                // it.
                intent.putExtra("tid", Integer.parseInt(url.substring(url.lastIndexOf("http://tkp.server.example:7000/ipms_admin/issue/viewer/") + 55)));
                intent.putExtra("image", url);
                intent.putExtra("issue_id", issue_id);
                startActivity(intent);
                return true;
            }

            // talk화면에서 link가 실행되면 from-app이라는 Key로 헤더정보 넘겨줌.
            // It is loaded here, with the header, so the WebView does not load it again.
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("from-app", "true");
            // Returning true cancels the WebView's own load of the link, so the link is loaded
            // only once, by this call with the header.
            view.loadUrl(url, extraHeaders);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // The dialog is made once and reused for every later page load.
            if (mProgressDialog == null) {
                mProgressDialog = DialogUtil.showProgressDialog(IssueTalk.this);
            }
            mProgressDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Assumes the page defines jQuery's "$". After this runs, the page's ajax requests
            // also send the "from-app" header.
            view.evaluateJavascript("$.ajaxSetup({ headers: {'from-app': 'true'} });", null);

            // Checked for null because the dialog is created in onPageStarted.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.navi_left:
                    // Behaves the same as the system back key.
                    onBackPressed();
                    break;
                case R.id.send_btn:
                    sendTalk();
                    break;
                case R.id.get_picture:
                    Log.d("sjchoi", "take_picture click");

                    // Read permission is checked first, and only the first missing one is
                    // requested. The picker opens here only when both are already granted, and
                    // otherwise onRequestPermissionsResult opens it.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(IssueTalk.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, StaticValue.INTENT.REQUEST_EXTERNAL_STORAGE);
                    } else if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            ActivityCompat.requestPermissions(IssueTalk.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, StaticValue.INTENT.REQUEST_EXTERNAL_STORAGE);
                    } else {
                        getPicture();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Used by the adapter to send the tapped item back to the activity, which inserts its text.
     */
    private interface OnItemClickListener {
        public void onItemClick(JSONObject item);
    }

    /**
     * Uses the JSONArray directly as its data, with no copy. Items are read by index at bind time.
     */
    public class BoilerplateListAdapter extends RecyclerView.Adapter<BoilerplateListAdapter.BoilerplateViewHolder> {
        private JSONArray list;
        private Context mContext;
        private OnItemClickListener mListener;

        class BoilerplateViewHolder extends RecyclerView.ViewHolder {
            TextView tv_boilerplate;

            public BoilerplateViewHolder(@NonNull View itemView) {
                super(itemView);
                tv_boilerplate = itemView.findViewById(R.id.boilerplate);
            }

            /**
             * Sets a new click listener on every bind, so a recycled row always reports the item
             * it shows now.
             */
            public void bind(final JSONObject item, final OnItemClickListener listener) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(item);
                    }
                });
            }
        }

        public BoilerplateListAdapter(Context context, JSONArray data, OnItemClickListener listener){
            mContext = context;
            list = data;
            mListener = listener;
        }

        @NonNull
        @Override
        public BoilerplateListAdapter.BoilerplateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.boilerplate_list_item, parent, false);

            return new BoilerplateListAdapter.BoilerplateViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BoilerplateViewHolder holder, int position) {
            try {
                // Shows the short "boilerplate_abbre" label, while a tap inserts the full
                // "boilerplate" text.
                JSONObject boilerplate = this.list.getJSONObject(position);
                String boilerplateAbbre = JSONUtil.get(boilerplate, "boilerplate_abbre", "");
                holder.tv_boilerplate.setText(boilerplateAbbre);
                holder.bind(boilerplate, mListener);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Equals the array length. The activity only builds an adapter when this is at least
            // 1.
            return list.length();
        }
    }
}
