/*
 * Runs the screen for creating or editing an issue: title, importance, division code, whether
 * agreement is needed, completion date, members, observers and message. onCreate builds the form,
 * then getMainGroup loads the main groups into a spinner, chains getGroup to add one button per
 * group, and, when an "issue_id" extra is 0 or more, switches to edit mode and loads that issue
 * through getIssueData and displayData. Members come from a group button, the main-group spinner
 * or the MemberList picker, and all of them write the shared mMemberUserkey, mGroupName and
 * mMemberList. createIssue checks the fields and posts a create or an update, chosen by the submit
 * button's text.
 */
package zallera.tkp_push_message.issue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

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

public class IssueCreate extends Activity {

    private TextView mNavLeft;
    private TextView mNavTitle;
    private TextView mNavRight;
    private EditText mTitleEt;

    // 중요도 스피너에 넣을 데이터를 관리하기 위한 List
    private JSONArray mImportanceList;

    private Spinner mImportanceSpinner;
    private Spinner mAgreeNeedSpinner;
    private Spinner mIssueCodeSpinner;

    // 구분 스피너에 넣을 데이터를 관리하기 위한 List
    private JSONArray mIssueCodeList;

    private TextView mCompleteDtTv;

    private LinearLayout mEditGroupBtn;
    private LinearLayout mEditObserverBtn;

    private HorizontalScrollView mGroupScroll;
    private LinearLayout mGroupContainer;

    private TextView mSelectMemberBtn;
    private TextView mMembersTv;
    private TextView mObserversTv;

    private EditText mMessageEt;

    private TextView mCreateBtn;

    private BringListDialog mBringListDialog;
    private CalendarDialog mCalendar;

    /**
     * Member JSON objects for the current selection, each read for "name" and "userkey"; passed as
     * "select_list" to MemberList so the picker can preselect them.
     */
    private JSONArray mMemberList;
    /**
     * Observer JSON objects, kept together with mObserverUserKey; replaced by displayData or by
     * the observer picker's result.
     */
    private JSONArray mObserverList;
    // Main group spinner
    private Spinner mMainGroupSpinner;
    /**
     * Root layout that getListenerAboutKeyboard moves up or down while the keyboard is shown.
     */
    private RelativeLayout mIssueCreateView;
    /**
     * Main-group JSON objects in spinner order without the leading placeholder, so spinner
     * position pos matches index pos - 1.
     */
    private JSONArray mMainGroupList;
    /**
     * Name of the chosen group button or main group, shown before the member names in mMembersTv.
     */
    private String mGroupName;
    /**
     * Either "G" plus a group id when a whole group is chosen, or user keys each ending in ";"
     * such as "a;b;"; empty means no members and blocks createIssue. Sent as "member".
     */
    private String mMemberUserkey;
    /**
     * Observer user keys each ending in ";", sent as "observer"; stays null until an issue is
     * loaded or observers are picked.
     */
    private String mObserverUserKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.issue_create);

        // initialise must run first, because the keyboard listener reads mIssueCreateView and
        // mMessageEt, and the group loading fills views found there.
        initialise();
        getListenerAboutKeyboard();

        this.getMainGroup();
    }

    /**
     * Finds the views, attaches listeners and input filters, fills the importance, division and
     * agreement spinners from local code data, sets today's date and starts the shared lists
     * empty.
     */
    private void initialise() {
        mIssueCreateView = findViewById(R.id.issue_create_view);

        mNavLeft = findViewById(R.id.navi_left);
        mNavLeft.setOnClickListener(clickListener);
        mNavTitle = findViewById(R.id.navi_title);
        mNavRight = findViewById(R.id.navi_right);
        mNavRight.setOnClickListener(clickListener);

        mTitleEt = findViewById(R.id.title_et);
        // The field refuses touch focus until touchListener switches it on at the first touch.
        mTitleEt.setFocusableInTouchMode(false);
        mTitleEt.setOnTouchListener(touchListener);
        InputFilter[] et_filters = new InputFilter[2];
        // Character.SURROGATE matches either half of a UTF-16 surrogate pair, which covers
        // characters outside the basic plane such as most emoji. Returning "" drops the whole
        // inserted chunk; returning null accepts it unchanged.
        et_filters[0] = new InputFilter() { // 이모티콘 제한
            @Override
            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.getType(source.charAt(i)) == Character.SURROGATE) {
                        Toast.makeText(IssueCreate.this, "이모티콘은 사용하실 수 없습니다.", Toast.LENGTH_SHORT).show();
                        return "";
                    }
                }
                return null;
            }
        };
        // Caps the title at 50 chars after the emoji filter has run.
        et_filters[1] = new InputFilter.LengthFilter(50);
        mTitleEt.setFilters(et_filters);


        mImportanceList = new JSONArray();
        mImportanceSpinner = findViewById(R.id.importance_spinner);
        // Each code entry is a JSONArray read by StaticValue index positions. Only entries whose
        // usable slot is "Y" are kept, and a missing slot counts as "Y"; the list and the names
        // are filled in the same pass so they stay aligned.
        JSONObject obj_code = JSONUtil.makeJSONObject(TKPUtil.getIssueCodeInfo("importance").toString());
        Iterator<String> iter = obj_code.keys();
        ArrayList<String> arr_str = new ArrayList<>();
        while (iter.hasNext()) {
            JSONArray json_array = JSONUtil.get(obj_code, iter.next());
            if (JSONUtil.get(json_array, StaticValue.INDEX_CODE_USABLE, "Y").equals("Y"))
            {
                mImportanceList.put(json_array);
                arr_str.add(JSONUtil.get(json_array, StaticValue.INDEX_CODE_NAME,""));
            }
        }

        ArrayAdapter<String> arr_adapter =
                new ArrayAdapter<String>(this, R.layout.issue_spinner_item,arr_str);
        mImportanceSpinner.setAdapter(arr_adapter);

        mIssueCodeList = new JSONArray();
        mIssueCodeSpinner = findViewById(R.id.issue_code_spinner);
        // Division codes go through the same steps, but every entry is kept.
        obj_code = JSONUtil.makeJSONObject(TKPUtil.getIssueCodeInfo("division").toString());
        iter = obj_code.keys();
        arr_str = new ArrayList<>();
        while (iter.hasNext()) {
            JSONArray json_array = JSONUtil.get(obj_code, iter.next());
            mIssueCodeList.put(json_array);
            arr_str.add(JSONUtil.get(json_array, StaticValue.INDEX_CODE_NAME,""));
        }

        arr_adapter =
                new ArrayAdapter<String>(this, R.layout.issue_spinner_item, arr_str);
        mIssueCodeSpinner.setAdapter(arr_adapter);

        mAgreeNeedSpinner = findViewById(R.id.issue_complete_spinner);
        // Position 0 means agreement needed and becomes "Y" in createIssue; position 1 becomes
        // "N". displayData maps the values back the same way.
        String[] items = {"동의필요", "동의미필요"};
        arr_adapter = new ArrayAdapter<String>(this, R.layout.issue_spinner_item, items);
        mAgreeNeedSpinner.setAdapter(arr_adapter);

        mCompleteDtTv = findViewById(R.id.complete_dt_tv);
        mCompleteDtTv.setOnClickListener(clickListener);
        // Defaults to today in yyyy-MM-dd form; showCalendarDialog passes this text on as the
        // dialog's starting value.
        String today = TKPUtil.convertDateToStr(new Date(), "yyyy-MM-dd");
        mCompleteDtTv.setText(today);


        mEditGroupBtn = findViewById(R.id.edit_group_btn);
        mEditGroupBtn.setOnClickListener(clickListener);
        mEditObserverBtn = findViewById(R.id.edit_observer_btn);
        mEditObserverBtn.setOnClickListener(clickListener);

        mGroupScroll = findViewById(R.id.group_scroll);
        mGroupContainer = findViewById(R.id.group_container);

        mSelectMemberBtn = findViewById(R.id.select_member_btn);
        // Uses groupClickListener rather than clickListener, so this button goes through the group
        // selection logic and must carry a tag that parses as an int.
        mSelectMemberBtn.setOnClickListener(groupClickListener);

        mMembersTv = findViewById(R.id.members_tv);
        mMembersTv.setOnClickListener(clickListener);

        mObserversTv = findViewById(R.id.observers_tv);
        mObserversTv.setOnClickListener(clickListener);

        mMessageEt = findViewById(R.id.message_et);
        mMessageEt.setFocusableInTouchMode(false);
        mMessageEt.setOnTouchListener(touchListener);
        // The message only gets the emoji filter, with no length cap.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter() { // 이모티콘 제한
            @Override
            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.getType(source.charAt(i)) == Character.SURROGATE) {
                        Toast.makeText(IssueCreate.this, "이모티콘은 사용하실 수 없습니다.", Toast.LENGTH_SHORT).show();
                        return "";
                    }
                }
                return null;
            }
        };
        mMessageEt.setFilters(filters);

        mCreateBtn = findViewById(R.id.create_btn);
        mCreateBtn.setOnClickListener(clickListener);

        // Starting empty lets the length() and toString() calls in the click handlers run before
        // any server data arrives.
        mMemberList = new JSONArray();
        mMainGroupList = new JSONArray();
        mObserverList = new JSONArray();
        mMainGroupSpinner = findViewById(R.id.main_group_spinner);
        mMainGroupSpinner.setOnItemSelectedListener(mainGroupItemSelectListener);
    }

    /**
     * Sends each click to its action by view id: back, bring an old issue, calendar, group
     * editing, observer picking, submit, or viewing the current members or observers.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int v_id = view.getId();
            switch (v_id) {
                case R.id.navi_left:
                    onBackPressed();
                    break;
                case R.id.navi_right:
                    showBringListDialog();
                    break;
                case R.id.complete_dt_tv:
                    showCalendarDialog();
                    break;
                case R.id.edit_group_btn:
                    Intent intent = new Intent(IssueCreate.this, GroupList.class);
                    // A RESULT_OK return makes onActivityResult reload all groups through
                    // getMainGroup.
                    startActivityForResult(intent, StaticValue.INTENT.REQUEST_CODE_GROUP_LIST);
                    break;
                case R.id.edit_observer_btn:
                    Intent intent_observer_add = new Intent(IssueCreate.this, MemberList.class);
                    // The mode travels as the enum's ordinal int, and the current observers go
                    // along as JSON text so the picker can preselect them.
                    intent_observer_add.putExtra("mode", MemberList.MemberListMode.ObserverListModeAdd.ordinal());
                    intent_observer_add.putExtra("name", "참조자 추가");
                    intent_observer_add.putExtra("select_list", mObserverList.toString());
                    startActivityForResult(intent_observer_add, StaticValue.INTENT.REQUEST_CODE_OBSERVER_LIST);
                    break;
                case R.id.create_btn:
                    createIssue();
                    break;
                case R.id.members_tv:
                    // Opens the read-only member view only when there is a list and a displayed
                    // label; otherwise the click does nothing.
                    if(mMemberList == null || mMemberList.length() == 0 || mMembersTv.getText().toString().isEmpty()){
                        return;
                    }

                    Intent intent_member = new Intent(IssueCreate.this, MemberList.class);
                    intent_member.putExtra("mode", MemberList.MemberListMode.MemberListModeView.ordinal());
                    intent_member.putExtra("name", mGroupName);
                    intent_member.putExtra("select_list", mMemberList.toString());
                    startActivity(intent_member);
                    break;
                case R.id.observers_tv:
                    if(mObserverList == null || mObserverList.length() == 0 || mObserversTv.getText().toString().isEmpty()){
                        return;
                    }

                    Intent intent_observer = new Intent(IssueCreate.this, MemberList.class);
                    intent_observer.putExtra("mode", MemberList.MemberListMode.ObserverListModeView.ordinal());
                    intent_observer.putExtra("name", "참조자");
                    intent_observer.putExtra("select_list", mObserverList.toString());
                    startActivity(intent_observer);
                    break;
            }
        }
    };

    /**
     * Makes the touched field focusable and focused. Returning false lets the EditText still
     * handle the same touch on its own.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            return false;
        }
    };

    /**
     * A global layout listener compares the root view's height with the visible window frame. A
     * gap means the keyboard is open, and the form is moved up by that gap only while the message
     * field has focus. For example, a 1800 px view with a 1100 px visible frame gives 700, so
     * setY(-700). A zero gap puts the form back at 0; a gap with another field focused leaves the
     * position unchanged.
     */
    private void getListenerAboutKeyboard() {
        final View decorView = getWindow().getDecorView();

        // 키보드가 보이면 내용 입력란이 가려지지 않도록 화면을 올림
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect windowVisibleDisplayFrame = new Rect();

            @Override
            public void onGlobalLayout() {
                decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);

                int screenHeight = mIssueCreateView.getHeight();
                int heightDifference = screenHeight
                        - windowVisibleDisplayFrame.height();

                if (heightDifference != 0) {
                    // keyboard is visible
                    if (mMessageEt.isFocused()) {
                        mIssueCreateView.setY(-heightDifference);
                    }
                } else {
                    mIssueCreateView.setY(0);
                    // keyboard is invisible
                }
            }
        });
    }

    /**
     * Shows a progress dialog when DialogUtil gives one, then requests the main groups. On success
     * it fills the spinner and then calls getGroup, so the group buttons load after the main
     * groups and never at the same time. On error the chain stops after a toast, so no group
     * buttons or issue data load.
     */
    private void getMainGroup(){
        final ProgressDialog progressDialog =
                DialogUtil.showProgressDialog(this);

        if (progressDialog != null) {
            progressDialog.show();
        }
        TKPUtil.getIssueMainGroup(IssueCreate.this, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
            @Override
            public void onResult(final String result) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                LogUtil.LogD(IssueCreate.this, result);
                JSONObject jobject = JSONUtil.makeJSONObject(result);
                // Passing true rebuilds mMainGroupList and the spinner, and trims mGroupContainer
                // down to its first child before getGroup appends buttons again.
                IssueCreate.this.displayGroupBtn(jobject, true);

                IssueCreate.this.mGroupScroll.setScrollX(0);
                getGroup();
            }

            @Override
            public void onError(int resultCode, final String errorStr) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                LogUtil.LogE(IssueCreate.this, errorStr);
                Toast.makeText(getApplicationContext(), errorStr, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Requests the other groups, appends one button per group, then checks for edit mode. This
     * runs only after getMainGroup has filled mMainGroupList, which displayData needs to match a
     * main group.
     */
    private void getGroup(){
        final ProgressDialog progressDialog =
                DialogUtil.showProgressDialog(this);

        if (progressDialog != null) {
            progressDialog.show();
        }
        TKPUtil.getIssueGroup(IssueCreate.this, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
            @Override
            public void onResult(final String result) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                LogUtil.LogD(IssueCreate.this, result);
                JSONObject jobject = JSONUtil.makeJSONObject(result);
                IssueCreate.this.displayGroupBtn(jobject, false);

                IssueCreate.this.mGroupScroll.setScrollX(0);
                if (getIntent() != null) {
                    // An id of 0 or more means editing. The new button text is what createIssue
                    // later checks to send an update instead of a create.
                    int issueId = getIntent().getIntExtra("issue_id", -1);
                    if (issueId > -1) {
                        mNavTitle.setText("이슈 수정");
                        mCreateBtn.setText("수정하기");
                        IssueCreate.this.getIssueData(issueId);
                    }
                }
            }

            @Override
            public void onError(int resultCode, final String errorStr) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                LogUtil.LogE(IssueCreate.this, errorStr);
                Toast.makeText(getApplicationContext(), errorStr, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * When a title, a message or a member selection is present, back asks for confirmation first,
     * and confirming finishes the activity. An empty form closes directly.
     */
    @Override
    public void onBackPressed() {
        if(!mTitleEt.getText().toString().isEmpty() || !mMessageEt.getText().toString().isEmpty() ||
                (mMemberUserkey != null && !mMemberUserkey.isEmpty())){
            DialogUtil.showBackAlertDialog(IssueCreate.this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Lists issues to copy from. A clicked row's tag is parsed as the issue id and loaded into the
     * form; the button text is not changed, so submitting keeps the current mode. The dialog
     * closes either way.
     */
    private void showBringListDialog(){
        mBringListDialog = new BringListDialog(this, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                if (v.getTag() != null) {
                    int issue_id = Integer.parseInt(v.getTag().toString());
                    getIssueData(issue_id);
                }
                mBringListDialog.dismiss();
            }
        });

        mBringListDialog.setCancelable(true);
        mBringListDialog.getWindow().setGravity(Gravity.CENTER);
        mBringListDialog.show();
    }

    /**
     * Opens the calendar on the current date text. OK writes the chosen date from the button's tag
     * back to mCompleteDtTv; a null tag leaves the dialog open. Cancel only dismisses.
     */
    private void showCalendarDialog(){
        mCalendar = new CalendarDialog(this, mCompleteDtTv.getText().toString(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int v_id = view.getId();
                switch (v_id) {
                    case R.id.ok_btn:
                        if (view.getTag() == null) return;
                        String date_str = view.getTag().toString();
                        mCompleteDtTv.setText(date_str);
                        mCalendar.dismiss();
                        break;
                    case R.id.cancle_btn:
                        mCalendar.dismiss();
                        break;
                }
            }
        });

        mCalendar.setCancelable(true);
        mCalendar.getWindow().setGravity(Gravity.CENTER);
        mCalendar.show();
    }

    /**
     * Handles group buttons and the member-select button. It clears every button's highlight, puts
     * the main-group spinner back on its placeholder, highlights the clicked button and records
     * its name. Tag 0 opens the member picker; any other tag selects that whole group.
     */
    private View.OnClickListener groupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!(v instanceof TextView)) return;

            for(int i = 0; i < mGroupContainer.getChildCount(); i++) {
                View child = mGroupContainer.getChildAt(i);
                if (child instanceof TextView) {
                    child.setSelected(false);
                    ((TextView) child).setTextColor(IssueCreate.this.getResources().getColor(R.color.issue_text_color));
                }
            }

            mMainGroupSpinner.setSelection(0);
            v.setSelected(true);
            ((TextView) v).setTextColor(Color.WHITE);
            mGroupName = ((TextView) v).getText().toString();
            // displayGroupBtn stores Integer ids as tags, so toString() gives a parsable number
            // here.
            int groupId = Integer.parseInt(v.getTag().toString());
            // 태그가 0이면 멤버를 직접 선택
            if(groupId == 0)
            {
                Intent intent = new Intent(IssueCreate.this, MemberList.class);
                intent.putExtra("mode", MemberList.MemberListMode.MemberListModeAdd.ordinal());
                // If a whole group was chosen before, the selection is cleared and the picker
                // starts empty; otherwise the hand-picked list is sent so it reappears
                // preselected.
                if(mMemberUserkey != null && mMemberUserkey.startsWith("G")) {
                    mMemberUserkey = "";
                    mMembersTv.setText("");
                    mMemberList = new JSONArray();
                }
                else{
                    Log.d("IssueCreate", "put select_list:" + mMemberList.toString());
                    intent.putExtra("select_list", mMemberList.toString());
                }
                startActivityForResult(intent, StaticValue.INTENT.REQUEST_CODE_MEMBER_LIST);

            }
            else {
                // The group key is set at once, but the member list and label only change when the
                // reply arrives.
                mMemberUserkey = "G" + groupId;
                TKPUtil.getIssueGroupMember(IssueCreate.this, groupId, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
                    @Override
                    public void onResult(final String result) {
                        LogUtil.LogD(IssueCreate.this, result);
                        LogUtil.LogD(IssueCreate.this, "memberUserkey: " + mMemberUserkey);
                        JSONObject json_result = JSONUtil.makeJSONObject(result);
                        JSONArray json_array = JSONUtil.get(json_result, "list");
                        mMemberList = json_array;
                        String str_member = "";
                        // Joins the names with a leading ", " that is then cut off. For names A
                        // and B this builds ", A, B" and ends as "A, B"; an empty list stays ""
                        // and the label reads "name : ".
                        for (int a = 0; a < json_array.length(); a++) {
                            JSONObject job = JSONUtil.get(json_array, a);
                            str_member = str_member + ", " + JSONUtil.get(job, "name", "");
                        }

                        LogUtil.LogD(IssueCreate.this, "str_member: " + str_member);
                        if (str_member.length() > 2) {
                            str_member = str_member.substring(2);
                        }
                        mMembersTv.setText(mGroupName + " : " + str_member);
                    }

                    @Override
                    public void onError(int resultCode, final String errorStr) {
                        Toast.makeText(getApplicationContext(), errorStr, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    /**
     * Position 0 is the "대표그룹" placeholder. Choosing it clears the selection only if the current
     * key is one of the main groups. Any other position clears the button highlights and selects
     * the main group at pos - 1, fetching its members the same way groupClickListener does.
     */
    private AdapterView.OnItemSelectedListener mainGroupItemSelectListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if(pos == 0)
            {
                for(int i = 0; i < mMainGroupList.length(); i++)
                {
                    try{
                        // Builds the same "G" plus id form as mMemberUserkey, with -1 as the
                        // fallback id, so only a selected main group matches.
                        String g_id ="G" + JSONUtil.get(mMainGroupList.getJSONObject(i), "id", -1);
                        if(g_id.equals(mMemberUserkey)){
                            mMemberUserkey = "";
                            mGroupName = "";
                            mMembersTv.setText("");
                        }
                    }
                    catch(JSONException ex){
                        ex.printStackTrace();
                    }
                }
            }
            else {

                for(int i = 0; i < mGroupContainer.getChildCount(); i++) {
                    View child = mGroupContainer.getChildAt(i);
                    if (child instanceof TextView) {
                        child.setSelected(false);
                        ((TextView) child).setTextColor(IssueCreate.this.getResources().getColor(R.color.issue_text_color));
                    }
                }

                try {
                    // pos - 1 skips the placeholder; for example, spinner position 3 reads
                    // mMainGroupList index 2.
                    int groupId = JSONUtil.get(mMainGroupList.getJSONObject(pos - 1), "id", -1);
                    mMemberUserkey = "G" + groupId;
                    // The item view comes from the issue_spinner_item layout and shows the group's
                    // name.
                    mGroupName = ((TextView) view).getText().toString();


                    TKPUtil.getIssueGroupMember(IssueCreate.this, groupId, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
                        @Override
                        public void onResult(final String result) {
                            LogUtil.LogD(IssueCreate.this, result);
                            LogUtil.LogD(IssueCreate.this, "memberUserkey: " + mMemberUserkey);
                            JSONObject json_result = JSONUtil.makeJSONObject(result);
                            JSONArray json_array = JSONUtil.get(json_result, "list");
                            mMemberList = json_array;
                            String str_member = "";
                            for (int a = 0; a < json_array.length(); a++) {
                                JSONObject job = JSONUtil.get(json_array, a);
                                str_member = str_member + ", " + JSONUtil.get(job, "name", "");
                            }

                            LogUtil.LogD(IssueCreate.this, "str_member: " + str_member);
                            if (str_member.length() > 2) {
                                str_member = str_member.substring(2);
                            }
                            mMembersTv.setText(mGroupName + " : " + str_member);
                        }

                        @Override
                        public void onError(int resultCode, final String errorStr) {
                            Toast.makeText(getApplicationContext(), errorStr, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                catch(JSONException ex){
                    ex.printStackTrace();
                }
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    //===============================================================================================
    // 그룹 버튼 또는 대표그룹 스피너 표시
    //===============================================================================================
    private void displayGroupBtn(JSONObject jobject, Boolean is_main){
        // Called with is_main true for main groups, which rebuild the spinner, and false for other
        // groups, which become buttons. Both end by clearing the member selection, so reloading
        // groups always drops the chosen members.
        if(jobject == null) return;

        if(is_main) {
            int count = mGroupContainer.getChildCount();
            if (count > 1) {
                // Keeps only the first child, which the rest of the class treats as the default
                // button, and removes earlier group buttons before getGroup adds them again.
                mGroupContainer.removeViews(1, count - 1);
            }
            // The main groups are filled again below, in the spinner's order.
            mMainGroupList = new JSONArray();
        }
        JSONArray json_array = JSONUtil.get(jobject, "list");
        ArrayList<String> arr_name = new ArrayList<String>();
        // The placeholder takes spinner position 0, so each main group sits one position after its
        // index in mMainGroupList.
        arr_name.add("대표그룹");
        for(int i = 0; i < json_array.length(); i++) {
            JSONObject job = JSONUtil.get(json_array, i);
            int group_id = JSONUtil.get(job, "id", -1);
            String group_name = JSONUtil.get(job, "name", "");
            if(is_main) {
                mMainGroupList.put(job);
                arr_name.add(group_name);
            }
            else{
                TextView view = (TextView) LayoutInflater.from(this).inflate(is_main?R.layout.group_main_btn:R.layout.group_btn,null);
                view.setText(group_name);

                // The tag is an Integer id, read back by groupClickListener and compared as text
                // in displayData.
                view.setTag(group_id);
                view.setOnClickListener(groupClickListener);
                ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams params;
                // Uses the system display density for a 10 dp left margin; with density 2.75 that
                // is (int)27.5 = 27 px.
                float density = Resources.getSystem().getDisplayMetrics().density;
                layoutParams.setMargins((int)(density*10f),0,0,0);
                params = new LinearLayout.LayoutParams(layoutParams);

                view.setLayoutParams(params);

                mGroupContainer.addView(view);
            }
        }

        if(is_main) {
            ArrayAdapter<String> arr_adapter =
                    new ArrayAdapter<String>(this, R.layout.issue_spinner_item, arr_name);
            mMainGroupSpinner.setAdapter(arr_adapter);
        }

        mMembersTv.setText("");
        mMemberUserkey = "";
        mMemberList = new JSONArray();
    }

    /**
     * Loads one issue by id and hands it to displayData before closing the progress dialog. On
     * error it only closes the dialog and shows a toast.
     */
    private void getIssueData(int issue_id) {
        final ProgressDialog progressDialog =
                DialogUtil.showProgressDialog(this);

        if (progressDialog != null) {
            progressDialog.show();
        }
        TKPUtil.getIssueData(this, issue_id, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
            @Override
            public void onResult(final String result) {
                JSONObject jobject = JSONUtil.makeJSONObject(result);
                IssueCreate.this.displayData(jobject);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError(int resultCode, final String errorStr) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(), errorStr, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Copies an issue's fields into the form and rebuilds the member selection from its "members"
     * array. The group highlight goes to a matching button, or to the main-group spinner, or stays
     * on the first child when no group id is found.
     */
    private void displayData(JSONObject jobject){

        if(jobject == null) return;

        String title = JSONUtil.get(jobject, "title", "");
        mTitleEt.setText(title);

        String importance_code = JSONUtil.get(jobject, "importance_code", "");
        // Finds the index whose code id equals the issue's code. Because the list and adapter
        // share an order, that index is also the spinner position; with no match the selection
        // stays as it was.
        for(int i = 0; i < mImportanceList.length(); i++){
            JSONArray array = (JSONArray) JSONUtil.get(mImportanceList, i, new Object());
            if(JSONUtil.get(array, StaticValue.INDEX_CODE_ID, "").equals(importance_code)) mImportanceSpinner.setSelection(i);
        }
        String issue_code= JSONUtil.get(jobject, "issue_code", "");
        for(int i = 0; i < mIssueCodeList.length(); i++){
            JSONArray array = (JSONArray) JSONUtil.get(mIssueCodeList, i, new Object());
            if(JSONUtil.get(array, StaticValue.INDEX_CODE_ID, "").equals(issue_code)) mIssueCodeSpinner.setSelection(i);
        }
        String agreeneed= JSONUtil.get(jobject, "agreeneed", "");
        if(agreeneed.equals("Y")) mAgreeNeedSpinner.setSelection(0);
        else mAgreeNeedSpinner.setSelection(1);

        String date_str = JSONUtil.get(jobject, "complete_dt", "");
        mCompleteDtTv.setText(date_str);

        String message = JSONUtil.get(jobject, "message", "");
        mMessageEt.setText(message);

        JSONArray joArray = JSONUtil.get(jobject, "members");
        String member_users = "";
        for(int j = 0; j < joArray.length(); j++) {
            // Rebuilds the member key in the same "key;" form used elsewhere, so a group issue
            // gives a string like "G12;".
            member_users += JSONUtil.get(joArray, j, "userkey", "") + ";";
        }

        mMemberUserkey = member_users;

        Log.d("#####", jobject.toString());

        mObserverUserKey = JSONUtil.get(jobject, "observer", "");

        // The first child is the fallback highlight when no group button or main group matches.
        TextView selectedBtn = (TextView) mGroupContainer.getChildAt(0);
        selectedBtn.setSelected(true);
        selectedBtn.setTextColor(getResources().getColor(R.color.issue_text_color));

        String group_id = "0";
        // For "G12;", substring(1, 3) gives "12", which is compared below with button tags and
        // main-group ids.
        if (member_users.startsWith("G")) {
            // "G<id>;" without its "G" and the trailing ";".
            group_id = member_users.substring(1, member_users.length() - 1);
        }

        // 그룹 버튼 색상 변경
        for(int i = 0; i < mGroupContainer.getChildCount(); i++) {
            // Each button is reset, and the one whose tag equals group_id is remembered for
            // highlighting.
            View child = mGroupContainer.getChildAt(i);
            Log.d("IssueCreate", child.toString());
            if (child instanceof TextView) {
                TextView textView = (TextView)child;
                textView.setSelected(false);
                textView.setTextColor(getResources().getColor(R.color.issue_text_color));
                if (group_id.equals(child.getTag().toString())) {
                    selectedBtn = textView;
                }
            }
        }

        // A main-group match wins: the spinner moves to i + 1 because of the placeholder, and no
        // button is highlighted.
        for(int i = 0; i < mMainGroupList.length(); i++)
        {
            try{
                if(group_id.equals(String.valueOf(JSONUtil.get(mMainGroupList.getJSONObject(i), "id", -1)))){
                    mMainGroupSpinner.setSelection(i+1);
                    selectedBtn = null;
                }
            }
            catch(JSONException ex){
                ex.printStackTrace();
            }
        }
        // The highlighted button is scrolled into view, and its name becomes the label prefix.
        if(selectedBtn != null) {
            selectedBtn.setSelected(true);
            selectedBtn.setTextColor(getResources().getColor(android.R.color.white));
            mGroupScroll.setScrollX(selectedBtn.getLeft());
            mGroupName = selectedBtn.getText().toString();

            mMainGroupSpinner.setSelection(0);
        }

        // Member names are joined the same way as in groupClickListener; observers default to an
        // empty array when the issue has none.
        mMemberList = JSONUtil.get(jobject, "members");
        String str_member = "";
        for(int i = 0; i < mMemberList.length(); i++){
            JSONObject job = JSONUtil.get(mMemberList, i);
            str_member = str_member + ", " + JSONUtil.get(job, "name", "");
        }

        LogUtil.LogD(this, "str_member: " + str_member);
        if(str_member.length() > 2) {
            str_member = str_member.substring(2);
        }
        mMembersTv.setText(mGroupName + " : " + str_member);

        mObserverList = JSONUtil.get(jobject, "observers");
        if(mObserverList == null) mObserverList = new JSONArray();

        String str_observer = "";
        for(int i = 0; i < mObserverList.length(); i++){
            JSONObject job = JSONUtil.get(mObserverList, i);
            str_observer = str_observer + ", " + JSONUtil.get(job, "name", "");
        }
        if(str_observer.length() > 2) {
            str_observer = str_observer.substring(2);
        }
        mObserversTv.setText(str_observer);
    }

    /**
     * Reads the form, then checks in order: title, message, importance, division, members, not
     * only yourself, completion date. The first failure shows an alert and returns without sending
     * anything.
     */
    private void createIssue(){
        String tempTitle = mTitleEt.getText().toString().trim();
        String tempMsg = mMessageEt.getText().toString().trim();
        int tempImportance = mImportanceSpinner.getSelectedItemPosition();
        int tempIssueCode = mIssueCodeSpinner.getSelectedItemPosition();
        String tempCompleteDt = mCompleteDtTv.getText().toString();
        int agreeneed = mAgreeNeedSpinner.getSelectedItemPosition();

        if(tempTitle == null || tempTitle.isEmpty()) {
            DialogUtil.showDefaultAlertDialog(this, "제목을 입력해 주세요.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A synthetic ACTION_UP at (0,0) goes through touchListener, which makes the
                    // empty field focusable and focuses it once the alert is closed.
                    MotionEvent motionEvent = MotionEvent.obtain(
                            SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 100,
                            MotionEvent.ACTION_UP,
                            0, 0, 0);
                    mTitleEt.dispatchTouchEvent(motionEvent);
                }
            });
            return;
        }

        if(tempMsg == null || tempMsg.isEmpty()) {
            DialogUtil.showDefaultAlertDialog(this, "내용을 입력해 주세요.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MotionEvent motionEvent = MotionEvent.obtain(
                            SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 100,
                            MotionEvent.ACTION_UP,
                            0, 0, 0);
                    mMessageEt.dispatchTouchEvent(motionEvent);
                }
            });
            return;
        }

        // Positions outside the code lists are rejected; getSelectedItemPosition returns -1 when
        // nothing is selected.
        if(tempImportance < 0 || tempImportance > mImportanceList.length()) {
            DialogUtil.showDefaultAlertDialog(this, "구분을 선택해 주세요.", null);
            return;
        }
        if(tempIssueCode < 0 || tempIssueCode > mIssueCodeList.length()) {
            DialogUtil.showDefaultAlertDialog(this, "구분을 선택해 주세요.", null);
            return;
        }

        if(mMemberUserkey == null || mMemberUserkey.isEmpty()){
            DialogUtil.showDefaultAlertDialog(this, "참여자를 선택해 주세요.", null);
            return;
        }
        // A selection made of only the current user's own key, as in "me;", counts as having no
        // other member.
        if(mMemberUserkey.equals(TKPUtil.getUserkey(this) + ";")){
            DialogUtil.showDefaultAlertDialog(this, "자신 외의 다른 참여자를 선택해 주세요.", null);
            return;
        }

        if(tempCompleteDt== null || tempCompleteDt.isEmpty())
        {
            DialogUtil.showDefaultAlertDialog(this, "완료기일을 선택해 주세요.", null);
            return;
        }

        try {
            JSONObject jobject = new JSONObject();
            JSONUtil.put(jobject, "title", tempTitle);
            JSONUtil.put(jobject, "message", tempMsg);
            // getJSONArray and getString throw JSONException for a bad position or slot; the catch
            // below only logs it, so nothing is sent.
            JSONUtil.put(jobject, "importance_code", mImportanceList.getJSONArray(tempImportance).getString(StaticValue.INDEX_CODE_ID));
            JSONUtil.put(jobject, "issue_code", mIssueCodeList.getJSONArray(tempIssueCode).getString(StaticValue.INDEX_CODE_ID));
            JSONUtil.put(jobject, "agreeneed", (agreeneed == 0?"Y":"N"));
            JSONUtil.put(jobject, "member", mMemberUserkey);
            JSONUtil.put(jobject, "observer", mObserverUserKey);
            JSONUtil.put(jobject, "complete_dt", tempCompleteDt);
            JSONUtil.put(jobject, "userkey", TKPUtil.getUserkey(this));
            // The mode follows the button text: "생성하기" creates, "수정하기" updates, and any other text
            // sends nothing.
            if (mCreateBtn.getText().equals("생성하기")) {
                TKPUtil.createIssue(this, jobject, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
                    @Override
                    public void onResult(final String result) {
                        Log.d("IssueCreate", result);
                        Toast.makeText(IssueCreate.this, "이슈가 생성되었습니다.", Toast.LENGTH_SHORT).show();
                        // RESULT_OK tells the calling activity that an issue was saved before this
                        // screen closes.
                        IssueCreate.this.setResult(RESULT_OK);
                        IssueCreate.this.finish();
                    }

                    @Override
                    public void onError(int resultCode, final String errorStr) {
                        Toast.makeText(IssueCreate.this, errorStr, Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (mCreateBtn.getText().equals("수정하기")) {
                // The update adds the same "issue_id" extra that switched the screen into edit
                // mode.
                JSONUtil.put(jobject, "issue_id", getIntent().getIntExtra("issue_id", -1));
                TKPUtil.updateIssue(this, jobject, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
                    @Override
                    public void onResult(final String result) {
                        Log.d("IssueCreate", result);
                        Toast.makeText(IssueCreate.this, "이슈가 생성되었습니다.", Toast.LENGTH_SHORT).show();
                        IssueCreate.this.setResult(RESULT_OK);
                        IssueCreate.this.finish();
                    }

                    @Override
                    public void onError(int resultCode, final String errorStr) {
                        Toast.makeText(IssueCreate.this, errorStr, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        catch (Exception ex){
            LogUtil.LogE(this, ex.getLocalizedMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A changed group list reloads everything through getMainGroup, which also clears the
        // current member selection.
        if(requestCode == StaticValue.INTENT.REQUEST_CODE_GROUP_LIST && resultCode == RESULT_OK ) {
            getMainGroup();
        }
        else if(requestCode == StaticValue.INTENT.REQUEST_CODE_MEMBER_LIST && resultCode == RESULT_OK ) {
            // The picker's JSON list replaces the members, and the key is rebuilt as "key;"
            // pieces. For users a and b, with mGroupName "직접", the key becomes "a;b;" and the
            // label "직접 : A, B".
            mMemberUserkey = "";
            mMemberList = JSONUtil.makeJSONArray(data.getStringExtra("select_list"));
            String str_member = "";
            for(int i =0; i < mMemberList.length(); i++){
                JSONObject job = JSONUtil.get(mMemberList, i);
                str_member = str_member + ", " + JSONUtil.get(job, "name", "");

                String userkey = JSONUtil.get(job, "userkey", "");
                mMemberUserkey = mMemberUserkey + userkey + ";";
            }

            LogUtil.LogD(this, "str_member: " + str_member);
            if(str_member.length() > 2) {
                str_member = str_member.substring(2);
            }
            mMembersTv.setText(mGroupName + " : " + str_member);
        }
        else if(requestCode == StaticValue.INTENT.REQUEST_CODE_OBSERVER_LIST && resultCode == RESULT_OK ) {
            // Observers are rebuilt the same way, but their label has no group prefix.
            mObserverUserKey = "";
            mObserverList = JSONUtil.makeJSONArray(data.getStringExtra("select_list"));
            String str_member = "";
            for(int i =0; i < mObserverList.length(); i++){
                JSONObject job = JSONUtil.get(mObserverList, i);
                str_member = str_member + ", " + JSONUtil.get(job, "name", "");

                String userkey = JSONUtil.get(job, "userkey", "");
                mObserverUserKey = mObserverUserKey + userkey + ";";
            }

            if(str_member.length() > 2) {
                str_member = str_member.substring(2);
            }
            mObserversTv.setText(str_member);
        }
    }


}
