/*
 * Main screen with three tabbed pages of messages (today, past, production) filled from one
 * GetPushList request, plus a right-side drawer menu whose first item logs out. onCreate builds
 * the tabs and pager, then either opens MessageContent directly when a positive seq extra arrives
 * or posts the first list fetch to the pager. getPushList splits the answer into three lists and
 * hands each to a fragment's setList. onActivityResult matches on the result code that
 * MessageContent sets from its request_code extra: it updates one message's read state in the
 * matching list, or refetches everything after a message opened from a push.
 */
package zallera.tkp_push_message;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import zallera.tkp_push_message.Static.StaticValue;
import zallera.tkp_push_message.http.HttpPostCommAsyncTask;
import zallera.tkp_push_message.util.JSONUtil;
import zallera.tkp_push_message.util.LogUtil;
import zallera.tkp_push_message.util.SharedPreferenceUtil;
import zallera.tkp_push_message.util.TKPUtil;

public class MessageMain extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{


    private static final String TAG = "MessageMain";

    /**
     * Incremented once for each unread message in every list answer.
     */
    private int count;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private TextView mNavLeft, mNavRight;
    private MessageMainAdapter mMessageMainAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private DrawerLayout mDrawerLayout;
    private ListView mSideMenuListview;
    private String[] mSideMenuList;

    /**
     * These three lists are replaced with new instances on every non-empty list answer.
     */
    ArrayList<MessageData> currentList = new ArrayList<>();
    ArrayList<MessageData> pastList = new ArrayList<>();
    ArrayList<MessageData> mpsList = new ArrayList<>();


    /**
     * LifeCycle
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);
        initialise();
        setClickListener();
        setTabLayout();

        // The page count is read from the tabs, so setTabLayout must run before the adapter is
        // built.
        mMessageMainAdapter = new MessageMainAdapter(getSupportFragmentManager(), mTabLayout.getTabCount());
        setViewPager();

        // Tab taps move the pager; the page-change listener added in setViewPager moves the tabs
        // on swipes, keeping the two in step.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        mDrawerLayout = findViewById(R.id.dl_activity_main_drawer);

        int seq = getIntent().getIntExtra("seq", -1);

        // opened from a push notification: show that message directly
        if(seq > 0){
            Intent _Intent = new Intent(this, MessageContent.class);
            _Intent.putExtra("id", seq);
            _Intent.putExtra("request_code", StaticValue.INTENT.REQUEST_CODE_MAIN_DATA);
            startActivityForResult(_Intent, StaticValue.INTENT.REQUEST_CODE_MAIN_DATA);
            return;
        }

        // The list goes to the views of the pages, which exist once the pager has laid them out.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                getPushList();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Initialise
     */

    private void initialise(){
        mTabLayout = findViewById(R.id.tab_layout);
        mViewPager = findViewById(R.id.vpPager);
        mNavLeft = findViewById(R.id.navi_left);
        mNavRight = findViewById(R.id.navi_right);
        mSwipeRefreshLayout = findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSideMenuListview = findViewById(R.id.lv_activity_main_nav_list);
        mSideMenuList = getResources().getStringArray(R.array.sidemenu);

        mSideMenuListview.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, mSideMenuList));
        mSideMenuListview.bringToFront();

    }

    @Override
    public void onRefresh() {
        getPushList();
        // The spinner stops as soon as the request starts, not when its answer arrives.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Event meathod
     */

    private void setClickListener() {
        mNavLeft.setOnClickListener(clickListener);
        mNavRight.setOnClickListener(clickListener);
        mSideMenuListview.setOnItemClickListener(itemClickListener);
    }

    private void setTabLayout() {
        mTabLayout.addTab(mTabLayout.newTab().setText("오늘 메시지"));
        mTabLayout.addTab(mTabLayout.newTab().setText("지난 메시지"));
        mTabLayout.addTab(mTabLayout.newTab().setText("생산 메시지"));
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    private void setViewPager() {
        mViewPager.setAdapter(mMessageMainAdapter);
        // A limit of 2 keeps both neighbouring pages alive, so all three fragments stay created
        // whichever page is showing.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
    }

    // 네비게이션이 열려 있을경우 네비게이션을 닫는다.
    @Override
    public void onBackPressed() {


        // Back first closes an open drawer; only a back press with the drawer closed leaves the
        // activity.
        if(mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {


            mDrawerLayout.closeDrawer(Gravity.RIGHT);

        } else {

            super.onBackPressed();

        }

    }


    /**
     *  Event listener
     */

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()){
                case R.id.navi_left :
                    // The left nav button behaves exactly like the back key, including closing an
                    // open drawer.
                    onBackPressed();
                    break;
                case R.id.navi_right:

                    if(mDrawerLayout.isDrawerOpen(Gravity.RIGHT))
                        mDrawerLayout.closeDrawer(Gravity.RIGHT);
                    else
                        mDrawerLayout.openDrawer(Gravity.RIGHT);
                    Log.d("setting","Clicked");
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            switch (position){
                // Preferences are cleared before the login flag is written, so the false flag
                // survives the clear; the badge is reset, and the caller receives
                // RESULT_CODE_LOGOUT.
                case 0:
                    // logout
                    SharedPreferenceUtil.clear(getApplicationContext());
                    SharedPreferenceUtil.putBoolean(getApplicationContext(), "login", false);
                    TKPUtil.setBadge(getApplicationContext(),0);
                    MessageMain.this.setResult(StaticValue.INTENT.RESULT_CODE_LOGOUT);
                    MessageMain.this.finish();
                    break;
            }
        }
    };

    /**
     *  HTTP TASK
     */

    private void getPushList(){
        JSONObject _Request = new JSONObject();
        JSONUtil.put(_Request, "mode", "GetPushList");
        JSONUtil.put(_Request, "service", "zallera.tkp_push_message");
        // The userkey is the phone number from TKPUtil, the same key getPushContent sends.
        JSONUtil.put(_Request, "userkey", TKPUtil.getPhoneNumber(this));

        HttpPostCommAsyncTask _AsyncTask = new HttpPostCommAsyncTask(this, _Request);
        _AsyncTask.setOnHttpPostCommAsyncTaskListener(new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
            @Override
            public void onError(int err_code, String err_msg) {
                LogUtil.LogE(MessageMain.this, err_msg);
            }

            @Override
            public void onResult(String results) {
                JSONObject _Result = JSONUtil.makeJSONObject(results);
                if(_Result == null) {
                    LogUtil.LogE(MessageMain.this, "result is null");
                    return;
                }

                String data = JSONUtil.get(_Result, "data", "");
                try {
                    data = URLDecoder.decode(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                final JSONArray _Jsona = JSONUtil.makeJSONArray(data);
                // An empty or unparsable list returns before the lists are rebuilt, so the
                // previous lists stay as they were.
                if(_Jsona == null || _Jsona.length() == 0)return;


                currentList = new ArrayList<>();
                pastList = new ArrayList<>();
                mpsList = new ArrayList<>();

                for (int i = 0; i < _Jsona.length(); i++) {
                    JSONObject _Jsono = JSONUtil.get(_Jsona, i);

                    int id = JSONUtil.get(_Jsono, "id", -1);
                    String _Title = JSONUtil.get(_Jsono, "title", "");
                    String content = JSONUtil.get(_Jsono, "content", "");
                    String _Tag = JSONUtil.get(_Jsono, "tag", "");
                    String _Date = JSONUtil.get(_Jsono, "date", "");
                    boolean read = JSONUtil.get(_Jsono, "is_read", false);
                    boolean _Image = JSONUtil.get(_Jsono, "image", false);
                    MessageData _MessageData = new MessageData(id, _Tag ,_Title ,_Date , read,_Image , content);

                    // a short date string (time only) means the message is from today
                    if(JSONUtil.get(_Jsono, "date","").length()<6)
                        currentList.add(_MessageData);
                    else{
                        // The cut is at six characters: a five-character date goes to today, six
                        // or more goes to past or production. Production needs the tag to equal
                        // exactly "tag_99;", so a tag holding that code among others lands in
                        // pastList.
                        if(JSONUtil.get(_Jsono, "tag","").equals("tag_99;"))
                            mpsList.add(_MessageData);
                        else
                            pastList.add(_MessageData);
                    }

                    if(!read){
                        count++;
                    }
                }

                // Each list is handed over through a newly created fragment instance rather than
                // through the pages held by the pager.
                new FragmentCurrentList().setList(currentList);
                new FragmentPastList().setList(pastList);
                new FragmentMpsList().setList(mpsList);



            }
        });

        _AsyncTask.execute();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No returned intent means there is nothing to update.
        if(data == null)return;


        int seq = data.getIntExtra("seq", -1);
        boolean is_read;

        switch (resultCode){
            case StaticValue.INTENT.REQUEST_CODE_CURRENT_DATA:
                // seq is positive only when the message was confirmed, because MessageContent adds
                // seq to the result only then.
                if(seq > 0){
                    is_read = data.getBooleanExtra("is_read", false);
                    new FragmentCurrentList().changeList(seq, is_read);
                }
                break;
            case StaticValue.INTENT.REQUEST_CODE_PAST_DATA:
                if(seq > 0){
                    is_read = data.getBooleanExtra("is_read", false);
                    new FragmentPastList().changeList(seq, is_read);
                }
                break;
            case StaticValue.INTENT.REQUEST_CODE_MPS_DATA:
                if(seq > 0){
                    is_read = data.getBooleanExtra("is_read", false);
                    new FragmentMpsList().changeList(seq, is_read);
                }
                break;
            case StaticValue.INTENT.REQUEST_CODE_MAIN_DATA:
                // After a message opened from a push the whole list is fetched, since onCreate
                // skipped the first fetch on that path.
                getPushList();
                break;
        }

    }
}
