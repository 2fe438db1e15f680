/*
 * Shows a full-screen translucent dialog with a dimmed backdrop, a white title and a white list of
 * six progress percentages from 100% down to 0%. The caller supplies the row click listener in the
 * constructor. The views are only built in onCreate, and the listener then receives each tap with
 * its row position, where position 0 is "100%" and position 5 is "0%".
 */
package zallera.tkp_push_message.issue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ProgressSelectDialog extends Dialog {
    private static final String TAG = "ProgressSelectDialog";

    private Context mContext;
    private LinearLayout mContentView;

    private ListView mlistView;

    /**
     * May be null; the rows are then still shown, but tapping them does nothing.
     */
    private AdapterView.OnItemClickListener mItemClickListener;

    public ProgressSelectDialog(Context context, AdapterView.OnItemClickListener itemClickListener) {
        // The translucent, title-less theme lets the dimmed activity show around the list instead
        // of behind a regular dialog frame.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mContext = context;
        mItemClickListener = itemClickListener;

        // The root starts empty here and is only filled in initialise, which onCreate calls after
        // making it the content view.
        mContentView = new LinearLayout(mContext);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh attribute set asks the window to darken what lies behind it, with dimAmount 0.8
        // on the 0 to 1 scale.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);


        setContentView(mContentView);

        initialise();
    }

    private void initialise() {
        ViewGroup.MarginLayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 30 dp is converted to pixels with the screen density, so a density of 2.0 gives 60 px on
        // each side.
        layoutParams.leftMargin  = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, mContext.getResources().getDisplayMetrics());
        layoutParams.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, mContext.getResources().getDisplayMetrics());

        mContentView.setLayoutParams(layoutParams);
        mContentView.setGravity(Gravity.CENTER);
        mContentView.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(mContext);
        title.setText("진행률 선택");
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setBackgroundColor(Color.WHITE);

        int paddingLeftRight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mContext.getResources().getDisplayMetrics());
        int paddingTopBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mContext.getResources().getDisplayMetrics());
        // Both padding values are 20 dp, so the title gets the same padding on all four sides.
        title.setPadding(paddingLeftRight, paddingLeftRight, paddingTopBottom, paddingTopBottom);

        mContentView.addView(title);

        mlistView = new ListView(mContext);
        // Turns off the overscroll edge effect at both ends of the list.
        mlistView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        mlistView.setBackgroundColor(Color.WHITE);

        mContentView.addView(mlistView);

        if(mItemClickListener != null)
            mlistView.setOnItemClickListener(mItemClickListener);

        // Row order fixes what a click position means: row i is (100 - 20 * i) percent, so
        // position 2 gives 60%.
        List<String> percentArray = new ArrayList<>();
        percentArray.add("100%");
        percentArray.add("80%");
        percentArray.add("60%");
        percentArray.add("40%");
        percentArray.add("20%");
        percentArray.add("0%");

        // simple_list_item_1 shows each string as a single platform text row.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, percentArray);
        mlistView.setAdapter(adapter);
    }


}
