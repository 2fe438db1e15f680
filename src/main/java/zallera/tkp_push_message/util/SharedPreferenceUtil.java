/*
 * Static read and write helpers for the app's preferences. Most methods open the file named by
 * StaticValue.SHARED_PREFERENCES.NAME in private mode, and the puts and removes write with
 * commit(). The stored keys include "sessionId" from HttpRequestUtil and "issueId" from
 * ForcedTerminationService. The registration-ID pair behaves differently: putRegistrationId writes
 * to a separate file, while getRegistrationId reads the token from Firebase rather than from
 * storage.
 */
package zallera.tkp_push_message.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import zallera.tkp_push_message.Static.StaticValue;

public class SharedPreferenceUtil {
    static public void putBoolean(Context context, String key, boolean value) {

        SharedPreferences sp_prefs = context.getSharedPreferences(StaticValue.SHARED_PREFERENCES.NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp_prefs.edit();
        edit.putBoolean(key, value);
        // commit() writes to disk synchronously and blocks the calling thread. Its success flag is
        // ignored.
        edit.commit();
    }

    static public boolean getBoolean(Context context, String key, boolean defValue) {
        SharedPreferences sp_prefs = context.getSharedPreferences(StaticValue.SHARED_PREFERENCES.NAME, Context.MODE_PRIVATE);
        return sp_prefs.getBoolean(key, defValue);
    }


    static public void putInt(Context context, String key, int value) {
        SharedPreferences sp_prefs = context.getSharedPreferences(StaticValue.SHARED_PREFERENCES.NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp_prefs.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    static public int getInt(Context context, String key, int defValue) {
        SharedPreferences sp_prefs = context.getSharedPreferences(StaticValue.SHARED_PREFERENCES.NAME, Context.MODE_PRIVATE);
        return sp_prefs.getInt(key, defValue);
    }

    static public void putString(Context context, String key, String value) {
        SharedPreferences sp_prefs = context.getSharedPreferences(StaticValue.SHARED_PREFERENCES.NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp_prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }

    static public void removeString(Context context, String key) {
        SharedPreferences sp_prefs = context.getSharedPreferences(StaticValue.SHARED_PREFERENCES.NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp_prefs.edit();
        // remove() deletes the key whatever its stored type, not only string values.
        edit.remove(key);
        edit.commit();
    }

    static public String getString(Context context, String key, String defValue) {
        SharedPreferences sp_prefs = context.getSharedPreferences(StaticValue.SHARED_PREFERENCES.NAME, Context.MODE_PRIVATE);
        return sp_prefs.getString(key, defValue);
    }

    static public void clear(Context context) {
        SharedPreferences sp_prefs = context.getSharedPreferences(StaticValue.SHARED_PREFERENCES.NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp_prefs.edit();
        // Wipes every key in the main file, including "sessionId" and "issueId". The separate
        // registration-ID file is untouched.
        edit.clear();
        edit.commit();
    }

    public static void putRegistrationId(Context context, String value) {
        // Writes to its own file, so clear() and the main getters never see this value.
        SharedPreferences sp_prefs = context.getSharedPreferences("polycube_push", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp_prefs.edit();
        edit.putString("registration_id", value);
        edit.commit();
    }

    public static String getRegistrationId(Context context) {
        // Ignores the stored value and asks Firebase for the current token, which is null until
        // one has been generated.
        return FirebaseInstanceId.getInstance().getToken();
    }
}
