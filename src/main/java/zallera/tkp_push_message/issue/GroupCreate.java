/*
 * Creates a new issue group or edits an existing one. The screen collects a name of at most five
 * characters and a list of members, then sends both to the server through TKPUtil. The launching
 * intent chooses the mode and fills the fields. mSelectList is the shared state: it is seeded from
 * the intent, replaced by whatever the member picker returns, and read by both the adapter and the
 * save step. Saving joins the members' userkeys into one string and calls updateIssueGroup in edit
 * mode or addIssueGroup otherwise; on success the screen returns RESULT_OK and closes.
 */
package zallera.tkp_push_message.issue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import zallera.tkp_push_message.R;
import zallera.tkp_push_message.Static.StaticValue;
import zallera.tkp_push_message.http.HttpPostCommAsyncTask;
import zallera.tkp_push_message.util.DialogUtil;
import zallera.tkp_push_message.util.JSONUtil;
import zallera.tkp_push_message.util.LogUtil;
import zallera.tkp_push_message.util.TKPUtil;

public class GroupCreate extends Activity {

    /**
     * Set from the "is_edit_mode" extra. It picks the title text and decides whether saving
     * updates an existing group or adds a new one.
     */
    private boolean mIsEditMode = false;

    /**
     * Order number sent along with a new group. GroupList passes one more than its last group's
     * order_no. Only the create path reads it.
     */
    private int order = 1;

    /**
     * Id of the group being edited. It is sent as "id" to updateIssueGroup and is read only in
     * edit mode.
     */
    private int group_id = 10;
    private TextView mNavLeft;
    private TextView mNavRight;
    private EditText mNameEt;
    private RelativeLayout mSelectMember;
    private ListView mListView;

    private String name;
    /**
     * Selected members as JSON objects. The save step reads "userkey" from them and the adapter
     * reads "name" and "part". The same array is passed to the member picker as its starting
     * selection.
     */
    private JSONArray mSelectList = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_create);
        if(getIntent()!=null){
            // Extras that are absent fall back to the defaults given here: create mode, order 1,
            // group 10, and a null name.
            mIsEditMode = getIntent().getBooleanExtra("is_edit_mode", false);
            order = getIntent().getIntExtra("order",1);
            LogUtil.LogD(this, "order:" +order);

            group_id = getIntent().getIntExtra("group_id", 10);
            name = getIntent().getStringExtra("name");
            // If makeJSONArray gives null, an empty array is used instead, so the adapter, the
            // back check and the save check always get an array to call length() on.
            mSelectList = JSONUtil.makeJSONArray(getIntent().getStringExtra("select_list"));
            if(mSelectList == null){
                mSelectList = new JSONArray();
            }
        }
        // Must run after the extras are read, because it writes name into the field and hands
        // mSelectList to the adapter.
        initialise();
    }

    private void initialise() {
        TextView title = findViewById(R.id.navi_title);
        if (mIsEditMode) {
            title.setText("그룹 수정");
        } else {
            title.setText("그룹 생성");
        }

        mNavLeft = findViewById(R.id.navi_left);
        mNavLeft.setOnClickListener(clickListener);
        mNavRight = findViewById(R.id.navi_right);
        mNavRight.setOnClickListener(clickListener);

        mNameEt = findViewById(R.id.name_et);
        mNameEt.setText(name);

        // 5 글자 제한, 이모티콘 입력 방지
        mNameEt.setFilters(new InputFilter[]{new InputFilter() {
            // Rejects the whole inserted text when any of its chars is a UTF-16 surrogate, which
            // is how characters outside the Basic Multilingual Plane, emoji among them, arrive.
            // Returning "" drops the insertion and returning null keeps it unchanged. For example,
            // with "ab" in the field, an emoji's two surrogate chars hit the check, a toast
            // appears and the field stays "ab".
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    int type = Character.getType(source.charAt(i));
                    if (type == Character.SURROGATE) {
                        Toast.makeText(GroupCreate.this,"이모티콘은 사용하실 수 없습니다.", Toast.LENGTH_SHORT).show();
                        return "";
                    }
                }
                return null;
            }
        }, new InputFilter.LengthFilter(5)});

        mSelectMember = findViewById(R.id.select_member);
        mSelectMember.setOnClickListener(clickListener);

        mListView = findViewById(R.id.list_view);
        // The adapter holds this exact array, so a new adapter has to be built whenever
        // mSelectList is replaced.
        GroupCreateAdapter adapter = new GroupCreateAdapter(this, mSelectList);
        mListView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // 작성중인 데이터가 있는 경우
        if (mSelectList != null && (mSelectList.length() != 0 || !mNameEt.getText().toString().isEmpty())) {
            // Only the dialog's listener closes the screen. In edit mode the fields start out
            // filled, so the dialog shows even before anything is changed.
            DialogUtil.showBackAlertDialog(this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == StaticValue.INTENT.REQUEST_CODE_MEMBER_LIST) {
            if (resultCode == RESULT_OK) {
                // Replaces the whole selection with the picker's result, so members removed there
                // disappear here as well.
                mSelectList = JSONUtil.makeJSONArray(data.getStringExtra("select_list"));

                // A fresh adapter is needed because the old one still points at the previous
                // array.
                GroupCreateAdapter adapter = new GroupCreateAdapter(this, mSelectList);
                mListView.setAdapter(adapter);
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.navi_left:
                    onBackPressed();
                    break;
                case R.id.navi_right:
                    // The name is checked after trimming, so a name of only spaces counts as empty
                    // and keeps the screen open.
                    if (mNameEt.getText().toString().trim().isEmpty()) {
                        Toast.makeText(GroupCreate.this, "그룹 이름을 입력해 주세요", Toast.LENGTH_SHORT).show();
                        mNameEt.requestFocus();
                    } else if (mSelectList == null || mSelectList.length() == 0) {
                        Toast.makeText(GroupCreate.this, "참여자를 선택해 주세요", Toast.LENGTH_SHORT).show();
                    } else {
                        // The trimmed name is what gets saved and, in edit mode, returned to the
                        // caller.
                        String groupName = mNameEt.getText().toString().trim();
                        // Builds a string like "k1;k2;" with a trailing separator. Entries with a
                        // missing or empty "userkey" are skipped, so three members where the
                        // second lacks a key give "k1;k3;".
                        String selectedUserkey = "";
                        for (int i=0; i<mSelectList.length(); i++) {
                            String userKey = JSONUtil.get(JSONUtil.get(mSelectList, i), "userkey", "");
                            if (!"".equals(userKey)) {
                                selectedUserkey += userKey + ";";
                            }
                        }


                        // Edit mode sends one JSON object that includes the group id. Create mode
                        // passes the fields separately, together with the order number.
                        if (mIsEditMode) {
                            JSONObject obj = new JSONObject();
                            JSONUtil.put(obj, "id", group_id);
                            JSONUtil.put(obj, "name", groupName);
                            JSONUtil.put(obj, "selectedUserkey", selectedUserkey);
                            // insert_id carries the current user's key as returned by
                            // TKPUtil.getUserkey.
                            JSONUtil.put(obj, "insert_id", TKPUtil.getUserkey(GroupCreate.this));
                            TKPUtil.updateIssueGroup(GroupCreate.this, obj, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
                                @Override
                                public void onError(int errorCode, String message) {
                                    // On failure only the server's message is shown and the screen
                                    // stays open, so the user can try again.
                                    Toast.makeText(GroupCreate.this, message, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onResult(String result) {
                                    Toast.makeText(GroupCreate.this, "그룹이 수정되었습니다", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent();
                                    // Returns the new name, trimmed as it was saved, so the caller
                                    // can update its title without fetching it again.
                                    intent.putExtra("name", groupName);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                        } else {
                            TKPUtil.addIssueGroup(GroupCreate.this, groupName, selectedUserkey, order, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
                                @Override
                                public void onError(int errorCode, String message) {
                                    Toast.makeText(GroupCreate.this, message, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onResult(String result) {
                                    Toast.makeText(GroupCreate.this, "그룹이 생성되었습니다", Toast.LENGTH_SHORT).show();
                                    // No extras come back after creating. GroupList reloads its
                                    // whole list when it sees RESULT_OK.
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                        }
                    }
                    break;
                case R.id.select_member:
                    // Opens MemberList in add mode and passes the current selection as a JSON
                    // string. The chosen members come back in onActivityResult under the same
                    // "select_list" key.
                    Intent intent = new Intent(GroupCreate.this, MemberList.class);
                    intent.putExtra("mode", MemberList.MemberListMode.MemberListModeAdd.ordinal());
                    intent.putExtra("select_list", mSelectList.toString());
                    startActivityForResult(intent, StaticValue.INTENT.REQUEST_CODE_MEMBER_LIST);
                    break;
            }

        }
    };

    /**
     * Shows each selected member as a display-only row: the name and, when present, the part in
     * brackets. getItem and getItemId return fixed values, so nothing reads items through the
     * adapter.
     */
    public class GroupCreateAdapter extends BaseAdapter {
        private Context context;
        private JSONArray list;

        public GroupCreateAdapter(Context context, JSONArray list) {
            super();
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the row view when one is given. Each field below is set or hidden on every
            // call, so a recycled row does not show its previous member.
            if (view == null) {
                view = View.inflate(context, R.layout.member_list_item, null);
            }

            try {
                CheckBox checkBox = view.findViewById(R.id.checkbox);
                // Hides the checkbox from the shared row layout, since this list has nothing to
                // select.
                checkBox.setVisibility(View.INVISIBLE);

                JSONObject obj = list.getJSONObject(i);
                // getString throws when "name" or "part" is missing. The catch below logs the
                // error and returns the row with whatever it already showed.
                String name = obj.getString("name");
                TextView nameTextView = view.findViewById(R.id.name);
                nameTextView.setText(name);

                String part = obj.getString("part");
                TextView partTextView = view.findViewById(R.id.part);
                if (part != null && !part.isEmpty()) {
                    partTextView.setVisibility(View.VISIBLE);
                    // For example, a part of "Sales" is shown as "[Sales]". An empty part hides
                    // the view instead, with GONE so it takes no space.
                    part = "[" + part + "]";
                    partTextView.setText(part);
                } else {
                    partTextView.setText("");
                    partTextView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

}
