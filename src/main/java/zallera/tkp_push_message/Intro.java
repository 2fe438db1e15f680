/*
 * Runs the entry screen: on Android 8.0 and later it registers a notification channel, then either
 * skips straight to Main or shows a name and phone-number login form. The skip happens only when
 * TKPUtil reports a saved login and a non-empty stored userkey; in that case the push token is
 * re-sent with saveToken and launch extras are copied onto the Main intent. Otherwise the form is
 * wired up, and a login posts LogInMember through HttpPostCommAsyncTask. A successful login
 * persists the session in TKPUtil, fires LogInSaveToken, and opens Main. The join button opens
 * JoinMember, and a layout listener hides a view while the soft keyboard is up.
 */
package zallera.tkp_push_message;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONObject;

import zallera.tkp_push_message.http.HttpPostCommAsyncTask;
import zallera.tkp_push_message.http.HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener;
import zallera.tkp_push_message.util.DialogUtil;
import zallera.tkp_push_message.util.JSONUtil;
import zallera.tkp_push_message.util.LogUtil;
import zallera.tkp_push_message.util.SharedPreferenceUtil;
import zallera.tkp_push_message.util.TKPUtil;

public class Intro extends Activity {
	private LinearLayout mLinearLayout;
	private ImageButton mLoginButton;
	private ImageButton mJoinMemberButton;
	private EditText mNameEditText;
	private EditText mPhoneNumberEditText;
	private InputMethodManager imm;
	/**
	 * Written only by the global-layout callback; it records whether the keyboard was judged open
	 * on the previous layout pass, so the hidden view is made visible again only on the transition
	 * back.
	 */
	private boolean isOpened = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);
		
		// NotificationChannel exists only from API 26, so older devices skip channel setup
		// entirely; their notifications don't use channels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	        NotificationChannel channel = new NotificationChannel("channel_id", "\ud0dc\uacbd \ud3ec\ub9ac\ub9c8 \uc54c\ub78c", NotificationManager.IMPORTANCE_DEFAULT);
	        
	        // 채널에 다양한 정보 설정
	        channel.setDescription("\ud0dc\uacbd \ud3ec\ub9ac\ub9c8\uc5d0\uc11c \ubcf4\ub0b4\ub294 \uc54c\ub78c\uc785\ub2c8\ub2e4.");
	        // 채널에 빛색상 설정
	        channel.enableLights(true);
	        channel.setLightColor(Color.GREEN);
	        channel.enableVibration(true);
	        // Android reads the pattern as alternating off/on durations in milliseconds, starting
	        // with a delay: wait 100, vibrate 200, wait 100, vibrate 200.
	        channel.setVibrationPattern(new long[] {100, 200, 100, 200});
	        // 잠금화면에서 보이게 설정
	        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
	        
	        // Notification Channel을 Notification Manager에 등록
	        if (notificationManager != null)
	        	notificationManager.createNotificationChannel(channel);
	    }

		// The saved login flag alone is not enough to skip the form; the stored userkey must also
		// be non-empty.
		if (TKPUtil.getIsLogin(this)) {
			String userkey = TKPUtil.getUserkey(this);
			Log.d("tkpdebug", "userkey : " + userkey);
			if (userkey != null && userkey.length() > 0) {
				// The stored phone number is sent as the first argument, which saveToken posts as
				// "userkey"; the stored userkey goes second and is posted as "ruserkey".
				saveToken(TKPUtil.getPhoneNumber(this), userkey);
				
				Intent intent = new Intent(Intro.this, Main.class);
				// getIntExtra returns -1 when the launching intent has no "seq", so only positive
				// values are forwarded. For example, seq=15 reaches Main, while an absent extra
				// gives -1 and nothing is added.
				int seq = getIntent().getIntExtra("seq", -1);
				if (seq > 0)
					intent.putExtra("seq", seq);

				int issue_id = getIntent().getIntExtra("issue_id",-1);
				Log.d("tkpdebug","issue_id:"+issue_id);
				// "type" is copied only together with a positive issue_id; with issue_id absent
				// (-1), any type extra is dropped.
				if (issue_id > 0) {
					intent.putExtra("issue_id",issue_id);
					intent.putExtra("type", getIntent().getStringExtra("type"));
				}

				startActivity(intent);
				// Finishing removes Intro from the back stack, so Back from Main doesn't return to
				// the login form.
				finish();
			} else {
	    		// Reached when the login flag is set but the stored userkey is empty. This
	    		// happens, for example, after a login whose response carried no "userkey" field,
	    		// because login then stores "". The user sees a toast and the normal form.
	    		Toast.makeText(Intro.this, "\uc0c8\ub85c\uc6b4 \uae30\ub2a5\uc774 \ucd94\uac00\ub418\uc5c8\uc2b5\ub2c8\ub2e4.\n\ub2e4\uc2dc \ub85c\uadf8\uc778\ud574 \uc8fc\uc138\uc694.", Toast.LENGTH_SHORT).show();
	    		initialise();
				setClickListener();
				setListenerToRootView();
			}
		} else {
			initialise();
			setClickListener();
			setListenerToRootView();
		}
	}

	/**
	 * Must run before setClickListener and hideKeyboard, since both dereference the views and the
	 * InputMethodManager looked up here.
	 */
	private void initialise() {
		mLinearLayout = findViewById(R.id.intro_layout);
		mLoginButton = findViewById(R.id.login_button);
		mJoinMemberButton = findViewById(R.id.join_member_button);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		mNameEditText = findViewById(R.id.name_edittext);
		// Starting unfocusable in touch mode keeps either field from taking focus, and so raising
		// the keyboard, as soon as the screen opens. The touch listener below turns focus back on
		// at the first tap.
		mNameEditText.setFocusableInTouchMode(false);
		mNameEditText.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mNameEditText.setFocusableInTouchMode(true);
				mNameEditText.requestFocus();
				// Returning false leaves the event unconsumed, so the EditText still handles the
				// same tap normally, placing the cursor and showing the keyboard.
				return false;
			}
		});
		
		mPhoneNumberEditText = findViewById(R.id.phonenumber_edittext);
		mPhoneNumberEditText.setFocusableInTouchMode(false);
		mPhoneNumberEditText.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mPhoneNumberEditText.setFocusableInTouchMode(true);
				mPhoneNumberEditText.requestFocus();
				return false;
			}
		});
		
	}
	
	private void setClickListener() {
		mLoginButton.setOnClickListener(clickListener);
		mJoinMemberButton.setOnClickListener(clickListener);
		mLinearLayout.setOnClickListener(clickListener);
	}
	
	/**
	 * One listener serves all three clickable views and dispatches on the clicked view's id.
	 * Tapping the background layout hides the keyboard.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.intro_layout:
				hideKeyboard();
				break;
			
			case R.id.login_button: {
				String name = mNameEditText.getText().toString();
				String phone_no = mPhoneNumberEditText.getText().toString();
				
				// Name is checked before phone number, so only the first missing field is
				// reported. Only length zero is rejected; input made of spaces passes to login.
				if (name.length() == 0) {
					DialogUtil.showDefaultAlertDialog(Intro.this, "\uc774\ub984\uc744 \uc785\ub825\ud574 \uc8fc\uc138\uc694", null);
				} else if (phone_no.length() == 0) {
					DialogUtil.showDefaultAlertDialog(Intro.this, "\uc804\ud654\ubc88\ud638\ub97c \uc785\ub825\ud574 \uc8fc\uc138\uc694", null);
				} else {
					login(name, phone_no);
				}
				break;
			}
				
			case R.id.join_member_button: {
				Intent intent = new Intent(Intro.this, JoinMember.class);
				startActivity(intent);
				hideKeyboard();
			break;
		}
				
			}
			
		}
	};
	
	/**
	 * Compares the window's root height with the content view's height on every layout pass and
	 * hides R.id.test while the difference suggests an open keyboard.
	 */
	public void setListenerToRootView(){
        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {


                // With a root view 1920 px tall and content shrunk to 1200 px, heightDiff is 720,
                // so the view is hidden. When the content grows back to 1850 px the difference
                // drops to 70, and the view is restored only because isOpened was true.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if(heightDiff>100){ // if more than 100 pixels, its probably a keyboard...
                    findViewById(R.id.test).setVisibility(View.GONE);
                    if(!isOpened){

                    }
                    isOpened = true;
                }else if(isOpened){
                    isOpened = false;
                    findViewById(R.id.test).setVisibility(View.VISIBLE);
                }
            }
        });
    }
	
	/**
	 * hideSoftInputFromWindow acts on the window that owns the given token; the call is repeated
	 * with the token of each clickable view.
	 */
	private void hideKeyboard() {
		imm.hideSoftInputFromWindow(mJoinMemberButton.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mLoginButton.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mLinearLayout.getWindowToken(), 0);
	}

	/**
	 * Registers the push token right after a successful login. The token is read from
	 * SharedPreferenceUtil at call time. The phone number is sent as both "phone_no" and
	 * "userkey".
	 */
	private void loginSaveToken(String name, String phone_no) {
  Log.d("getRegistrationId", "getPushToken() start - " + SharedPreferenceUtil.getRegistrationId(this));

  String token = SharedPreferenceUtil.getRegistrationId(this);
		JSONObject obj = new JSONObject();
		JSONUtil.put(obj, "mode", "LogInSaveToken");
		JSONUtil.put(obj, "service", "zallera.tkp_push_message");
		JSONUtil.put(obj, "name", name);
		JSONUtil.put(obj, "phone_no",  phone_no);
		JSONUtil.put(obj, "token", token);
		JSONUtil.put(obj, "userkey", phone_no);
		JSONUtil.put(obj, "ostype", 2);
		JSONUtil.put(obj, "mtype", 2);
		
		HttpPostCommAsyncTask httpPostCommAsyncTask = new HttpPostCommAsyncTask(this, obj);
		httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(new OnHttpPostCommAsyncTaskListener() {

			// Failures and results are only logged here; the login flow has already moved on and
			// does not wait for this request.
			@Override
			public void onError(int err_code, String err_msg) {
				LogUtil.LogE(getApplicationContext(), "err_code : " + err_code + ", err_msg : " + err_msg);
			}

			@Override
			public void onResult(String json_str) {
				LogUtil.LogD(getApplicationContext(), "---------------------------Intro userkey : " + json_str);
			}
		});
		
		httpPostCommAsyncTask.execute();
	}
	
	
	
	/**
	 * Only this request's outcome decides whether the user gets in. Persisting the session and
	 * opening Main happen in onResult, after the server answers.
	 */
	private void login(String name, String phone_no) {
		JSONObject obj = new JSONObject();
		JSONUtil.put(obj, "mode", "LogInMember");
		JSONUtil.put(obj, "service", "zallera.tkp_push_message");
		JSONUtil.put(obj, "name", name);
		JSONUtil.put(obj, "phone_no",  phone_no);
		LogUtil.LogD(this, name);
		LogUtil.LogD(this, phone_no);
		
		
		HttpPostCommAsyncTask httpPostCommAsyncTask = new HttpPostCommAsyncTask(this, obj);
		httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(new OnHttpPostCommAsyncTaskListener() {

			@Override
			public void onError(int err_code, String err_msg) {
				LogUtil.LogE(Intro.this, "err_code : " + err_code + ", err_msg : " + err_msg);
				DialogUtil.showDefaultAlertDialog(Intro.this, "\ub4f1\ub85d\ub41c \ud68c\uc6d0\uc774 \uc544\ub2d9\ub2c8\ub2e4", null);
			}

			@Override
			public void onResult(String json_str) {
				LogUtil.LogD(Intro.this, "---------------------------Intro userkey : " + json_str);
				Toast.makeText(getApplicationContext(), "\ub85c\uadf8\uc778\uc5d0 \uc131\uacf5\ud558\uc168\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
				// The token request starts asynchronously and is not awaited. It uses the name and
				// phone passed in, so it does not depend on the TKPUtil writes that follow.
				loginSaveToken(name, phone_no);
				TKPUtil.setIsLogin(getApplicationContext(), true);
				TKPUtil.setName(getApplicationContext(), name);
				TKPUtil.setPhoneNumber(getApplicationContext(), phone_no);
				JSONObject obj = JSONUtil.makeJSONObject(json_str);
				// Falls back to "" when the response has no "userkey". An empty stored key makes
				// the next launch show the form again instead of skipping to Main.
				String userkey = JSONUtil.get(obj, "userkey", "");
				TKPUtil.setUserkey(getApplicationContext(), userkey);
				Intent intent = new Intent(Intro.this, Main.class);
				// Main receives the whole response string under "userkey", not the extracted value
				// stored just above.
				intent.putExtra("userkey", json_str);
				startActivity(intent);
				finish();
			}
		});
		
		httpPostCommAsyncTask.execute();
	}
	
	/**
	 * Posts a SaveToken request whose result is only logged. The first parameter is posted as
	 * "userkey" and the second as "ruserkey".
	 */
	private void saveToken(String userkey, String r_userkey) {
  Log.d("getRegistrationId", "getPushToken() start - " + SharedPreferenceUtil.getRegistrationId(this));

  String token = SharedPreferenceUtil.getRegistrationId(this);

		JSONObject obj = new JSONObject();
		JSONUtil.put(obj, "mode", "SaveToken");
		JSONUtil.put(obj, "service", "zallera.tkp_push_message");
		JSONUtil.put(obj, "token", token);
		JSONUtil.put(obj, "userkey", userkey);
		JSONUtil.put(obj, "ruserkey", r_userkey);
		JSONUtil.put(obj, "ostype", 2);
		JSONUtil.put(obj, "mtype", 2);
		
		HttpPostCommAsyncTask httpPostCommAsyncTask = new HttpPostCommAsyncTask(this, obj);
		httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(new OnHttpPostCommAsyncTaskListener() {

			@Override
			public void onError(int err_code, String err_msg) {
				LogUtil.LogE(getApplicationContext(), "err_code : " + err_code + ", err_msg : " + err_msg);
			}

			@Override
			public void onResult(String json_str) {
				LogUtil.LogD(getApplicationContext(), "---------------------------Intro userkey : " + json_str);
			}
		});
		
		httpPostCommAsyncTask.execute();
	}
}
