/*
 * Shows the issue groups fetched from the server, lets the user reorder them by dragging, and
 * opens screens to create a group or view a group's members. mList holds the fetched array and is
 * shared by the adapter, the drag callback, the click handlers and updateOrder; a finished drag
 * rebuilds mList in the new order and sets mIsGroupOrderChanged. While that flag is set, going
 * back, tapping add or tapping a row first asks whether to save the order, and updateOrder sends
 * each group's new order_no. A saved order or an OK result from a child screen sets
 * mIsGroupChanged, which makes this screen return RESULT_OK.
 */
package zallera.tkp_push_message.issue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

public class GroupList extends Activity {

    private TextView mNavLeft;
    private TextView mNavRight;

    private RecyclerView mGroupList;

    private GroupListAdapter mAdapter;

    /**
     * Groups in display order, or null before the first load or when the response has no "list".
     * Read by index at click time, so it must match the rows on screen.
     */
    private JSONArray mList;

    /**
     * Kept so that a reload can detach the previous drag helper before attaching a new one.
     */
    private ItemTouchHelper mTouchHelper;

    /**
     * Set whenever a drag ends and cleared only by updateOrder. While it is set, every way of
     * leaving or moving on first shows the confirm dialog.
     */
    private boolean mIsGroupOrderChanged = false;
    /**
     * Set after a saved order or a child screen's RESULT_OK. On leaving, it turns into RESULT_OK
     * for this screen's caller.
     */
    private boolean mIsGroupChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_list);
        // The views must exist before getGroup runs, because its callback shows or hides
        // mGroupList and attaches the adapter.
        initialise();
        getGroup();
    }

    private void initialise() {
        mNavLeft = findViewById(R.id.navi_left);
        mNavLeft.setOnClickListener(clickListener);
        mNavRight = findViewById(R.id.navi_right);
        mNavRight.setOnClickListener(clickListener);

        mGroupList = findViewById(R.id.group_list);
        mGroupList.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mGroupList.setLayoutManager(mLayoutManager);

        // Draws the line_divider drawable under every visible row; the decoration class itself is
        // defined further down.
        GroupListDividerItemDecoration dividerItemDecoration = new GroupListDividerItemDecoration(getResources());
        mGroupList.addItemDecoration(dividerItemDecoration);
    }

    @Override
    public void onBackPressed() {
        if (mIsGroupOrderChanged) {
            // This dialog replaces the normal back action. The screen closes from the dialog's
            // listener, whichever button is pressed.
            DialogUtil.showAlertDialog(this, null, "순서를 변경하셨습니다.\n변경 완료하시겠습니까?", "변경", "변경 취소", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Only the positive button saves the order; either choice closes the screen,
                    // so refusing throws the new order away. A group saved before still returns
                    // RESULT_OK.
                    if (i == DialogInterface.BUTTON_POSITIVE) {
                        updateOrder();
                    }
                    if (mIsGroupChanged) setResult(RESULT_OK);
                    finish();
                }
            });
        } else if (mIsGroupChanged) {
            // setResult has to come before finishing for the caller to receive RESULT_OK.
            setResult(RESULT_OK);
            super.onBackPressed();
        } else {
            super.onBackPressed();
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
                    // Tapping add also asks first. It then opens GroupCreate whether the order was
                    // saved or not.
                    if (mIsGroupOrderChanged) {
                        DialogUtil.showAlertDialog(GroupList.this, null, "순서를 변경하셨습니다.\n변경 완료하시겠습니까?", "변경", "변경 취소", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (i == DialogInterface.BUTTON_POSITIVE) {
                                    updateOrder();
                                }

                                Intent intent = new Intent(GroupList.this, GroupCreate.class);
                                // The new order is one past the last row's order_no, or 2 when
                                // that field is missing. If the order was just saved, updateOrder
                                // has already renumbered the rows, so with five groups the last is
                                // 5 and the new group gets 6. If it was not saved, the last row
                                // keeps its old number.
                                int lastListOrder = JSONUtil.get(JSONUtil.get(mList, mList.length()-1), "order_no", 1);
                                intent.putExtra("order",lastListOrder+1);
                                startActivityForResult(intent, StaticValue.INTENT.REQUEST_CODE_GROUP_CREATE);
                            }
                        });
                    } else {
                        Intent intent = new Intent(GroupList.this, GroupCreate.class);
                        // With no list loaded, 1 is assumed as for an entry without "order_no".
                        int lastListOrder = mList == null ? 1 : JSONUtil.get(JSONUtil.get(mList, mList.length()-1), "order_no", 1);
                        intent.putExtra("order",lastListOrder+1);
                        startActivityForResult(intent, StaticValue.INTENT.REQUEST_CODE_GROUP_CREATE);
                    }
                    break;
            }
        }
    };

    private void getGroup() {
        // The response is expected to be a JSON object with the groups under "list". On error a
        // toast appears and the current list stays as it is.
        TKPUtil.getIssueGroup(this, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
            @Override
            public void onError(int errorCode, String message) {
                Toast.makeText(GroupList.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResult(String result) {
                JSONObject resultObj = JSONUtil.makeJSONObject(result);
                mList = JSONUtil.get(resultObj, "list");
                // A missing or empty list hides the RecyclerView instead of attaching a new
                // adapter.
                if (mList == null || mList.length() == 0) {
                    mGroupList.setVisibility(View.GONE);
                } else {
                    mGroupList.setVisibility(View.VISIBLE);
                    // Each reload builds a new adapter and a drag helper for it, which replaces the
                    // one attached before.
                    mAdapter = new GroupListAdapter();
                    mGroupList.setAdapter(mAdapter);

                    ItemTouchHelper.Callback callback = new GroupListItemTouchHelper(mAdapter);
                    if (mTouchHelper != null) mTouchHelper.attachToRecyclerView(null);
                    mTouchHelper = new ItemTouchHelper(callback);

                    mTouchHelper.attachToRecyclerView(mGroupList);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A created group and a return from a group's member screen both trigger a reload, but
        // only when the child screen reported RESULT_OK.
        if (requestCode == StaticValue.INTENT.REQUEST_CODE_GROUP_CREATE || requestCode == StaticValue.INTENT.REQUEST_CODE_MEMBER_LIST) {
            if (resultCode == RESULT_OK) {
                getGroup();
                mIsGroupChanged = true;
            }
        }
    }

    /**
     * Numbers the groups 1..n in their current mList order, writes order_no into each object in
     * place, and sends one request per group. For example, moving the third of three groups to the
     * top gives the new first, second and third rows the numbers 1, 2 and 3. The requests are not
     * awaited: the flags below change at once, and a failed request only shows a toast.
     */
    private void updateOrder() {
        for (int i=0; i<mList.length(); i++) {
            JSONObject item = JSONUtil.get(mList, i);
            JSONUtil.put(item, "order_no", i+1);
            TKPUtil.updateIssueGroupOrder(this, item, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
                @Override
                public void onError(int errorCode, String message) {
                    Toast.makeText(GroupList.this, message, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResult(String result) {
                    Log.d("devlog", result);
                }
            });
        }

        mIsGroupOrderChanged = false;
        mIsGroupChanged = true;
    }

    /**
     * Draws each divider on top of the rows. It runs from the parent's left padding edge to its
     * right padding edge, starts just below each visible child's bottom margin, and is as tall as
     * the drawable's intrinsic height.
     */
    public class GroupListDividerItemDecoration extends RecyclerView.ItemDecoration {

        private Drawable mDivider;

        public GroupListDividerItemDecoration(Resources resources) {
            mDivider = resources.getDrawable(R.drawable.line_divider);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    /**
     * Called by the drag callback each time a dragged row passes another.
     */
    public interface OnItemMoveListener {
        void onItemMove(int from, int to);
    }

    /**
     * Reads mList directly on every call instead of keeping its own copy, so when clearView or a
     * reload replaces mList, the rows bound next come from the new array.
     */
    public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.ViewHolder> implements OnItemMoveListener {

        // Create new views (invoked by the layout manager)
        @Override
        public GroupListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_list_item, parent, false);

            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder vh, int position) {
            vh.bind(JSONUtil.get(mList, position), position);
        }

        // Return the size of the group list (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mList.length();
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // Only moves the rows on screen. mList keeps its old order until clearView rebuilds it
            // when the drag ends.
            notifyItemMoved(fromPosition, toPosition);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView textView;

            public ViewHolder(View v) {
                super(v);
                textView = v.findViewById(R.id.group_name);
            }

            /**
             * The click looks up mList at the row's adapter position when it fires, so a row moved
             * by a drag (and not bound again) opens the group it shows.
             */
            public void bind(final JSONObject item, final int pos) {
                // A group without "name" shows an empty label.
                textView.setText(JSONUtil.get(item, "name", ""));
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same confirm-then-continue flow as the add button: the group opens
                        // whether the order was saved or not.
                        if (mIsGroupOrderChanged) {
                            DialogUtil.showAlertDialog(GroupList.this, null, "순서를 변경하셨습니다.\n변경 완료하시겠습니까?", "변경", "변경 취소", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (i == DialogInterface.BUTTON_POSITIVE) {
                                        updateOrder();
                                    }

                                    JSONObject obj = JSONUtil.get(mList, getAdapterPosition());
                                    // A missing id gives -1 and a missing name gives an empty
                                    // string; both are passed to MemberList as they are.
                                    int group_id = JSONUtil.get(obj, "id", -1);
                                    String name = JSONUtil.get(obj, "name", "");

                                    Intent intent = new Intent(GroupList.this, MemberList.class);
                                    // Normal mode shows the group's members. A RESULT_OK from that
                                    // screen makes onActivityResult reload the list.
                                    intent.putExtra("mode", MemberList.MemberListMode.MemberListModeNormal.ordinal());
                                    intent.putExtra("group_id", group_id);
                                    intent.putExtra("name", name);
                                    startActivityForResult(intent, StaticValue.INTENT.REQUEST_CODE_MEMBER_LIST);
                                }
                            });
                        } else {
                            JSONObject obj = JSONUtil.get(mList, getAdapterPosition());
                            int group_id = JSONUtil.get(obj, "id", -1);
                            String name = JSONUtil.get(obj, "name", "");

                            Intent intent = new Intent(GroupList.this, MemberList.class);
                            intent.putExtra("mode", MemberList.MemberListMode.MemberListModeNormal.ordinal());
                            intent.putExtra("group_id", group_id);
                            intent.putExtra("name", name);
                            startActivityForResult(intent, StaticValue.INTENT.REQUEST_CODE_MEMBER_LIST);
                        }
                    }
                });
            }
        }
    }

    /**
     * Allows vertical drags only and no swipes. When a drag starts, the row turns gray and is
     * tagged with its starting position. When the drag ends, clearView compares that tag with the
     * row's final position and rebuilds mList to match.
     */
    public class GroupListItemTouchHelper extends ItemTouchHelper.Callback {
        private final GroupListAdapter adapter;

        public GroupListItemTouchHelper(GroupListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Always returns true, so every move is accepted and the row changes places with each
            // row it passes.
            adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Only the start of a drag, a non-idle state, marks the row. ItemTouchHelper reports
            // the release with the idle state and a null holder, so the holder must not be read in
            // that case.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                View itemView = viewHolder.itemView;
                itemView.setBackgroundResource(R.color.gray);
                // Stores the row's position at the start of the drag as an Integer. A later drag
                // of the same view overwrites it.
                itemView.setTag(viewHolder.getLayoutPosition());
            }

            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            View itemView = viewHolder.itemView;
            // Undoes the gray background set in onSelectedChanged.
            itemView.setBackgroundResource(android.R.color.white);
            Object tag = itemView.getTag();
            // A drag that ends where it began leaves the order as it is.
            if (tag != null && !tag.equals(viewHolder.getLayoutPosition())) {
                // The tag was stored as an Integer, so going through toString and parseInt gives
                // back the starting index.
                int fromPosition = Integer.parseInt(tag.toString());
                int toPosition = viewHolder.getLayoutPosition();

                LogUtil.LogD(GroupList.this, "move item:" + fromPosition + "->" + toPosition);
                // Rebuilds the array: the dragged item is left out at its old index and placed
                // at the target index, before the element there when dragged upward and after it
                // when dragged downward, as the screen shows it. The new array replaces mList.
                try {
                    JSONObject item = JSONUtil.get(mList, fromPosition);
                    JSONArray orderArray = new JSONArray();
                    // For example, with [A,B,C,D], a drag from 3 to 1 puts D before B at i=1,
                    // giving [A,D,B,C]. A drag from 0 to 2 skips A at i=0 and puts A after C at
                    // i=2, giving [B,C,A,D].
                    for (int i=0; i<mList.length(); i++) {
                        JSONObject obj = mList.getJSONObject(i);
                        if (i == fromPosition) {
                            // skip
                        } else if (i == toPosition && toPosition < fromPosition) {
                            orderArray.put(item);
                            orderArray.put(obj);
                        } else if (i == toPosition) {
                            orderArray.put(obj);
                            orderArray.put(item);
                        } else {
                            orderArray.put(obj);
                        }
                    }

                    // The order_no fields are left unchanged here. They are renumbered only when
                    // updateOrder runs after the user confirms.
                    mList = orderArray;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Set on every drag end, including a drop at the starting position, so the confirm
            // dialog can appear even though the order did not change.
            mIsGroupOrderChanged = true;
            // The super call resets the row's drag translation and elevation through
            // ItemTouchHelper's default handling.
            super.clearView(recyclerView, viewHolder);
        }
    }

}
