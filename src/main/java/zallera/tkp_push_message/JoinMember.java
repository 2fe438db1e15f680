/*
 * Runs a membership application form: name, phone number, and a department chosen from a spinner.
 * On creation it wires up the views and then requests the department list (GetGroupInfo)
 * asynchronously. The response fills the spinner labels and the parallel group_id list, keeping
 * the two in the same order. Pressing apply validates the inputs, maps the spinner position to a
 * department id, and posts ApplyMember. A success shows a toast and finishes the activity, while
 * specific error codes select specific alert messages.
 */
package zallera.tkp_push_message;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import zallera.tkp_push_message.http.HttpPostCommAsyncTask;
import zallera.tkp_push_message.http.HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener;
import zallera.tkp_push_message.util.DialogUtil;
import zallera.tkp_push_message.util.JSONUtil;
import zallera.tkp_push_message.util.LogUtil;

/**
 * 구성원 등록신청
 */
public class JoinMember extends Activity {
	/**
	 * Error codes compared against err_code in applyMember's onError; each selects its own alert
	 * text, and any other code selects a generic one.
	 */
	private static final int CODE_NOT_MEMBER = 401;
	private static final int CODE_ALREADY_APPLIED = 402;
	private LinearLayout mLinearLayout;
	private EditText mNameEdittext;
	private EditText mPhonenumberEdittext;
	private Spinner mDepartmentSpinner;
	private ImageButton mApplyButton;
	private InputMethodManager imm;
	/**
	 * Department ids in the same order as the spinner labels, so index i is the id of spinner row
	 * i. The list stays empty until getGroup's response arrives.
	 */
	private ArrayList<String> group_id = new ArrayList<String>();
	boolean isOpened = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.join_member);
		initialise();
		setClickListener();
		setListenerToRootView();
        // Runs last and returns before the data arrives; until then the spinner has no adapter and
        // group_id is empty, which the apply validation checks for.
        getGroup();
	}

	private void initialise() {
		mNameEdittext = findViewById(R.id.name_edittext);
		// Fields start unfocusable in touch mode so the keyboard doesn't pop up on entry. A tap
		// re-enables focus, and returning false lets the EditText still handle that tap.
		mNameEdittext.setFocusableInTouchMode(false);
		mNameEdittext.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mNameEdittext.setFocusableInTouchMode(true);
				mNameEdittext.requestFocus();
				return false;
			}
		});
		
		mPhonenumberEdittext = findViewById(R.id.phonenumber_edittext);
		mPhonenumberEdittext.setFocusableInTouchMode(false);
		mPhonenumberEdittext.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mPhonenumberEdittext.setFocusableInTouchMode(true);
				mPhonenumberEdittext.requestFocus();
				return false;
			}
		});
		
		mDepartmentSpinner = findViewById(R.id.department_spinner);
		mApplyButton = findViewById(R.id.apply_button);
		mLinearLayout = findViewById(R.id.join_member_layout);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	private void setClickListener() {
		mApplyButton.setOnClickListener(clickListener);
		mLinearLayout.setOnClickListener(clickListener);
	}
	
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.join_member_layout:
				hideKeyboard();
				break;

			case R.id.apply_button: {
				String name = mNameEdittext.getText().toString();
				String phone_no = mPhonenumberEdittext.getText().toString();
				
				if (name.length() == 0) {
					DialogUtil.showDefaultAlertDialog(JoinMember.this, "\uc774\ub984\uc744 \uc785\ub825\ud574 \uc8fc\uc138\uc694", null);
					// Focus is moved to the empty field so the user can type into it once the
					// alert is dismissed.
					mNameEdittext.requestFocus();
				} else if (phone_no.length() == 0)  {
					DialogUtil.showDefaultAlertDialog(JoinMember.this, "\uc804\ud654\ubc88\ud638\ub97c \uc785\ub825\ud574 \uc8fc\uc138\uc694", null);
					mPhonenumberEdittext.requestFocus();
				} else if (group_id.isEmpty()) {
					// No department to choose: the departments did not load.
					DialogUtil.showDefaultAlertDialog(JoinMember.this, "\ubd80\uc11c \uc815\ubcf4\ub97c \uac00\uc838\uc624\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4", null);
				} else {
					hideKeyboard();
					// ArrayAdapter reports an item's position as its id, so the selected id is the
					// spinner row index into group_id. For example, with ids ["7","9"] and the
					// second row chosen, the id is 1 and "9" is sent.
					String selected_group_id = group_id.get((int)mDepartmentSpinner.getSelectedItemId());
					applyMember(name, phone_no, selected_group_id);
				}
				
				break;
			}
				
			default:
				break;
			}
		}
	};
	
	private void hideKeyboard() {
		imm.hideSoftInputFromWindow(mApplyButton.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mLinearLayout.getWindowToken(), 0);
	}
	
	 public void setListenerToRootView(){
	        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
	        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

	            @Override
	            public void onGlobalLayout() {


	                // Hides the logo while the keyboard seems open, using the same height
	                // comparison as the entry screen, and shows it again once isOpened flips back.
	                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
	                if(heightDiff>100){ // if more than 100 pixels, its probably a keyboard...
	                    findViewById(R.id.logo).setVisibility(View.GONE);
	                    if(!isOpened){

	                    }
	                    isOpened = true;
	                }else if(isOpened){
	                    isOpened = false;
	                    findViewById(R.id.logo).setVisibility(View.VISIBLE);
	                }
	            }
	        });
	    }
	
	//부서 정보 얻어오기
    private void getGroup() {
        //HTTP
        JSONObject obj = new JSONObject();
        JSONUtil.put(obj, "mode", "GetGroupInfo");
        JSONUtil.put(obj, "service", "zallera.tkp_push_message");

        HttpPostCommAsyncTask httpPostCommAsyncTask = new HttpPostCommAsyncTask(this, obj);
        httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(new OnHttpPostCommAsyncTaskListener() {

            @Override
            public void onError(int err_code, String err_msg) {
                LogUtil.LogD(JoinMember.this, "err_code : " + err_code + ", err_msg : " + err_msg);
                DialogUtil.showDefaultAlertDialog(JoinMember.this, "\ubd80\uc11c \uc815\ubcf4\ub97c \uac00\uc838\uc624\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4", null);
            }

            @Override
            public void onResult(String json_str) {
                LogUtil.LogD(JoinMember.this, "json_str : " + json_str);

                try {
                    // The response is URL-decoded before parsing, so percent escapes become
                    // characters. URLDecoder also turns "+" into a space, so "a%20b" and "a+b"
                    // both become "a b".
                    String utf8_json_str = URLDecoder.decode(json_str, "UTF-8");
                    JSONObject obj = JSONUtil.makeJSONObject(utf8_json_str);

                    ArrayList<String> item = new ArrayList<String>();
                    JSONArray group = JSONUtil.get(obj, "group");

                    // Each element adds its label and its id at the same index of item and
                    // group_id; a missing field becomes "".
                    for (int i = 0; i < group.length(); i++) {

                        JSONObject group_info = JSONUtil.get(group, i);

                        if (i >= 0) {
                            item.add(JSONUtil.get(group_info, "dept_name", ""));
                            group_id.add(JSONUtil.get(group_info, "dept_id", ""));
                        }

                    }

                    // Setting the adapter here replaces the spinner's contents with the labels
                    // collected above, shown using the spinner_style row layout.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_style, item);
                    mDepartmentSpinner.setAdapter(adapter);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        httpPostCommAsyncTask.execute();


    }
	
	/**
	 * Sends the chosen department id with the name and phone number. The outcome is reported only
	 * through the listener callbacks.
	 */
	private void applyMember(String name, String phone_no, String group_id) {
		JSONObject obj = new JSONObject();
		JSONUtil.put(obj, "mode", "ApplyMember");
		JSONUtil.put(obj, "service", "zallera.tkp_push_message");
		JSONUtil.put(obj, "group_id", group_id);
		JSONUtil.put(obj, "name", name);
		JSONUtil.put(obj, "phone_no",  phone_no);
		
		HttpPostCommAsyncTask httpPostCommAsyncTask = new HttpPostCommAsyncTask(this, obj);
		httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(new OnHttpPostCommAsyncTaskListener() {

			@Override
			public void onError(int err_code, String err_msg) {
				LogUtil.LogD(JoinMember.this, "err_code : " + err_code + ", err_msg : " + err_msg);
				String err_msg_user = null;
				// For example, err_code 402 selects the CODE_ALREADY_APPLIED text, while 500 falls
				// to the default message.
				switch (err_code) {
				case CODE_NOT_MEMBER:
					err_msg_user = "\ub4f1\ub85d\ub418\uc9c0 \uc54a\uc740 \uad6c\uc131\uc6d0\uc785\ub2c8\ub2e4\n\uad6c\uc131\uc6d0 \uc815\ubcf4\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694";
					break;
					
				case CODE_ALREADY_APPLIED:
					err_msg_user = "\uc774\ubbf8 \uc0ac\uc6a9\uc2e0\uccad\uc774 \uc644\ub8cc\ub418\uc5c8\uc2b5\ub2c8\ub2e4";
					break;

				default:
					err_msg_user = "\uc0ac\uc6a9\uc2e0\uccad\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4";
					break;
				}
				
				DialogUtil.showDefaultAlertDialog(JoinMember.this, err_msg_user, null);
			}

			@Override
			public void onResult(String json_str) {
				LogUtil.LogD(JoinMember.this, "json_str : " + json_str);
				Toast.makeText(getApplicationContext(), "\uc0ac\uc6a9\uc2e0\uccad\uc774 \uc644\ub8cc\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
				// Finishing returns to the activity below it, which is Intro when the screen was
				// opened from Intro's join button.
				finish();
			}
		});
		
		httpPostCommAsyncTask.execute();
	}
}
