/*
 * Pages through an issue's pictures in a ViewPager2, starting at the picture whose tid came in the
 * intent. A first request with direction NEUTRAL fills imageArray around that tid. Whenever the
 * user lands on the first or last page, another request anchored on the current item fetches
 * earlier or later pictures, which are prepended or appended. imageArray and currentIndex are
 * shared by the page callback, the network callbacks and the inner adapter, which reads the list
 * live on every call. Each result goes through updateImageSet, then setCurrentIndex, then
 * notifyDataSetChanged.
 */
package zallera.tkp_push_message.issue.imageSwiper;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import zallera.tkp_push_message.R;
import zallera.tkp_push_message.WebViewer;
import zallera.tkp_push_message.http.HttpPostCommAsyncTask;
import zallera.tkp_push_message.util.DialogUtil;
import zallera.tkp_push_message.util.JSONUtil;
import zallera.tkp_push_message.util.LogUtil;
import zallera.tkp_push_message.util.TKPUtil;

public class IssueTalkImageSwiper extends FragmentActivity {


    private IssueTalkImageAdapter mAdapter;

    private ViewPager2 mViewPager;

    /**
     * Both values come from the intent extras and default to 0; tid picks the picture to open
     * first.
     */
    private int issue_id = 0;
    private int tid = 0;
    /**
     * Kept in pager order; it is replaced wholesale on the first load and grows at either end
     * afterwards.
     */
    private List<JSONObject> imageArray = new ArrayList<JSONObject>();

    /**
     * -1 means no result has positioned the pager yet; onPageSelected ignores page changes until
     * setCurrentIndex sets a real index.
     */
    private int currentIndex = -1;

    /**
     * Sent to the server by name, for example "NEXT", and also decides how updateImageSet merges
     * the returned list.
     */
    private enum LoadDirection {
        PREV,
        NEXT,
        NEUTRAL
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.issue_talk_image_swiper);

        // initialise must run first so the adapter and callbacks exist before the first result
        // arrives.
        initialise();
        getIssueImageData();
    }

    private void initialise() {

        issue_id = getIntent().getIntExtra("issue_id" , 0);
        tid =  getIntent().getIntExtra("tid" , 0);

        imageArray = new ArrayList<JSONObject>();

        mViewPager = findViewById(R.id.imageSwiperViewPager);
        mAdapter = new IssueTalkImageAdapter(this);
        mViewPager.setAdapter(mAdapter);

        TextView navi_left = findViewById(R.id.navi_left);
        navi_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView navi_right = findViewById(R.id.navi_right);
        navi_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no picture loaded there is nothing to open.
                if (imageArray.isEmpty()) return;
                int image_index = mViewPager.getCurrentItem();
                // The viewer address uses the tid of the page now shown, not the tid the activity
                // was opened with.
                String gotoURL = "http://app-server.example:7000/ipms_admin/issue/viewer/" + Integer.toString(JSONUtil.get(imageArray.get(image_index) , "tid" , 0));
                Intent intent = new Intent(IssueTalkImageSwiper.this, WebViewer.class);
                intent.putExtra("image",gotoURL);
                IssueTalkImageSwiper.this.startActivity(intent);
            }
        });

        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                
            }

            @Override
            public void onPageSelected(int position) {
                if(currentIndex == -1) return; //  setCurrent 함수가 실행이 되지 않았다는..
                if(imageArray.size() == 0) return; // 이미지 데이터가 없음!!

                currentIndex = position;
                // Landing on the first page asks for earlier pictures and the last page asks for
                // later ones; with a single picture both requests go out.
                if(position == 0) {
                    getAnotherPageOfImageData(LoadDirection.PREV);
                }

                if(position == imageArray.size()-1) {
                    getAnotherPageOfImageData(LoadDirection.NEXT);
                }

            }
        });
    }

    private void getIssueImageData() {

        // The progress dialog is shown only for this first load; paging requests run without one.
        ProgressDialog pd = DialogUtil.showProgressDialog(this);
        if(pd != null) pd.show();

        try {
            // put can throw JSONException, which lands in the catch below along with anything
            // thrown while the request is started.
            TKPUtil.getIssueImageData(this, new JSONObject()
                    .put("issue_id" , issue_id)
                    .put("tid", tid)
                    .put("direction" , LoadDirection.NEUTRAL.toString()),
                    new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
                        @Override
                        public void onResult(String result) {
                            if(pd != null) pd.dismiss();

                            JSONObject ret = JSONUtil.makeJSONObject(result);
                            // An unparsable response, or an empty list below, stops here and
                            // leaves the pager empty with currentIndex at -1, so page changes stay
                            // ignored.
                            if(ret == null) return;

                            JSONArray imageData = JSONUtil.get(ret , "list");
                            if(imageData.length() == 0) {
                                return;
                            }

                            updateImageSet(imageData, LoadDirection.NEUTRAL);
                            setCurrentIndex(imageData , LoadDirection.NEUTRAL);
                            mAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onError(int resCode , String msg) {
                            if(pd != null) pd.dismiss();

                            LogUtil.LogE(IssueTalkImageSwiper.this, msg);
                            Toast.makeText(IssueTalkImageSwiper.this.getApplicationContext() , msg , Toast.LENGTH_SHORT).show();
                        }
                    });
        } catch(Exception ex) { ex.printStackTrace(); }
    }

    private void getAnotherPageOfImageData(LoadDirection direction) {

        LogUtil.LogD(IssueTalkImageSwiper.this , ">>> direction: " + direction + ", currentIndex: " + currentIndex);
        // The item now shown is the anchor: its tid and insert_date tell the server where to
        // continue in the given direction.
        JSONObject item = imageArray.get(currentIndex);
        if(item == null) return;

        try {

            TKPUtil.getIssueImageData(this, new JSONObject()
                    .put("issue_id", issue_id)
                    .put("tid", item.get("tid"))
                    .put("insert_date", item.get("insert_date"))
                    .put("direction" , direction.toString()),
                    new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
                        @Override
                        public void onResult(String result) {
                            JSONObject ret = JSONUtil.makeJSONObject(result);
                            JSONArray imageData = JSONUtil.get(ret , "list");
                            // As on the first load, an empty result leaves the list and position
                            // unchanged.
                            if(imageData.length() == 0) return;
                            updateImageSet(imageData, direction);
                            setCurrentIndex(imageData , direction);
                            mAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onError(int resCode , String msg) {
                            LogUtil.LogE(IssueTalkImageSwiper.this, msg);
                            Toast.makeText(IssueTalkImageSwiper.this.getApplicationContext() , msg , Toast.LENGTH_SHORT).show();
                        }
                    });
        } catch(Exception ex) { ex.printStackTrace(); }
    }

    /**
     * The parameter shadows the field, so this.imageArray is the shared list. Each received item
     * is inserted at index 0, which reverses the server's order: [a, b, c] becomes [c, b, a]. NEXT
     * appends that reversed block, PREV puts it in front, and NEUTRAL replaces the list. For
     * example, with the current list [c, b, a], a PREV result [d, e] gives [e, d, c, b, a].
     */
    public void updateImageSet(JSONArray imageArray, LoadDirection direction) {
        List<JSONObject> imageList = new ArrayList<JSONObject>();
        try {
            for (int i = 0; i < imageArray.length(); i++)
            {
                imageList.add(0 , (JSONObject) imageArray.get(i));
            }

            if(direction.equals(LoadDirection.NEXT)) {
                this.imageArray.addAll(imageList);
            }
            if(direction.equals(LoadDirection.NEUTRAL)){
                this.imageArray = imageList;
            }
            if(direction.equals(LoadDirection.PREV)) {
                this.imageArray.addAll(0, imageList);
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }
    /**
     * Keeps the pager on the same picture after a merge. PREV shifts every old item right by the
     * number received, so from index 0 with two new items, the old picture is now at index 2. NEXT
     * leaves indexes unchanged. NEUTRAL searches for the opened tid; the loop does not break, so
     * the last match wins, and with no match currentIndex keeps its previous value.
     */
    public void setCurrentIndex(JSONArray imageArray, LoadDirection direction) {
        if(direction.equals(LoadDirection.PREV)) {
            currentIndex = imageArray.length();
        }

        if(direction.equals(LoadDirection.NEUTRAL) ) {
            try {
                int len = this.imageArray.size();
                for(int i=0; i<len; i++) {
                    JSONObject item = this.imageArray.get(i);
                    // tid is an int field, so equals only matches when the JSON value is held as
                    // an Integer.
                    if(item.get("tid").equals(tid)) {
                        LogUtil.LogD(IssueTalkImageSwiper.this , ">>> Found target! { tid: " + tid + ", position: " + i + " }");
                        LogUtil.dumpJSON(IssueTalkImageSwiper.this , item);
                        currentIndex = i;
                    }
                }
            } catch (Exception ex) { ex.printStackTrace(); }
        }

        LogUtil.LogD(IssueTalkImageSwiper.this , ">>> currentIndex: " + currentIndex + ", imageArray: " + this.imageArray.size());
        // Passing false jumps straight to the page without a scroll animation.
        mViewPager.setCurrentItem(currentIndex , false);
    }

    /**
     * Builds each page from imageArray at call time, so its count and contents always follow the
     * current list, including after a NEUTRAL reassignment.
     */
    class IssueTalkImageAdapter extends FragmentStateAdapter {

        public IssueTalkImageAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
            IssueTalkImageFragment fragment = new IssueTalkImageFragment();
            Bundle bundle = new Bundle();

            // position must be below imageArray.size(). The item's "image" and "tid" values become
            // the fragment's arguments, with fallbacks when a key is absent.
            JSONObject item = imageArray.get(position);
            bundle.putString("url" , JSONUtil.get(item, "image" , ""));
            bundle.putString("tid" , JSONUtil.get(item, "tid" , "not valid tid"));

            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public int getItemCount() {
            return imageArray.size();
        }

        // Pages are keyed by tid, not position, so a page prepended or appended gets its own
        // fragment instead of reusing the one made for another picture at that position.
        @Override
        public long getItemId(int position) {
            return JSONUtil.get(imageArray.get(position), "tid", 0);
        }

        /**
         * FragmentStateAdapter calls this to decide whether a kept fragment's id still belongs to
         * the data; the check scans the whole list on every call.
         */
        @Override
        public boolean containsItem(long itemId) {
            for (JSONObject item : imageArray) {
                if (JSONUtil.get(item, "tid", 0) == itemId) return true;
            }
            return false;
        }
    }

}
