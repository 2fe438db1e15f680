/*
 * Shows a list of messages in a ListView and, on a tap, starts MessageContent with the row's id
 * and the current-data request code. Every field is static, so all instances share one view,
 * adapter, list, context and selected row, taken from whichever onCreateView ran last. Data
 * arrives through setList once the view exists; changeList then sets the read flag of the row last
 * tapped and has the shared adapter redraw.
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

public class FragmentCurrentList extends Fragment implements AdapterView.OnItemClickListener {
    private static TextView empty;
    private static FragmentListAdaptor mAdaptor;
    private static Context mContext;
    private static ListView mCurrentListview;
    private static ArrayList<MessageData> mList;
    /**
     * Written by onItemClick and read by changeList as the index into mList.
     */
    private static int selected_pos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();
        View rootView = inflater.inflate(R.layout.message_current_list, container, false);
        mCurrentListview = rootView.findViewById(R.id.message_current_listview);
        mCurrentListview.setOnItemClickListener(this);
        empty = rootView.findViewById(R.id.empty);
        mCurrentListview.setEmptyView(empty);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        selected_pos = position;
        // The cast holds because setList only installs a FragmentListAdaptor over MessageData.
        MessageData messageData = (MessageData) mCurrentListview.getItemAtPosition(position);
        Intent intent = new Intent(mContext, MessageContent.class);
        intent.putExtra("id", messageData.getId());
        intent.putExtra("request_code", StaticValue.INTENT.REQUEST_CODE_CURRENT_DATA);
        startActivityForResult(intent, StaticValue.INTENT.REQUEST_CODE_CURRENT_DATA);
    }

    public void setList(ArrayList<MessageData> list) {
        mList = list;
        // A null or empty list takes the old adapter away, so the empty text shows. This needs
        // onCreateView to have run, because the list view is read here.
        if (list == null || list.size() <= 0) {
            mCurrentListview.setAdapter(null);
            mCurrentListview.setEmptyView(empty);
            return;
        }
        // The adapter is built over the same list object kept in mList, so edits made through
        // mList by changeList are what the rows show.
        mAdaptor = new FragmentListAdaptor(mContext, R.layout.custom_message_list, mList);
        mCurrentListview.setAdapter(mAdaptor);
    }

    // Updates the read state of the item last opened from this list.
    public void changeList(int position, boolean isRead) {
        // Needs setList to have stored a non-empty list and built mAdaptor; the list-view position
        // saved in onItemClick is used directly as the list index.
        MessageData messageData = mList.get(selected_pos);
        messageData.setis_read(isRead);
        mList.set(selected_pos, messageData);
        // notifyDataSetChanged makes the ListView rebind its rows, so the read bar of the changed
        // row switches colour.
        mAdaptor.setList(mList);
        mAdaptor.notifyDataSetChanged();
    }
}
