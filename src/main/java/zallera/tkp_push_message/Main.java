/*
 * Home screen for the push message app, built as an Android activity. On creation it starts a
 * background service, loads the issue code groups into a cache in TKPUtil if they are not cached
 * yet, checks the app version against the server, sends any push extras on to the message or issue
 * screen, and asks the server for access permission. Each resume refreshes the two header badges
 * and rebuilds a two-column grid of issue categories from the server. The mIssueAuth flag is set
 * by the asynchronous auth reply and gates the issue button and every grid tap. A child screen
 * that returns the logout result code sends the user back to Intro.
 */
package zallera.tkp_push_message;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zallera.tkp_push_message.Static.StaticValue;
import zallera.tkp_push_message.http.HttpPostCommAsyncTask;
import zallera.tkp_push_message.issue.IssueList;
import zallera.tkp_push_message.service.ForcedTerminationService;
import zallera.tkp_push_message.util.DialogUtil;
import zallera.tkp_push_message.util.JSONUtil;
import zallera.tkp_push_message.util.LogUtil;
import zallera.tkp_push_message.util.SharedPreferenceUtil;
import zallera.tkp_push_message.util.TKPUtil;

/**
 * 메인화면
 * */
public class Main extends Activity {
    /**
     * Grid of category cells. Its layout manager is set once in initialise, but its adapter is
     * replaced on every resume.
     */
    private RecyclerView mMainListRecyclerView;
    // adapter
    private MainListAdapter mMainListAdapter;
    // List<JSONObject>
    private JSONArray mMainList;
    // badge views
    private TextView mIssueBadgeTv, mMessageBadgeTv;
    // read permission
    private boolean mIssueAuth = true;

    /**
     * One listener is shared by every grid cell. A tap saves the cell's code_id under the
     * "issue_code" preference and then opens IssueList. The header issue button writes an empty
     * string to the same key instead.
     */
    private OnItemClickListener mMainItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(JSONObject jsonObject) {
            // mIssueAuth starts as true and changes only when the auth reply arrives, so a tap
            // made before that reply is let through.
            if (!mIssueAuth) {
                Toast.makeText(Main.this, "접근 권한이 없습니다.", Toast.LENGTH_LONG).show();
                return;
            }

            // A cell with no code_id stores "" here, the same value the header issue button
            // stores.
            String code_id = JSONUtil.get(jsonObject, "code_id", "");

            SharedPreferenceUtil.putString(Main.this, "issue_code", code_id);

            Intent intent = new Intent(Main.this, IssueList.class);
            // Every child screen uses request code 0. onActivityResult checks only the result
            // code, so the request code is never used to tell screens apart.
            startActivityForResult(intent, 0);
        }

        // Opens MessageMain for result, the same as the header message button does.
        @Override
        public void onMessageButtonClick() {
            Intent intent = new Intent(Main.this, MessageMain.class);
            startActivityForResult(intent, 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // Called on every onCreate, so a recreated activity calls startService again.
        startService(new Intent(Main.this, ForcedTerminationService.class));

        // initialise
        initialise();

        // get codes
        getIssueCode();

        // check push
        int seq = getIntent().getIntExtra("seq", -1); // message
        // A missing extra reads as -1, and only a positive value counts. seq is checked first, so
        // if seq=5 and issue_id=7 both arrive, only MessageMain opens, with seq 5.
        int issue_id = getIntent().getIntExtra("issue_id", -1); // issue
        if (seq > 0) { // message
            Intent intent = new Intent(this, MessageMain.class);
            intent.putExtra("seq", seq);
            startActivity(intent);
        } else if (issue_id > 0) { // issue
            // The "type" extra is copied as it is. getStringExtra returns null when the extra is
            // absent, so IssueList may receive a null type.
            Intent intent = new Intent(this, IssueList.class);
            intent.putExtra("issue_id", issue_id);
            intent.putExtra("type", getIntent().getStringExtra("type"));
            startActivity(intent);
        }

        // get ui access auth
        TKPUtil.getAuth(this, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
            // On error the failure is only logged, and mIssueAuth keeps its current value (true
            // unless an earlier reply changed it).
            @Override
            public void onError(int errCode, String errMsg) {
                LogUtil.LogE(Main.this, errMsg);
            }

            @Override
            public void onResult(String result) {
                JSONObject json = JSONUtil.makeJSONObject(result);
                // A reply without "auth" falls back to true and grants access.
                mIssueAuth = JSONUtil.get(json, "auth", true);
            }
        });
    }

    /**
     * initialise ui
     * */
    private void initialise() {
        // The badge views are found here, before any badge request is sent, and getIssueBadge's
        // callback null-checks them anyway.
        mIssueBadgeTv = findViewById(R.id.issue_badge_tv);
        mMessageBadgeTv = findViewById(R.id.message_badge_tv);

        ImageButton btn_message = findViewById(R.id.btn_message);
        btn_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Main.this, MessageMain.class);
                startActivityForResult(intent, 0);
            }
        });

        ImageButton btn_issue = findViewById(R.id.btn_issue);
        btn_issue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same permission check as a grid-cell tap, with the same toast.
                if (!mIssueAuth) {
                    Toast.makeText(Main.this, "접근 권한이 없습니다.", Toast.LENGTH_LONG).show();
                    return;
                }

                // Clears any category chosen earlier from the grid before IssueList opens.
                SharedPreferenceUtil.putString(Main.this, "issue_code", "");

                Intent intent = new Intent(Main.this, IssueList.class);
                startActivityForResult(intent, 0);
            }
        });

        mMainListRecyclerView = findViewById(R.id.main_list_recycler_view);
        mMainListRecyclerView.setNestedScrollingEnabled(false);
        // Two spans, filled row by row, so five categories make three rows, the last one holding a
        // single cell.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setAutoMeasureEnabled(true);
        mMainListRecyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so the badges and the grid are fetched when the
        // screen first shows and again each time a child screen returns.
        super.onResume();

        // get count badge
        getIssueBadge();

        // get count of menu badge
        getIssueBadgeCode();
    }

    /**
     * check version
     * */
    private void checkVersion() {
        // HttpRequest
        JSONObject json = new JSONObject();
        // The request names the action, the package as the service, and an ostype value of 2. The
        // reply is expected to hold "app_version".
        JSONUtil.put(json, "mode", "CheckVersion");
        JSONUtil.put(json, "service", "zallera.tkp_push_message");
        JSONUtil.put(json, "ostype", 2);
        HttpPostCommAsyncTask versionTask = new HttpPostCommAsyncTask(this, json);
        versionTask.setOnHttpPostCommAsyncTaskListener(new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
            @Override
            public void onError(int errCode, String errMsg) {
                LogUtil.LogD(Main.this, "ver err_code : " + errCode + ", err_msg : " + errMsg);
                // A failed version check shows the error message in an alert with no click
                // handler, and the app keeps running.
                DialogUtil.showDefaultAlertDialog(Main.this, errMsg, null);
            }

            @Override
            public void onResult(String result) {
                LogUtil.LogD(Main.this, "new version : " + result);
                // The local version name is read from the installed package.
                String versionName = TKPUtil.getVersionName(getApplicationContext());
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String versionNameServer = JSONUtil.get(jsonObject, "app_version", "");
                    // The version check compares the dotted parts as numbers, left to right, a
                    // missing part counting as 0. For example "1.3.0" is newer than "1.2.10".
                    String[] vname = versionName.split("[.]");
                    String[] vnameServer = versionNameServer.split("[.]");
                    int compare = 0;
                    // The loop stops at the first part that differs. For example, local "1.2"
                    // against server "1.2.1" gives 1=1, then 2=2, then 0 against 1, so compare is
                    // -1 and the update dialog is shown.
                    for (int i = 0; compare == 0 && i < Math.max(vname.length, vnameServer.length); i++) {
                        compare = Integer.compare(i < vname.length ? Integer.parseInt(vname[i]) : 0,
                                i < vnameServer.length ? Integer.parseInt(vnameServer[i]) : 0);
                    }
                    // An empty or non-numeric part throws NumberFormatException, caught below:
                    // no update is offered.
                    if (compare >= 0) {
                        // compare >= 0 means the local version is the same as the server's or
                        // newer, so this only logs.
                        LogUtil.LogD(Main.this, "최신 버전입니다, VersionCode=" + versionName + ", VersionCodeServer=" + versionNameServer);
                    } else {
                        LogUtil.LogD(Main.this, "업그레이드가 필요합니다, VersionCode=" + versionName + ", VersionCodeServer=" + versionNameServer);
                        // Only a server version newer than the local one reaches this dialog. Its
                        // download button opens the store page.
                        DialogUtil.showAlertDialog(Main.this, getString(R.string.update_app_title), getString(R.string.update_app_msg),
                                getString(R.string.update_app_download), null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // The store link is built from this app's own package
                                        // name.
                                        intent.setData(Uri.parse("market://details?id=" + TKPUtil.getPackageName(getApplicationContext())));
                                        startActivity(intent);
                                        // The home screen closes after the store opens.
                                        finish();
                                    }
                                });
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
        versionTask.execute();
    }

    /**
     * get badge
     * */
    private void getIssueBadge() {
        // Errors are ignored here, so both badges keep whatever they last showed.
        TKPUtil.getIssueBadge(this, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
            @Override
            public void onError(int errCode, String errMsg) { }

            @Override
            public void onResult(String result) {
                JSONObject json = JSONUtil.makeJSONObject(result);
                // A reply that does not parse to JSON leaves both badges as they were.
                if (json != null) {
                    int issueBadge = JSONUtil.get(json, "issue_badge", 0);
                    if (mIssueBadgeTv != null) {
                        // The display rule: 0 hides the badge, 1000 or more shows "999", and
                        // anything else shows the exact number. For example 1234 shows "999" and
                        // 57 shows "57". A negative count reaches the last branch and is shown as
                        // it is.
                        if (issueBadge == 0) {
                            mIssueBadgeTv.setVisibility(View.GONE);
                            mIssueBadgeTv.setText("0");
                        } else if (issueBadge >= 1000) {
                            mIssueBadgeTv.setVisibility(View.VISIBLE);
                            mIssueBadgeTv.setText("999");
                        } else {
                            mIssueBadgeTv.setVisibility(View.VISIBLE);
                            mIssueBadgeTv.setText(String.valueOf(issueBadge));
                        }
                    }

                    // The message badge follows the same rule, read from "message_badge".
                    int messageBadge = JSONUtil.get(json, "message_badge", 0);
                    if (mMessageBadgeTv != null) {
                        if (messageBadge == 0) {
                            mMessageBadgeTv.setVisibility(View.GONE);
                            mMessageBadgeTv.setText("0");
                        } else if (messageBadge >= 1000) {
                            mMessageBadgeTv.setVisibility(View.VISIBLE);
                            mMessageBadgeTv.setText("999");
                        } else {
                            mMessageBadgeTv.setVisibility(View.VISIBLE);
                            mMessageBadgeTv.setText(String.valueOf(messageBadge));
                        }
                    }
                }
            }
        });
    }

    /**
     * get count of issue of each menu
     * */
    private void getIssueBadgeCode() {
        // set codes & badge
        TKPUtil.getIssueCodeBadge(this, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
            // On error the grid keeps its previous adapter and counts.
            @Override
            public void onError(int errCode, String errMsg) { }

            @Override
            public void onResult(String result) {
                JSONObject json = JSONUtil.makeJSONObject(result);
                // The adapter is rebuilt on every resume. If "list" is missing, mMainList is null
                // and the grid shows no rows.
                mMainList = JSONUtil.get(json,"list");

                // Each list element should be an object with "code_name" and "badge". Its button
                // label, badge and click handler are set in onBindViewHolder.
                mMainListAdapter = new MainListAdapter(Main.this, mMainList, mMainItemClickListener);
                mMainListRecyclerView.setAdapter(mMainListAdapter);
            }
        });
    }

    /**
     * init codes
     * */
    private void getIssueCode() {
        // The codes are fetched only while the cache in TKPUtil is null. Once they are cached,
        // this method goes straight to the version check.
        if (TKPUtil.getIssueCodes() == null) {
            Log.d("mainlog", "codes is null");
            JSONObject json = new JSONObject();
            JSONUtil.put(json, "userkey", TKPUtil.getUserkey(this));
            // The progress dialog stays up until the code request succeeds or fails.
            final ProgressDialog pd = DialogUtil.showProgressDialog(this);
            pd.show();
            TKPUtil.getIssueCode(this, json, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
                @Override
                public void onError(int errCode, String errMsg) {
                    // On failure the version check is skipped, and pressing OK on the alert closes
                    // the home screen.
                    Log.e("mainlog", errMsg);
                    pd.dismiss();
                    DialogUtil.showDefaultAlertDialog(Main.this, "서버와의 접속이 원활하지 않습니다.\n다시 접속해 주시기 바랍니다.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }

                @Override
                public void onResult(String result) {
                    // The version check starts before the reply is parsed, even if the reply then
                    // holds no list.
                    checkVersion();
                    // The progress dialog is dismissed on success and on error.
                    pd.dismiss();
                    JSONObject json = JSONUtil.makeJSONObject(result);
                    JSONArray list = JSONUtil.get(json, "list");
                    // Without a list nothing is cached, so the next start asks again.
                    if (list == null) return;
                    // The resulting shape is {upper_code_id: {code_id: [code_id, code_name,
                    // code_order, code_val, usable]}}. For example, rows (A, A1) and (A, A2)
                    // become {"A": {"A1": [...], "A2": [...]}}.
                    JSONObject codes = new JSONObject();
                    for (int i = 0; i < list.length(); i++) {
                        json = JSONUtil.get(list, i);
                        String upper_code_id = JSONUtil.get(json, "upper_code_id", "");
                        // Rows without a parent code are top-level entries and are not cached.
                        if (upper_code_id == null || upper_code_id.isEmpty()) continue;
                        // This overload gives null, not the default passed, for a missing parent
                        // key, so a new group is started below.
                        JSONObject item = JSONUtil.get(codes, upper_code_id, codes);
                        if (item == null) {
                            item = new JSONObject();
                        }
                        String code_name = JSONUtil.get(json, "code_name", "");
                        String code_id = JSONUtil.get(json, "code_id", "");
                        // A row without code_order stores -1 in position 2 of its array.
                        int code_order = JSONUtil.get(json, "code_order", -1);
                        String code_val = JSONUtil.get(json, "code_val", "");
                        String usable = JSONUtil.get(json, "usable", "");
                        JSONArray value = new JSONArray();
                        value.put(code_id).put(code_name).put(code_order).put(code_val).put(usable);
                        JSONUtil.put(item, code_id, value);
                        // The group is written back to codes on every row, which is how a group
                        // created just above gets stored.
                        JSONUtil.put(codes, upper_code_id, item);
                    }
                    // The cache is set even when every row was skipped, leaving an empty object.
                    // The fetch above then does not run again while it stays set.
                    TKPUtil.setIssueCodes(codes);
                }
            });
        } else {
            checkVersion();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the logout result is handled, and any other result is ignored.
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above Intro if Intro is already in the task,
        // and finish closes this screen.
        if (resultCode == StaticValue.INTENT.RESULT_CODE_LOGOUT) { // logout
            Intent intent = new Intent(Main.this, Intro.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    // onItemClick
    private static interface OnItemClickListener {
        /**
         * Called with the category object of the tapped cell.
         */
        public void onItemClick(JSONObject item);
        /**
         * Called from the whole-cell listener set by the one-argument bind.
         */
        public void onMessageButtonClick();
    }

    /**
     * MainListAdapter
     * */
    private class MainListAdapter extends RecyclerView.Adapter<MainListAdapter.MainViewHolder> {
        private Context mContext;
        /**
         * The list comes straight from the server reply and may be null, which getItemCount treats
         * as empty.
         */
        private JSONArray list;
        private OnItemClickListener mListener;

        public MainListAdapter(Context context, JSONArray list, OnItemClickListener listener) {
            mContext  = context;
            this.list = list;
            mListener = listener;
        }

        @Override
        public MainViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The parent is passed only for layout parameters, with attach set to false, so that
            // RecyclerView attaches the view itself.
            View view = LayoutInflater.from(mContext).inflate(R.layout.main_list_item, viewGroup, false);
            return new MainViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MainViewHolder viewHolder, int i) {
            try {
                // getJSONObject throws when an element is not an object. The catch below then
                // leaves the recycled cell showing the content it was last bound to.
                JSONObject obj = list.getJSONObject(i);

                String code_name = JSONUtil.get(obj, "code_name", "");
                int badge = JSONUtil.get(obj, "badge", 0);
                // A missing code_name leaves the button label empty.
                viewHolder.mIssueButton.setText(code_name);
                // The same badge rule as the header badges: 0 hides, 1000 or more shows "999",
                // anything else shows the exact number.
                if (badge == 0) {
                    viewHolder.mIssueBadgeTextView.setVisibility(View.GONE);
                    viewHolder.mIssueBadgeTextView.setText("0");
                } else if (badge >= 1000) {
                    viewHolder.mIssueBadgeTextView.setVisibility(View.VISIBLE);
                    viewHolder.mIssueBadgeTextView.setText("999");
                } else {
                    viewHolder.mIssueBadgeTextView.setVisibility(View.VISIBLE);
                    viewHolder.mIssueBadgeTextView.setText(String.valueOf(badge));
                }

                // The listener is attached after the text is set, so each tap passes the object
                // for this position.
                viewHolder.bind(obj, mListener);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows instead of throwing.
            return list != null ? list.length() : 0;
        }

        /**
         * ViewHolder
         * */
        protected class MainViewHolder extends RecyclerView.ViewHolder {
            public Button mIssueButton;
            public TextView mIssueBadgeTextView;

            public MainViewHolder(View itemView) {
                super(itemView);

                // These ids are looked up in main_list_item, not in the main layout.
                mIssueButton = itemView.findViewById(R.id.btn_issue);
                mIssueBadgeTextView = itemView.findViewById(R.id.issue_badge_tv);
            }

            /**
             * The button's listener is replaced on every bind, so a recycled holder reports the
             * item it currently shows.
             */
            public void bind(final JSONObject item, final OnItemClickListener listener) {
                mIssueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(item);
                    }
                });
            }

            /**
             * This overload puts the listener on the whole cell and calls onMessageButtonClick
             * instead of onItemClick.
             */
            public void bind(final OnItemClickListener listener) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onMessageButtonClick();
                    }
                });
            }
        }
    }
}
