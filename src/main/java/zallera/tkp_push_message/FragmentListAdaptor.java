/*
 * Binds MessageData items into rows of the custom_message_list layout for the message list
 * fragments. getView reuses a recycled row when one is given, looks up its child views and fills
 * them: a yellow or gray read bar, title, date, a tag icon looked up through TKPUtil.getTagInfo, a
 * picture icon when the message has an image, and the content text. Items are read from
 * mMessageDataArrayList, which setList can replace without touching the list held by the
 * ArrayAdapter superclass.
 */
package zallera.tkp_push_message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import zallera.tkp_push_message.util.TKPUtil;

public class FragmentListAdaptor extends ArrayAdapter<MessageData> {
    /**
     * These view and colour fields are overwritten on each getView call, so they describe only the
     * row bound most recently.
     */
    private ImageView mAttachImageView;
    private TextView mContentTextView;
    private TextView mDateTextView;
    private ArrayList<MessageData> mMessageDataArrayList;
    private ImageView mReadImageView;
    private ImageView mTagImageView;
    private TextView mTitleTextView;
    private LayoutInflater inflater = null;
    private MessageData mMessageData = null;
    private LinearLayout send_content_layout = null;
    private int yellow;
    private int gray;

    public FragmentListAdaptor(Context context, int textViewResourceId, ArrayList<MessageData> objects) {
        super(context, textViewResourceId, objects);
        this.mMessageDataArrayList = objects;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArrayList<Object> taginfo;
        if (convertView == null) {
            // A recycled row skips inflation and is fully rebound below; with a null parent the
            // inflater applies no layout params from a parent view.
            convertView = this.inflater.inflate(R.layout.custom_message_list, null);
        }
        // The row count ArrayAdapter reports comes from the list given to the constructor, while
        // items are read here from mMessageDataArrayList; the fragments pass the same list to
        // both.
        this.mMessageData = this.mMessageDataArrayList.get(position);
        this.mReadImageView = convertView.findViewById(R.id.message_read);
        this.mAttachImageView = convertView.findViewById(R.id.message_attach);
        this.mContentTextView = convertView.findViewById(R.id.message_content);
        this.mTagImageView = convertView.findViewById(R.id.message_tag_icon);
        this.mTitleTextView = convertView.findViewById(R.id.message_title);
        this.mDateTextView = convertView.findViewById(R.id.message_date);
        this.send_content_layout = convertView.findViewById(R.id.send_content_layout);
        this.yellow = convertView.getResources().getColor(R.color.yellow);
        this.gray = convertView.getResources().getColor(R.color.gray);
        // A null item leaves a recycled row showing whatever it displayed before.
        if (this.mMessageData != null) {
            if (!this.mMessageData.getis_read()) {
                this.mReadImageView.setBackgroundColor(this.yellow);
            } else {
                this.mReadImageView.setBackgroundColor(this.gray);
            }
            this.mTitleTextView.setText(this.mMessageData.getTitle());
            this.mDateTextView.setText(this.mMessageData.getDate());
            String tag = this.mMessageData.getTag();
            // The icon needs a non-empty tag and non-null info from getTagInfo; element 1 of that
            // info is parsed as a decimal resource id, and a non-numeric value throws
            // NumberFormatException. Otherwise the image is cleared so a recycled row drops its
            // old icon.
            if (tag != null && !"".equals(tag) && (taginfo = TKPUtil.getTagInfo(tag)) != null) {
                int resource = Integer.parseInt(taginfo.get(1).toString());
                this.mTagImageView.setImageResource(resource);
            } else {
                this.mTagImageView.setImageDrawable(null);
            }
            // Both branches set the image so that a recycled row never keeps the previous row's
            // attachment icon.
            if (this.mMessageData.getImage()) {
                this.mAttachImageView.setImageResource(R.drawable.picture);
            } else {
                this.mAttachImageView.setImageDrawable(null);
            }
            this.mContentTextView.setText(this.mMessageData.getContent());
        }
        return convertView;
    }

    /**
     * Only the list getView reads is replaced; the superclass still counts rows from the list
     * passed to the constructor.
     */
    public void setList(ArrayList<MessageData> mMessageDataList) {
        this.mMessageDataArrayList = mMessageDataList;
    }
}
