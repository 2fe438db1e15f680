/*
 * Lists past messages in a ListView and, when a row is tapped, opens MessageContent with that
 * row's id and REQUEST_CODE_PAST_DATA, sent as an extra and as the request code. Its fields are
 * all static, so instances share one view, adapter, list and selected row set by the last
 * onCreateView. setList installs data once the view exists; changeList sets the read flag of the
 * row last tapped and has the shared adapter redraw.
 */
package zallera.tkp_push_message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import zallera.tkp_push_message.Static.StaticValue;

public class FragmentPastList extends Fragment implements AdapterView.OnItemClickListener {
    private static TextView empty;
    private static FragmentListAdaptor mAdaptor;
    private static Context mContext;
    private static ListView mPastListview;
    /**
     * Stored by onItemClick and used by changeList as the index into mList.
     */
    private static int selected_pos;
    private static ArrayList<MessageData> mList = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();
        View rootView = inflater.inflate(R.layout.message_past_list, container, false);
        mPastListview = rootView.findViewById(R.id.message_past_listview);
        mPastListview.setOnItemClickListener(this);
        empty = rootView.findViewById(R.id.empty);
        mPastListview.setEmptyView(empty);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        selected_pos = position;
        // The cast is sound because setList installs only a FragmentListAdaptor over MessageData.
        MessageData messageData = (MessageData) mPastListview.getItemAtPosition(position);
        Intent intent = new Intent(mContext, MessageContent.class);
        intent.putExtra("id", messageData.getId());
        intent.putExtra("request_code", StaticValue.INTENT.REQUEST_CODE_PAST_DATA);
        startActivityForResult(intent, StaticValue.INTENT.REQUEST_CODE_PAST_DATA);
    }

    public void setList(ArrayList<MessageData> list) {
        mList = list;
        // A null or empty list takes the old adapter away, so the empty text shows. onCreateView
        // must already have run, since the static list view is used.
        if (list == null || list.size() <= 0) {
            mPastListview.setAdapter(null);
            mPastListview.setEmptyView(empty);
            return;
        }
        // The adapter wraps the same list object held in mList, so what changeList writes into
        // mList is what the rows display.
        mAdaptor = new FragmentListAdaptor(mContext, R.layout.custom_message_list, mList);
        mPastListview.setAdapter(mAdaptor);
    }

    // Updates the read state of the item last opened from this list.
    public void changeList(int position, boolean isRead) {
        // Requires an earlier setList with a non-empty list so that mList and mAdaptor exist; the
        // list-view position saved by onItemClick is taken as the list index.
        MessageData messageData = mList.get(selected_pos);
        messageData.setis_read(isRead);
        mList.set(selected_pos, messageData);
        mAdaptor.setList(mList);
        // notifyDataSetChanged makes the ListView rebind its rows, so the changed row's read bar
        // takes its new colour.
        mAdaptor.notifyDataSetChanged();
    }
}
