/*
 * Shows a dimmed, translucent dialog that lists issues fetched from the server so that a caller
 * can pick one. onCreate sets up the window and binds the list view to the caller's item-click
 * listener, then requests the list. The response fills the view with issue titles and tags each
 * row view with its issue_id, so the click listener can read the chosen issue from the clicked
 * view. An empty or missing list shows a toast and closes the dialog.
 */
package zallera.tkp_push_message.issue;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import zallera.tkp_push_message.R;
import zallera.tkp_push_message.http.HttpPostCommAsyncTask;
import zallera.tkp_push_message.util.JSONUtil;
import zallera.tkp_push_message.util.TKPUtil;

public class BringListDialog extends Dialog
{
    /** ----------------------- 인터페이스 및 클래스 변수 선언 ----------------------- **/
    private static final String TAG = "BringListDialog";
    /** ---------------------------------------------------------------------- **/


    /** ----------------------- 사용자 화면 컴포넌트 변수 선언 ----------------------- **/
    private Context mContext;											// 컨텍스트
    /**
     * Supplied by the caller and attached in initialise; when it is null, rows still show but
     * clicks do nothing.
     */
    private AdapterView.OnItemClickListener mItemClickListener;			// 아이템 클릭 이벤트
    private ListView mlistView;										// 이슈 리스트 뷰
    /** ---------------------------------------------------------------------- **/


    /** ----------------------- 클래스 기본 생성자 및 이벤트 ----------------------- **/
    public BringListDialog(Context context, AdapterView.OnItemClickListener listener)
    {
        // 부모 클래스 생성자 호출
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        mContext = context;
        mItemClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 화면 밝기(라이트) 설정
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // dimAmount runs from 0 to 1, so 0.8 darkens the content behind the dialog strongly.
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);

        // 해당 클래스(Activity)와 XML(View 레이아웃) 연결
        setContentView(R.layout.bring_list);

        // 컴포넌트 초기화 및 이벤트 바인드
        initialise();

        // 이슈 목록 get
        getIssueList();
    }


    /** -------------------------- View Init & Bind Function Area -------------------------- **/
    /**
     * 함수명 : initialise
     * 기   능 : 컨포넌트 초기화 및 이벤트 바인드 처리 함수
     * 매개변수 : 없음
     * 반환값 : 없음
     **/
    private void initialise()
    {
        mlistView = findViewById(R.id.listView);

        if(mItemClickListener != null)
        {
            mlistView.setOnItemClickListener(mItemClickListener);
        }
    }
    /** ---------------------------------------------------------------------- **/


    /** ----------------------- Get Server Function Area ----------------------- **/
    /**
     * 함수명 : getIssueList
     * 기   능 : 서버에 접속하여 이슈목록
     * 매개변수 : 없음
     * 반환값 : 없음
     **/
    private void getIssueList()
    {
        // 이슈 목록 get
        JSONObject jsonParams = new JSONObject();
        // The current user's key is sent as insert_id; the toast below treats an empty result as
        // this user having created no issues.
        JSONUtil.put(jsonParams, "insert_id", TKPUtil.getUserkey(mContext));

        // initialise must already have run, because the result callback fills mlistView.
        TKPUtil.getIssueList(mContext, jsonParams, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener()
        {
            @Override
            public void onError(int err_code, String err_msg)
            {
                // 에러 메시지 출력
                Toast.makeText(mContext, err_msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResult(String result)
            {
                Log.d("devuser", result);
                JSONObject jsonResult = JSONUtil.makeJSONObject(result);
                // list is final so that the adapter's getView can still read it after this
                // callback returns.
                final JSONArray list = JSONUtil.get(jsonResult, "list");

                if(list != null && list.length() != 0)
                {
                    List<String> titleList = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++)
                    {
                        // A row with no title shows an empty string, so positions in titleList
                        // stay aligned with positions in list.
                        titleList.add(JSONUtil.get(JSONUtil.get(list, i), "title", ""));
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, titleList)
                    {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent)
                        {
                            View view = super.getView(position, convertView, parent);
                            // The tag is set on every getView because convertView may be a
                            // recycled row carrying another position's issue_id; -1 marks an entry
                            // with no issue_id.
                            view.setTag(JSONUtil.get(JSONUtil.get(list, position), "issue_id", -1));
                            return view;
                        }
                    };

                    mlistView.setAdapter(adapter);
                }
                else
                {
                    Toast.makeText(mContext, "생성한 이슈가 없습니다", Toast.LENGTH_SHORT).show();
                    // A missing list is handled the same way as an empty one: the dialog closes
                    // right after the toast.
                    BringListDialog.this.dismiss();
                }
            }
        });
    }
    /** ---------------------------------------------------------------------- **/
}
