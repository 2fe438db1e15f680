/*
 * Handles Firebase token refresh by fetching the current registration token and logging it.
 * handleRegistration compares that token with the one kept in shared preferences, stores a changed
 * token, and when the user is logged in sends it to the push API with mode SaveToken through
 * HttpPostCommAsyncTask, whose outcome is only logged.
 */
package zallera.tkp_push_message.http;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONObject;

import zallera.tkp_push_message.Static.StaticValue;
import zallera.tkp_push_message.util.JSONUtil;
import zallera.tkp_push_message.util.LogUtil;
import zallera.tkp_push_message.util.SharedPreferenceUtil;
import zallera.tkp_push_message.util.TKPUtil;

/**
 * 토큰이 변경될 경우 호출되는 서비스
 */

public class TkpFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "TIIS";

    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, FirebaseInstanceId.getInstance().getToken());
    }


    private void handleRegistration(final Context context) {
        String registration_id = FirebaseInstanceId.getInstance().getToken();
        String saved_registration_id = SharedPreferenceUtil.getRegistrationId(context);

        Log.d(TAG, "saved_registration_id:" + saved_registration_id);

        // The request goes out only when the token changed and the login flag is true; an
        // unchanged token sends nothing.
        if (!saved_registration_id.equals(registration_id)) {
            SharedPreferenceUtil.putRegistrationId(context, registration_id);

            boolean is_login = SharedPreferenceUtil.getBoolean(context, StaticValue.SHARED_PREFERENCES.KEY_LOGIN, false);

            Log.d("dev_log", "is_login:" + is_login);
            if (is_login) {
                JSONObject params = new JSONObject();
                JSONUtil.put(params, "mode", StaticValue.HTTP.MODE_SAVE_TOKEN);
                JSONUtil.put(params, "service", "zallera.tkp_push_message");
                JSONUtil.put(params, "token", registration_id);
                // The userkey field is filled from TKPUtil.getPhoneNumber, and since no URL is
                // passed the request goes to the default StaticValue.URL.
                JSONUtil.put(params, "userkey", TKPUtil.getPhoneNumber(context)); // 개인정보 입력
                JSONUtil.put(params, "ostype", 2);
                JSONUtil.put(params, "mtype", 2);
                HttpPostCommAsyncTask task = new HttpPostCommAsyncTask(context, params);
                task.setOnHttpPostCommAsyncTaskListener(new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
                    @Override
                    public void onError(int err_code, String err_msg) {
                        LogUtil.LogE(context, "err_code : " + err_code + ", err_msg : " + err_msg);
                    }

                    @Override
                    public void onResult(String res) {
                        LogUtil.LogD(context, "---------------------------Intro userkey : " + res);
                    }
                });
                // The task runs asynchronously, so this method returns before the server answers;
                // the new token is already saved locally even if the request then fails.
                task.execute();
            }
        }
    }
}
