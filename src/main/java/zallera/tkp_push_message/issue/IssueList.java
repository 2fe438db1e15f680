/*
 * Shows one category's issues from the server as rows and routes taps to the detail, create and
 * back actions. Saved preferences are read before the views are built, because the title and both
 * chooser positions depend on them. Every change that can alter the rows comes back through
 * getIssueList: a chooser change, a create, a delete or badge change, or an edit whose issue
 * cannot be merged. The adapter's JSONArray is the only copy of the rows, and replaceIssue edits
 * it in place. When a push opens the screen, the list request and the detail screen start
 * together, so the list loads underneath the detail.
 */
package zallera.tkp_push_message.issue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

import zallera.tkp_push_message.R;
import zallera.tkp_push_message.Static.StaticValue;
import zallera.tkp_push_message.http.HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener;
import zallera.tkp_push_message.util.DialogUtil;
import zallera.tkp_push_message.util.JSONUtil;
import zallera.tkp_push_message.util.SharedPreferenceUtil;
import zallera.tkp_push_message.util.TKPUtil;

/**
 * Lists the issues of the category saved in the "issue_code" preference ("" = every category).
 * The state and order choosers keep their positions in preferences, so the screen reopens with
 * the last choice. A push opens this screen with "issue_id" (and "type"), and the issue is then
 * shown at once on top of the list.
 */
public class IssueList extends Activity {

    /**
     * View references are filled by initialise and stay fixed for the activity's life.
     */
    private TextView mNavLeft;
    private TextView mNavTitle;
    private TextView mNavRight;
    private Spinner mOptionSpinner;
    private Spinner mOrderSpinner;
    private ListView mListView;
    private TextView mEmptyTv;
    private IssueListAdapter mAdapter;

    /**
     * These three mirror the saved preferences. mOption and mOrder index the spinners' name arrays
     * and the ISSUE_OPTION_STATE and ISSUE_ORDER_BY arrays, so they must stay inside those arrays'
     * bounds.
     */
    private String mIssueCode = "";
    private int mOption = 0;
    private int mOrder = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.issue_list);

        // These are read before initialise, which uses mIssueCode for the title and the two
        // indices for the spinners' starting positions.
        mIssueCode = SharedPreferenceUtil.getString(this, StaticValue.SHARED_PREFERENCES.KEY_ISSUE_CODE, "");
        mOption = SharedPreferenceUtil.getInt(this, StaticValue.SHARED_PREFERENCES.KEY_ISSUE_OPTION, 0);
        mOrder = SharedPreferenceUtil.getInt(this, StaticValue.SHARED_PREFERENCES.KEY_ISSUE_ORDER, 0);

        // initialise must come first, because the request's callback writes into mAdapter, and
        // setList also touches mEmptyTv.
        initialise();
        getIssueList();

        // opened from a push: show that issue straight away, entering its talk
        int issue_id = getIntent() != null ? getIntent().getIntExtra("issue_id", -1) : -1;
        // A missing extra gives -1, and zero or a negative id is ignored too, so only a positive
        // id opens the detail.
        if (issue_id > 0) {
            Intent intent = new Intent(this, IssueData.class);
            intent.putExtra("issue_id", issue_id);
            intent.putExtra("talk", true);
            // "type" is passed on as given, which may be null when the push did not carry it.
            intent.putExtra("type", getIntent().getStringExtra("type"));
            startActivityForResult(intent, StaticValue.INTENT.REQUEST_CODE_ISSUE_DATA);
        }
    }

    /**
     * Builds the navigation bar, the two choosers and the list, and wires them to the shared
     * listeners declared below. Those listener fields are set during construction, before onCreate
     * runs, so they are non-null here.
     */
    private void initialise() {
        mNavLeft = findViewById(R.id.navi_left);
        mNavLeft.setOnClickListener(clickListener);
        mNavRight = findViewById(R.id.navi_right);
        mNavRight.setText("생성");
        mNavRight.setOnClickListener(clickListener);
        mNavTitle = findViewById(R.id.navi_title);
        if (mIssueCode.isEmpty()) {
            mNavTitle.setText("전체 이슈");
        } else {
            // getIssueCodeInfo is cast to a JSONArray and its INDEX_CODE_NAME entry is read. A
            // missing or empty name falls back to the generic title on the next line.
            String name = JSONUtil.get((JSONArray) TKPUtil.getIssueCodeInfo(mIssueCode), StaticValue.INDEX_CODE_NAME, "");
            mNavTitle.setText(name == null || name.isEmpty() ? "이슈" : name);
        }

        mOptionSpinner = findViewById(R.id.option_spinner);
        mOptionSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.issue_spinner_item, StaticValue.ISSUE_OPTION_NAME));
        // The saved position is applied before the listener is attached, without animation. The
        // first selection report then carries the saved position and is dropped by the equality
        // check in the listener.
        mOptionSpinner.setSelection(mOption, false);
        mOptionSpinner.setOnItemSelectedListener(itemSelectedListener);

        mOrderSpinner = findViewById(R.id.order_spinner);
        mOrderSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.issue_spinner_item, StaticValue.ISSUE_ORDER_NAME));
        mOrderSpinner.setSelection(mOrder, false);
        mOrderSpinner.setOnItemSelectedListener(itemSelectedListener);

        mEmptyTv = findViewById(R.id.empty);
        mEmptyTv.setVisibility(View.GONE);
        mListView = findViewById(R.id.issue_list);
        mAdapter = new IssueListAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row without issue_id sends 0, and IssueData receives the row's unread count so
                // it can compare against it when it returns.
                JSONObject item = mAdapter.getItem(position);
                Intent intent = new Intent(IssueList.this, IssueData.class);
                intent.putExtra("issue_id", JSONUtil.get(item, "issue_id", 0));
                intent.putExtra("unread_cnt", JSONUtil.get(item, "unread_cnt", 0));
                startActivityForResult(intent, StaticValue.INTENT.REQUEST_CODE_ISSUE_DATA);
            }
        });
    }

    /**
     * One listener serves both navigation buttons, told apart by view id; any other id does
     * nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.navi_left:
                    onBackPressed();
                    break;
                case R.id.navi_right:
                    Intent intent = new Intent(IssueList.this, IssueCreate.class);
                    startActivityForResult(intent, StaticValue.INTENT.REQUEST_CODE_ISSUE_CREATE);
                    break;
            }
        }
    };

    /**
     * A Spinner also reports its first layout; only a position different from the saved one is
     * saved and reloads the list.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The two spinners are told apart by identity. Only these two are registered, so
            // anything that is not the option spinner is treated as the order spinner.
            if (parent == mOptionSpinner) {
                if (position == mOption) return;
                mOption = position;
                // The choice is saved before the reload, so it survives even when the request
                // fails.
                SharedPreferenceUtil.putInt(IssueList.this, StaticValue.SHARED_PREFERENCES.KEY_ISSUE_OPTION, position);
            } else {
                if (position == mOrder) return;
                mOrder = position;
                SharedPreferenceUtil.putInt(IssueList.this, StaticValue.SHARED_PREFERENCES.KEY_ISSUE_ORDER, position);
            }
            getIssueList();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    };

    /**
     * Sends userkey, category and the server values picked by the two indices. For example,
     * mOption 1 sends ISSUE_OPTION_STATE[1]. The rows are replaced only on success.
     */
    private void getIssueList() {
        JSONObject json = new JSONObject();
        JSONUtil.put(json, "userkey", TKPUtil.getUserkey(this));
        JSONUtil.put(json, "issue_code", mIssueCode);
        JSONUtil.put(json, "state", StaticValue.ISSUE_OPTION_STATE[mOption]);
        JSONUtil.put(json, "order_by", StaticValue.ISSUE_ORDER_BY[mOrder]);

        // The dialog stays up for the whole request and is dismissed in both callbacks, so it
        // cannot be left showing.
        final ProgressDialog pd = DialogUtil.showProgressDialog(this);
        pd.show();
        TKPUtil.getIssueList(this, json, new OnHttpPostCommAsyncTaskListener() {
            @Override
            public void onResult(String result) {
                pd.dismiss();
                // A reply without a "list" array gives null, which becomes an empty array. setList
                // can then call length(), and the empty label is shown.
                JSONArray list = JSONUtil.get(JSONUtil.makeJSONObject(result), "list");
                mAdapter.setList(list == null ? new JSONArray() : list);
            }

            @Override
            public void onError(int err_code, String err_msg) {
                // On failure the rows already shown stay unchanged, and only the server's message
                // is shown.
                pd.dismiss();
                Toast.makeText(IssueList.this, err_msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Puts the issue JSON IssueData sent back over the row with the same issue_id. Fields the
     * detail JSON lacks (unread_cnt) keep the row's value; no matching row means a reload.
     */
    private void replaceIssue(JSONObject data) {
        // The defaults differ on purpose: data without issue_id gives -1 and a row without
        // issue_id gives -2, so two rows that both lack the id never match each other.
        int issue_id = JSONUtil.get(data, "issue_id", -1);
        JSONArray list = mAdapter.getList();
        for (int i = 0; i < list.length(); i++) {
            JSONObject row = JSONUtil.get(list, i);
            if (row != null && JSONUtil.get(row, "issue_id", -2) == issue_id) {
                // Every key in data overwrites the same key in the row. For example, data
                // {issue_id:5, title:"B"} over the row {issue_id:5, title:"A", unread_cnt:3}
                // leaves {issue_id:5, title:"B", unread_cnt:3}.
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONUtil.put(row, key, JSONUtil.get(data, key, (Object) null));
                }
                // The row was changed in place, so only a redraw is needed. The return stops at
                // the first match.
                mAdapter.notifyDataSetChanged();
                return;
            }
        }
        getIssueList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from IssueData and IssueCreate are handled; every other request code is
        // ignored.
        if (requestCode == StaticValue.INTENT.REQUEST_CODE_ISSUE_DATA) {
            if (resultCode == StaticValue.INTENT.RESULT_CODE_ISSUE_DATA_MODIFY) {
                // A missing intent or a "data" extra that does not parse falls back to a full
                // reload, because there is nothing to merge.
                JSONObject issue = data == null ? null : JSONUtil.makeJSONObject(data.getStringExtra("data"));
                if (issue != null) replaceIssue(issue);
                else getIssueList();
            } else if (resultCode == StaticValue.INTENT.RESULT_CODE_ISSUE_DATA_DELETE
                    || resultCode == StaticValue.INTENT.RESULT_CODE_BADGE_MODIFY) {
                getIssueList();
            }
        } else if (requestCode == StaticValue.INTENT.REQUEST_CODE_ISSUE_CREATE && resultCode == RESULT_OK) {
            getIssueList();
        }
    }

    /**
     * Rows of /issue/list: title, importance label, due date and the unread talk count.
     */
    private class IssueListAdapter extends BaseAdapter {
        private Context context;
        /**
         * The list starts as an empty array, so getCount is 0 and the list draws nothing before
         * the first reply arrives.
         */
        private JSONArray list = new JSONArray();

        public IssueListAdapter(Context context) {
            this.context = context;
        }

        /**
         * The list passed in must be non-null, because length() is called on it. The empty label
         * follows whatever is passed, including an empty reload.
         */
        public void setList(JSONArray list) {
            this.list = list;
            notifyDataSetChanged();
            mEmptyTv.setVisibility(list.length() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * The live array is returned, not a copy, which lets replaceIssue change rows in place.
         */
        public JSONArray getList() {
            return list;
        }

        @Override
        public int getCount() {
            return list.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return JSONUtil.get(list, position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its old texts and visibility. Every field below is therefore
            // set on each call, and each visibility is set both ways.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.issue_list_item, null);
            }
            JSONObject item = getItem(position);

            ((TextView) convertView.findViewById(R.id.title_tv)).setText(JSONUtil.get(item, "title", ""));
            ((TextView) convertView.findViewById(R.id.complete_dt_tv)).setText(JSONUtil.get(item, "complete_dt", ""));

            // index 1 is the label and index 3 the colour, as on the detail screen
            JSONArray arr_imp = (JSONArray) TKPUtil.getIssueCodeInfo(JSONUtil.get(item, "importance_code", ""));
            TextView importanceTv = convertView.findViewById(R.id.importance);
            // An importance code that is not found gives an empty label, and the badge is then
            // hidden.
            String label = JSONUtil.get(arr_imp, StaticValue.INDEX_CODE_NAME, "");
            importanceTv.setText(label);
            importanceTv.setVisibility(label == null || label.isEmpty() ? View.GONE : View.VISIBLE);
            // A missing colour entry gives white. SRC_ATOP tints only the drawn pixels, so the
            // round shape keeps its outline.
            int color = Color.parseColor(JSONUtil.get(arr_imp, StaticValue.INDEX_CODE_VAL, "#FFFFFF"));
            Drawable drawable = context.getResources().getDrawable(R.drawable.round);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            importanceTv.setBackground(drawable);

            // unread talk count, hidden at 0 and capped at 999 like the badges on Main
            int unread = JSONUtil.get(item, "unread_cnt", 0);
            TextView unreadTv = convertView.findViewById(R.id.unread_cnt);
            unreadTv.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            // Both 999 and 1000 show "999", so the cap starts at 1000, while 5 shows "5".
            unreadTv.setText(unread >= 1000 ? "999" : String.valueOf(unread));
            return convertView;
        }
    }
}
