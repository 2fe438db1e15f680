/*
 * Shows one issue loaded from the server by id and lets the user change its progress, state,
 * members and observers, or open its talk screen. onCreate reads the id and flags from the
 * launching Intent, binds views, then getIssueData fetches the issue and parses it into the data
 * field. The click handlers, popup menu and dialogs then read and update that same field. Each
 * menu choice posts through TKPUtil and often announces the change with sendTalk. The caller gets
 * a result code, plus the edited JSON on back when is_updated is set. data stays null until the
 * first response is parsed, so every handler that reads it depends on that fetch having finished.
 */
package zallera.tkp_push_message.issue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zallera.tkp_push_message.R;
import zallera.tkp_push_message.Static.StaticValue;
import zallera.tkp_push_message.http.HttpPostCommAsyncTask;
import zallera.tkp_push_message.util.DialogUtil;
import zallera.tkp_push_message.util.JSONUtil;
import zallera.tkp_push_message.util.LogUtil;
import zallera.tkp_push_message.util.TKPUtil;

/**
 * Most of the screen's state lives in the data JSON and a few flags, not in the views; the views
 * are redrawn from data after each fetch.
 */
public class IssueData extends Activity {

    private TextView mNavLeft;
    private TextView mNavRight;
    private TextView mTitleTv;
    private TextView mImportanceTv;
    private TextView mIssueCodeTv;
    private TextView mAgreeNeedTv;
    private LinearLayout mProgressLl;
    /**
     * Kept as a field so the item listener created inside showProgressSelectDialog can dismiss the
     * same dialog it belongs to.
     */
    private ProgressSelectDialog mProgressSelectDialog;
    private ImageView mProgress;
    private ImageView mProgressArrow;
    private TextView mCompleteDtTv;
    private TextView mNameTv;
    private LinearLayout mMemberLl;
    private TextView mMembersTv;
    private LinearLayout mObserverLl;
    private TextView mObserversTv;
    private TextView mMessageTv;
    /**
     * Parsed issue response, replaced on every successful getIssueData; agree, confirm and
     * progress changes also write into it locally so the menu and the back result reflect them
     * without a refetch.
     */
    private JSONObject data;
    private TextView mEnterTalkBtn;

    /**
     * These titles double as dispatch keys: menuItemClickListener compares each clicked item's
     * title with these same fields, so a label can be changed here without breaking the dispatch.
     */
    private String MENU_CONFIRM = "완료 요청"; // 팀원들에게 완료 동의 요청한다.
    private String MENU_DONE = "완료"; // 이슈를 완료처리 한다.
    private String MENU_DONE_CANCEL = "완료 취소"; // 이슈를 진행중 상태로 돌린다.
    private String MENU_MODIFY = "이슈 수정";
    private String MENU_DELETE = "이슈 삭제";
    private String MENU_AGREE = "완료 동의";
    private String MENU_RESTORE = "복구"; // 삭제 상태의 이슈에서만 보여 진다.
    private String MENU_ADD_MEMBER = "참여자 추가";
    private String MENU_ADD_OBSERVER = "참조자 추가";

    /**
     * Stays 0 when the extra is missing; every fetch and update call sends this id.
     */
    private int issue_id = 0;
    /**
     * Notification type from the launching Intent; only the value "request" is checked, and only
     * while talk is true.
     */
    private String type;
    /**
     * Becomes true after a successful progress post or an RESULT_OK return from the edit, member
     * or observer screens; onBackPressed uses it to decide whether to hand data back.
     */
    private boolean is_updated = false;
    /**
     * When true, the first completed fetch either opens the talk screen or shows the request
     * notice; it is cleared there so reloads from onActivityResult do not repeat it.
     */
    private boolean talk = false;
    /**
     * Unread count supplied by the caller, subtracted from the app badge once when the talk screen
     * is opened.
     */
    private int unread_cnt = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.issue_data);

        // Missing extras fall back to defaults: id 0, talk false, type null and unread count 0.
        if (getIntent() != null) {
            issue_id = getIntent().getIntExtra("issue_id", 0);
            talk = getIntent().getBooleanExtra("talk", false);
            type = getIntent().getStringExtra("type");
            unread_cnt = getIntent().getIntExtra("unread_cnt", 0);
        }

        // Views must be bound before the fetch because its result callback writes straight into
        // them.
        initialise();

        getIssueData(issue_id);
    }

    /**
     * Attaches the shared clickListener to the nav buttons, member and observer rows and the talk
     * button. The progress row is left out on purpose here; it only gets the listener after a load
     * shows the user is the creator and the issue is not in state "D".
     */
    private void initialise() {
        mNavLeft = findViewById(R.id.navi_left);
        mNavLeft.setOnClickListener(clickListener);
        mNavRight = findViewById(R.id.navi_right);
        mNavRight.setOnClickListener(clickListener);

        mTitleTv = findViewById(R.id.title_tv);
        mImportanceTv = findViewById(R.id.importance);
        mIssueCodeTv = findViewById(R.id.issue_code);
        mAgreeNeedTv = findViewById(R.id.agree_need);
        mProgressLl = findViewById(R.id.progress_ll);
        mProgressArrow = findViewById(R.id.progress_modify);
        mProgress = findViewById(R.id.progress);
        mCompleteDtTv = findViewById(R.id.complete_dt_tv);
        mMemberLl = findViewById(R.id.member_ll);
        mMemberLl.setOnClickListener(clickListener);
        mObserverLl = findViewById(R.id.observer_ll);
        mObserverLl.setOnClickListener(clickListener);
        mNameTv = findViewById(R.id.name_tv);
        mMembersTv = findViewById(R.id.members_tv);
        mObserversTv = findViewById(R.id.observers_tv);
        mMessageTv = findViewById(R.id.message_tv);

        mEnterTalkBtn = findViewById(R.id.enter_talk_btn);
        mEnterTalkBtn.setOnClickListener(clickListener);

    }

    @Override
    public void onBackPressed() {
        // With changes, the current data JSON is serialised into the "data" extra under the modify
        // result code and the screen closes; without changes, the default back handling runs.
        if (is_updated) {
            Intent intent = new Intent();
            intent.putExtra("data", data.toString());
            setResult(StaticValue.INTENT.RESULT_CODE_ISSUE_DATA_MODIFY, intent);
            finish();
        } else
            super.onBackPressed();
    }

    /**
     * Single listener for every clickable view, dispatched on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.navi_left:
                    onBackPressed();
                    break;
                case R.id.navi_right:
                    // insert_id is the creator's userkey; comparing it with the current user's key
                    // picks the menu. agreeneed defaults to "Y" when absent, so a missing field
                    // means agreement is required.
                    String insert_id = JSONUtil.get(data, "insert_id", "");
                    String userkey = TKPUtil.getUserkey(IssueData.this);
                    String state = JSONUtil.get(data, "state", "");
                    String agreeneed = JSONUtil.get(data, "agreeneed", "Y");
                    PopupMenu actionPopup = new PopupMenu(IssueData.this, v);
                    Menu menu = actionPopup.getMenu();
                    // Creator: add member and add observer, then by state: "D" gives restore only,
                    // "C" gives done-cancel, anything else gives done or confirm-request plus
                    // modify and delete. A non-creator member gets add member, add observer, and
                    // agree when the state is "R". Anyone else gets add observer only. Example:
                    // creator, state "P", agreeneed "Y" sees add member, add observer, confirm
                    // request, modify, delete.
                    if (userkey.equals(insert_id)) {
                        menu.add(MENU_ADD_MEMBER);
                        menu.add(MENU_ADD_OBSERVER);
                        if ("D".equals(state)) {
                            menu.add(MENU_RESTORE);
                        } else {
                            if ("C".equals(state)) {
                                menu.add(MENU_DONE_CANCEL);
                            } else {
                                // "R" is the state issueConfirm posts, so once a request went out,
                                // or when agreement is not needed, the creator can complete
                                // directly instead of requesting again.
                                if ("R".equals(state) || "N".equals(agreeneed)) {
                                    menu.add(MENU_DONE);
                                } else {
                                    menu.add(MENU_CONFIRM);
                                }
                                menu.add(MENU_MODIFY);
                                menu.add(MENU_DELETE);
                            }
                        }
                    } else {
                        if (isMember()) {
                            menu.add(MENU_ADD_MEMBER);
                            menu.add(MENU_ADD_OBSERVER);
                            if ("R".equals(state)) {
                                menu.add(MENU_AGREE);
                            }
                        } else
                            menu.add(MENU_ADD_OBSERVER);
                    }
                    actionPopup.setOnMenuItemClickListener(menuItemClickListener);
                    actionPopup.show();
                    break;
                case R.id.enter_talk_btn:
                    // Opens the talk screen for this issue, passing its title from data.
                    Intent intent = new Intent(IssueData.this, IssueTalk.class);
                    intent.putExtra("issue_id", issue_id);
                    intent.putExtra("title", JSONUtil.get(data, "title", ""));
                    startActivity(intent);
                    // Example: app badge 7 with unread_cnt 3 becomes 4. unread_cnt is then zeroed
                    // so opening the talk screen again subtracts nothing more.
                    int badge = TKPUtil.getBadge(IssueData.this) - unread_cnt;
                    TKPUtil.setBadge(IssueData.this, badge);
                    unread_cnt = 0;
                    intent = new Intent();
                    // Tells the caller the badge changed; a later setResult, such as the one in
                    // onBackPressed or after delete, replaces this code.
                    setResult(StaticValue.INTENT.RESULT_CODE_BADGE_MODIFY, intent);
                    break;
                // Only reachable after a load attaches this listener for the creator of a
                // non-deleted issue.
                case R.id.progress_ll:
                    showProgressSelectDialog();
                    break;
                case R.id.member_ll:
                    // An empty label means the last load listed no members, so no list screen
                    // opens.
                    String label = mMembersTv.getText().toString();
                    if (label.isEmpty())
                        return;
                    intent = new Intent(IssueData.this, MemberList.class);
                    // The mode travels as the enum ordinal, so MemberList must read it back
                    // against the same enum order.
                    intent.putExtra("mode", MemberList.MemberListMode.MemberListModeView.ordinal());
                    intent.putExtra("name", "참여자");
                    // The view-only list gets the members array as JSON text plus the creator key.
                    intent.putExtra("select_list", JSONUtil.get(data, "members").toString());
                    intent.putExtra("insert_id", JSONUtil.get(data, "insert_id", ""));
                    startActivity(intent);
                    break;
                case R.id.observer_ll:
                    // Same guard as the member row: an empty observer label leaves the tap as a
                    // no-op.
                    label = mObserversTv.getText().toString();
                    if (label.isEmpty())
                        return;
                    intent = new Intent(IssueData.this, MemberList.class);
                    intent.putExtra("mode", MemberList.MemberListMode.ObserverListModeView.ordinal());
                    intent.putExtra("name", "참조자");
                    intent.putExtra("select_list", JSONUtil.get(data, "observers").toString());
                    intent.putExtra("insert_id", JSONUtil.get(data, "insert_id", ""));
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Matches the clicked item's title against the MENU_ fields in order; a title that matches
     * none does nothing.
     */
    private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (MENU_CONFIRM.equals(item.getTitle())) {
                issueConfirm();
            } else if (MENU_DONE.equals(item.getTitle())) {
                issueComplete();
            } else if (MENU_MODIFY.equals(item.getTitle())) {
                Intent intent = new Intent(IssueData.this, IssueCreate.class);
                intent.putExtra("issue_id", issue_id);
                // The edit screen is started for result; onActivityResult reloads the issue when
                // it returns RESULT_OK.
                startActivityForResult(intent, StaticValue.INTENT.REQUEST_CODE_ISSUE_CREATE);
            } else if (MENU_DELETE.equals(item.getTitle())) {
                // Deletion only runs on the positive button. On success the screen closes with the
                // delete result code; on error a toast shows and the screen stays.
                DialogUtil.showAlertDialog(IssueData.this, null, "해당 이슈를 삭제하시겠습니까?", "삭제", "취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            TKPUtil.deleteIssue(IssueData.this, issue_id, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
                                @Override
                                public void onError(int error_code, String error_string) {
                                    Toast.makeText(IssueData.this, error_string, Toast.LENGTH_SHORT).show();
                                }
                                @Override
                                public void onResult(String strResult) {
                                    Toast.makeText(IssueData.this, "이슈를 삭제하였습니다.", Toast.LENGTH_SHORT).show();
                                    setResult(StaticValue.INTENT.RESULT_CODE_ISSUE_DATA_DELETE);
                                    finish();
                                }
                            });
                        }
                    }
                });
            } else if (MENU_AGREE.equals(item.getTitle())) {
                // The local agree flag blocks a second agreement. The only server call on this
                // path is sendTalk with type "agree"; the flag on data and on the user's member
                // entry is set locally first.
                String agree = JSONUtil.get(data, "agree", "");
                if (agree != null && agree.equals("agree")) {
                    Toast.makeText(IssueData.this, "이미 완료에 동의하였습니다.", Toast.LENGTH_SHORT).show();
                    return false;
                }
                Toast.makeText(IssueData.this, "완료에 동의하였습니다.", Toast.LENGTH_SHORT).show();
                JSONUtil.put(data, "agree", "agree");
                JSONArray members = JSONUtil.get(data, "members");
                // Finds the current user's entry in members by userkey and marks it agreed; an
                // entry that fails to parse is printed and skipped, and the loop continues.
                for (int i = 0; i < members.length(); i++) {
                    JSONObject member;
                    try {
                        member = members.getJSONObject(i);
                        String userkey = member.getString("userkey");
                        if (TKPUtil.getUserkey(IssueData.this).equals(userkey)) {
                            JSONUtil.put(member, "agree", "agree");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String message = String.format("%s님이 \"%s\" 이슈의 완료에 동의하였습니다.", TKPUtil.getName(IssueData.this), JSONUtil.get(data, "title", ""));
                JSONObject param = new JSONObject();
                JSONUtil.put(param, "userkey", TKPUtil.getUserkey(IssueData.this));
                JSONUtil.put(param, "issue_id", issue_id);
                JSONUtil.put(param, "message", message);
                JSONUtil.put(param, "type", "agree");
                sendTalk(param);
            } else if (MENU_DONE_CANCEL.equals(item.getTitle()) || MENU_RESTORE.equals(item.getTitle())) {
                JSONObject param = new JSONObject();
                JSONUtil.put(param, "issue_id", issue_id);
                JSONUtil.put(param, "state", "P");
                JSONUtil.put(param, "userkey", TKPUtil.getUserkey(IssueData.this));
                TKPUtil.updateIssue(IssueData.this, param, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
                    @Override
                    public void onError(int error_code, String error_string) {
                        Toast.makeText(IssueData.this, error_string, Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onResult(String strResult) {
                        Toast.makeText(IssueData.this, "이슈를 진행중으로 변경하였습니다.", Toast.LENGTH_SHORT).show();
                        setResult(StaticValue.INTENT.RESULT_CODE_ISSUE_DATA_DELETE);
                        finish();
                    }
                });
            } else if (MENU_ADD_MEMBER.equals(item.getTitle())) {
                // Opens the member editor with the current members preselected; RESULT_OK comes
                // back to onActivityResult, which reloads the issue.
                Intent intent = new Intent(IssueData.this, MemberList.class);
                intent.putExtra("mode", MemberList.MemberListMode.MemberListModeEdit.ordinal());
                String select_list = JSONUtil.get(data, "members").toString();
                intent.putExtra("issue_id", issue_id);
                intent.putExtra("select_list", select_list);
                intent.putExtra("insert_id", JSONUtil.get(data, "insert_id", ""));
                startActivityForResult(intent, StaticValue.INTENT.REQUEST_CODE_MEMBER_LIST);
            } else if (MENU_ADD_OBSERVER.equals(item.getTitle())) {
                Intent intent = new Intent(IssueData.this, MemberList.class);
                intent.putExtra("mode", MemberList.MemberListMode.ObserverListModeEdit.ordinal());
                // Observers may be absent from the response; an empty array keeps select_list as
                // "[]" instead of failing on toString.
                JSONArray observers = JSONUtil.get(data, "observers");
                if (observers == null) {
                    observers = new JSONArray();
                }
                intent.putExtra("issue_id", issue_id);
                intent.putExtra("name", "참조자 추가");
                intent.putExtra("select_list", observers.toString());
                intent.putExtra("insert_id", JSONUtil.get(data, "insert_id", ""));
                startActivityForResult(intent, StaticValue.INTENT.REQUEST_CODE_OBSERVER_LIST);
            }
            // Every branch ends here and returns false, including the handled ones.
            return false;
        }
    };

    /**
     * Linear scan of members for the current user's userkey, stopping at the first match. Entries
     * that fail to parse are skipped, and an empty array gives false.
     */
    private boolean isMember() {
        JSONArray members = JSONUtil.get(data, "members");
        boolean mem = false;
        for (int i = 0; i < members.length(); i++) {
            JSONObject member;
            try {
                member = members.getJSONObject(i);
                String userkey = member.getString("userkey");
                if (TKPUtil.getUserkey(IssueData.this).equals(userkey)) {
                    mem = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mem;
    }

    /**
     * Shows a progress dialog, fetches the issue, fills every view from the parsed JSON, then runs
     * the one-time talk handling or the agree prompt.
     */
    private void getIssueData(int issue_id) {
        // The helper may return null, so every show and dismiss is guarded.
        final ProgressDialog progressDialog = DialogUtil.showProgressDialog(IssueData.this);
        if (progressDialog != null)
            progressDialog.show();
        TKPUtil.getIssueData(IssueData.this, issue_id, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
            @Override
            public void onError(int error_code, String error_string) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(IssueData.this, error_string, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onResult(String strResult) {
                LogUtil.LogD(IssueData.this, strResult);
                // If the body does not parse, the views keep their old contents but the dialog is
                // still dismissed and the talk handling below still runs.
                data = JSONUtil.makeJSONObject(strResult);
                if (data != null) {
                    String title = JSONUtil.get(data, "title", "");
                    String importance = JSONUtil.get(data, "importance_code", "");
                    String issue_code = JSONUtil.get(data, "issue_code", "");
                    String agreeneed = JSONUtil.get(data, "agreeneed", "");
                    int progress = JSONUtil.get(data, "progress", 0);
                    String complete_dt = JSONUtil.get(data, "complete_dt", "");
                    String insert_name = JSONUtil.get(data, "insert_name", "");
                    JSONArray members = JSONUtil.get(data, "members");
                    JSONArray observers = JSONUtil.get(data, "observers");
                    if (observers == null) {
                        observers = new JSONArray();
                    }
                    String message = JSONUtil.get(data, "message", "");
                    String state = JSONUtil.get(data, "state", "");
                    String insert_id = JSONUtil.get(data, "insert_id", "");

                    mTitleTv.setText(title);
                    ImageView star = findViewById(R.id.star);
                    // The star shows only for the code "importance_0" and is hidden for every
                    // other code.
                    if ("importance_0".equals(importance)) {
                        star.setVisibility(View.VISIBLE);
                    } else {
                        star.setVisibility(View.GONE);
                    }
                    // The code lookup yields an array read at the StaticValue indices for colour
                    // and display name; a missing colour falls back to "#FFFFFF" and a missing
                    // name to "".
                    JSONArray arr_imp = (JSONArray) TKPUtil.getIssueCodeInfo(importance);
                    int color = Color.parseColor(JSONUtil.get(arr_imp, StaticValue.INDEX_CODE_VAL, "#FFFFFF"));
                    mImportanceTv.setText(JSONUtil.get(arr_imp, StaticValue.INDEX_CODE_NAME, ""));
                    // Each badge loads the round drawable and tints it with SRC_ATOP, so the shape
                    // keeps its outline but takes the code's colour.
                    Drawable mDrawable = IssueData.this.getResources().getDrawable(R.drawable.round);
                    mDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    // setBackground only exists from API 16 (JELLY_BEAN), so older devices use the
                    // deprecated setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        mImportanceTv.setBackgroundDrawable(mDrawable);
                    else
                        mImportanceTv.setBackground(mDrawable);

                    arr_imp = (JSONArray) TKPUtil.getIssueCodeInfo(issue_code);
                    color = Color.parseColor(JSONUtil.get(arr_imp, StaticValue.INDEX_CODE_VAL, "#FFFFFF"));
                    mIssueCodeTv.setText(JSONUtil.get(arr_imp, StaticValue.INDEX_CODE_NAME, ""));
                    mDrawable = IssueData.this.getResources().getDrawable(R.drawable.round);
                    mDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        mIssueCodeTv.setBackgroundDrawable(mDrawable);
                    else
                        mIssueCodeTv.setBackground(mDrawable);

                    // The agreement badge is always tinted grey; only its text depends on
                    // agreeneed being "Y".
                    color = Color.parseColor("#555555");
                    mAgreeNeedTv.setText("Y".equals(agreeneed) ? "동의필요" : "동의미필요");
                    mDrawable = IssueData.this.getResources().getDrawable(R.drawable.round);
                    mDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        mAgreeNeedTv.setBackgroundDrawable(mDrawable);
                    else
                        mAgreeNeedTv.setBackground(mDrawable);

                    // The progress image is found by name: progress 3 resolves "progress_3".
                    // Values 0 to 5 come from the selection dialog.
                    int id = getResources().getIdentifier("progress_"+progress, "drawable", getPackageName());
                    mProgress.setBackgroundResource(id);

                    mCompleteDtTv.setText(complete_dt);
                    mNameTv.setText(insert_name);

                    // Each name is prefixed with ", " and the first two characters are cut
                    // afterwards. Example: names A and B build ", A, B", which becomes "A, B".
                    // With no members the string stays empty, which keeps the member row tap a
                    // no-op.
                    String str_member = "";
                    for (int i = 0; i < members.length(); i++) {
                        JSONObject member = JSONUtil.get(members, i);
                        str_member += ", "+JSONUtil.get(member, "name", "");
                    }
                    LogUtil.LogD(IssueData.this, "str_member: "+str_member);
                    if (str_member.length() > 2) {
                        str_member = str_member.substring(2);
                    }
                    mMembersTv.setText(str_member);

                    str_member = "";
                    for (int i = 0; i < observers.length(); i++) {
                        JSONObject member = JSONUtil.get(observers, i);
                        str_member += ", "+JSONUtil.get(member, "name", "");
                    }
                    if (str_member.length() > 2) {
                        str_member = str_member.substring(2);
                    }
                    mObserversTv.setText(str_member);

                    mMessageTv.setText(message);
                    // The creator of a non-deleted issue gets the edit arrow and a clickable
                    // progress row. A non-creator gets a hidden arrow. A creator viewing a deleted
                    // issue matches neither branch, so the arrow keeps its previous visibility.
                    if (TKPUtil.getUserkey(IssueData.this).equals(insert_id)) {
                        if (!"D".equals(state)) {
                            mProgressArrow.setVisibility(View.VISIBLE);
                            mProgressLl.setOnClickListener(clickListener);
                        }
                    } else {
                        mProgressArrow.setVisibility(View.INVISIBLE);
                    }
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The talk flag is consumed on the first completed load. A "request" notification
                // opened by a member shows the completion-request notice; any other case opens the
                // talk screen through performClick, which also adjusts the badge.
                if (talk) {
                    talk = false;
                    if ("request".equals(type) && isMember()) {
                        String message = String.format("%s님이 \"%s\" 이슈의 완료 동의를 요청하였습니다.\n완료 동의는 상단 메뉴에서 처리해 주세요.",
                                JSONUtil.get(data, "insert_name", ""), JSONUtil.get(data, "title", ""));
                        DialogUtil.showDefaultAlertDialog(IssueData.this, message, null);
                    } else {
                        mEnterTalkBtn.performClick();
                    }
                } else {
                    // Without the talk flag, a non-creator member viewing an issue in state "R"
                    // who has not yet agreed is prompted to agree.
                    if (data != null) {
                        String state = JSONUtil.get(data, "state", "");
                        String insert_id = JSONUtil.get(data, "insert_id", "");
                        if (!TKPUtil.getUserkey(IssueData.this).equals(insert_id)) {
                            if ("R".equals(state)) {
                                if (isMember()) {
                                    String agree = JSONUtil.get(data, "agree", "");
                                    if (!"agree".equals(agree)) {
                                        showAgreeDialog();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    private void showProgressSelectDialog() {
        // Rows run from the top down, so position 0 gives progress 5 and position 5 gives progress
        // 0.
        mProgressSelectDialog = new ProgressSelectDialog(IssueData.this, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // list rows run from 100% down to 0%
                int progress = 6 - position - 1;
                // The dialog closes before the post, so the UI is unchanged until the server
                // answers.
                mProgressSelectDialog.dismiss();
                JSONObject param = new JSONObject();
                JSONUtil.put(param, "issue_id", issue_id);
                JSONUtil.put(param, "progress", progress);
                JSONUtil.put(param, "userkey", TKPUtil.getUserkey(IssueData.this));
                TKPUtil.updateIssue(IssueData.this, param, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
                    @Override
                    public void onError(int error_code, String error_string) {
                        Toast.makeText(IssueData.this, error_string, Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onResult(String strResult) {
                        // After a successful post the new value is stored in data and its image
                        // redrawn, and is_updated makes back return the edited data.
                        is_updated = true;
                        JSONUtil.put(data, "progress", progress);
                        int id = getResources().getIdentifier("progress_"+progress, "drawable", getPackageName());
                        mProgress.setBackgroundResource(id);
                        // Choosing the top row (5) leads into the finish flow: a confirm request
                        // when agreeneed is "Y" or missing, otherwise direct completion, each
                        // behind a confirmation dialog.
                        if (progress == 5) {
                            String msg;
                            if ("Y".equals(JSONUtil.get(data, "agreeneed", "Y"))) {
                                msg = "100%를 선택하였습니다.\n팀원들에게 완료 동의를 요청하시겠습니까?";
                                DialogUtil.showAlertDialog(IssueData.this, null, msg, "확인", "취소", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            issueConfirm();
                                        }
                                    }
                                });
                            } else {
                                msg = "100%를 선택하였습니다.\n완료 처리를 하시겠습니까?";
                                DialogUtil.showAlertDialog(IssueData.this, null, msg, "확인", "취소", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            issueComplete();
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
        mProgressSelectDialog.setCancelable(true);
        mProgressSelectDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        mProgressSelectDialog.show();
    }


    /**
     * Same agreement steps as the agree menu item, reached through a dialog shown after load;
     * cancelling leaves the menu item available for later.
     */
    private void showAgreeDialog() {
        String msg = "\"완료 동의\"요청이 들어왔습니다.\n동의 하시겠습니까?\n취소 후 동의는 \"메뉴\"에서 할 수 있습니다.";
        DialogUtil.showAlertDialog(IssueData.this, null, msg, "확인", "취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Guards against agreeing twice, for example after agreeing from the menu and
                    // then reloading.
                    String agree = JSONUtil.get(data, "agree", "");
                    if (agree != null && agree.equals("agree")) {
                        Toast.makeText(IssueData.this, "이미 완료에 동의하였습니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(IssueData.this, "완료에 동의하였습니다.", Toast.LENGTH_SHORT).show();
                    JSONUtil.put(data, "agree", "agree");
                    JSONArray members = JSONUtil.get(data, "members");
                    for (int i = 0; i < members.length(); i++) {
                        JSONObject member;
                        try {
                            member = members.getJSONObject(i);
                            String userkey = member.getString("userkey");
                            if (TKPUtil.getUserkey(IssueData.this).equals(userkey)) {
                                JSONUtil.put(member, "agree", "agree");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    String message = String.format("%s님이 \"%s\" 이슈의 완료에 동의하였습니다.", TKPUtil.getName(IssueData.this), JSONUtil.get(data, "title", ""));
                    JSONObject param = new JSONObject();
                    JSONUtil.put(param, "userkey", TKPUtil.getUserkey(IssueData.this));
                    JSONUtil.put(param, "issue_id", issue_id);
                    JSONUtil.put(param, "message", message);
                    JSONUtil.put(param, "type", "agree");
                    sendTalk(param);
                }
            }
        });
    }

    /**
     * Posts a talk message built by the caller; errors show as a toast and success is only logged.
     */
    private void sendTalk(JSONObject param) {
        TKPUtil.sendTalk(IssueData.this, param, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
            @Override
            public void onError(int error_code, String error_string) {
                Toast.makeText(IssueData.this, error_string, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onResult(String strResult) {
                Log.d("talkdebug", strResult);
            }
        });
    }

    /**
     * Posts state "C". On success it announces completion in the talk with the creator's name and
     * type "complete", then closes with the result code the delete path uses.
     */
    private void issueComplete() {
        JSONObject param = new JSONObject();
        JSONUtil.put(param, "issue_id", issue_id);
        JSONUtil.put(param, "state", "C");
        JSONUtil.put(param, "userkey", TKPUtil.getUserkey(IssueData.this));
        TKPUtil.updateIssue(IssueData.this, param, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
            @Override
            public void onError(int error_code, String error_string) {
                Toast.makeText(IssueData.this, error_string, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onResult(String strResult) {
                Toast.makeText(IssueData.this, "이슈를 완료하였습니다.", Toast.LENGTH_SHORT).show();
                String message = String.format("%s님이 \"%s\" 이슈를 완료하였습니다.",
                        JSONUtil.get(data, "insert_name", ""), JSONUtil.get(data, "title", ""));
                JSONObject param = new JSONObject();
                JSONUtil.put(param, "userkey", TKPUtil.getUserkey(IssueData.this));
                JSONUtil.put(param, "issue_id", issue_id);
                JSONUtil.put(param, "message", message);
                JSONUtil.put(param, "type", "complete");
                // The talk post is only started here; the screen finishes right after without
                // waiting for its answer.
                sendTalk(param);
                setResult(StaticValue.INTENT.RESULT_CODE_ISSUE_DATA_DELETE);
                finish();
            }
        });
    }

    /**
     * Posts state "R" to ask members to agree. On success data is set to "R" locally, so the
     * creator's next menu offers done instead of another request, and a talk of type "request" is
     * sent. The screen stays open.
     */
    private void issueConfirm() {
        JSONObject param = new JSONObject();
        JSONUtil.put(param, "issue_id", issue_id);
        JSONUtil.put(param, "state", "R");
        JSONUtil.put(param, "userkey", TKPUtil.getUserkey(IssueData.this));
        TKPUtil.updateIssue(IssueData.this, param, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
            @Override
            public void onError(int error_code, String error_string) {
                Toast.makeText(IssueData.this, error_string, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onResult(String strResult) {
                Toast.makeText(IssueData.this, "완료 동의를 요청하였습니다.", Toast.LENGTH_SHORT).show();
                JSONUtil.put(data, "state", "R");
                String message = String.format("%s님이 \"%s\" 이슈의 완료 동의를 요청하였습니다.",
                        JSONUtil.get(data, "insert_name", ""), JSONUtil.get(data, "title", ""));
                JSONObject param = new JSONObject();
                JSONUtil.put(param, "userkey", TKPUtil.getUserkey(IssueData.this));
                JSONUtil.put(param, "issue_id", issue_id);
                JSONUtil.put(param, "message", message);
                JSONUtil.put(param, "type", "request");
                sendTalk(param);
            }
        });
    }

    /**
     * Any of the three child screens returning RESULT_OK triggers a full refetch and marks the
     * issue changed; the returned Intent, which shadows the data field here, is not read. Other
     * results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == StaticValue.INTENT.REQUEST_CODE_ISSUE_CREATE && resultCode == RESULT_OK) {
            getIssueData(issue_id);
            is_updated = true;
        } else if (requestCode == StaticValue.INTENT.REQUEST_CODE_MEMBER_LIST && resultCode == RESULT_OK) {
            getIssueData(issue_id);
            is_updated = true;
        } else if (requestCode == StaticValue.INTENT.REQUEST_CODE_OBSERVER_LIST && resultCode == RESULT_OK) {
            getIssueData(issue_id);
            is_updated = true;
        }
    }
}
