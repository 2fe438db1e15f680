/*
 * When the app's task is removed from the recent-apps list, resets the stored "issueId" preference
 * to -1 and then stops the service itself.
 */
package zallera.tkp_push_message.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import zallera.tkp_push_message.util.SharedPreferenceUtil;

public class ForcedTerminationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be used as a started service.
        return null;
    }

    /**
     *  app kill 했을 때 clear
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        SharedPreferenceUtil.putInt(getApplicationContext(), "issueId", -1);
        stopSelf();
    }

}
