/*
 * Gathers the app's shared static helpers: device and package queries, values kept in shared
 * preferences, per-issue draft text, date conversion, a lazily built tag table, and one POST call
 * per server endpoint. The preference getters and setters go through SharedPreferenceUtil with
 * fixed keys, and the stored userkey read from there fills the body of many requests. Each request
 * method builds a JSONObject, gives it and an endpoint to HttpPostCommAsyncTask, attaches the
 * caller's listener and starts the task, so results reach the caller only through that listener.
 * setIssueCodes must fill the shared issue-code table before getIssueCodeInfo reads it.
 */
package zallera.tkp_push_message.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zallera.tkp_push_message.R;
import zallera.tkp_push_message.http.HttpPostCommAsyncTask;
import zallera.tkp_push_message.http.HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener;

public class TKPUtil {
    /**
     * Cache for getTagInfo, built on its first call and then kept for the life of the process;
     * each value is a two-item list of an optional label and a drawable resource id.
     */
    public static HashMap<String, ArrayList<Object>> list = null;
    /**
     * Issue code table shared by every caller; it stays null until setIssueCodes stores the
     * server's response, and getIssueCodeInfo reads it.
     */
    public static JSONObject issueCodes;

    /**
     * Returns true if a mobile, Wi-Fi or WiMAX connection is up; otherwise it logs, shows an alert
     * dialog on the given context and returns false, so callers only need to stop their work.
     */
    public static boolean checkNetworkState(Context context) {

        boolean result = true;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getNetworkInfo can return null for a network type the device does not support, so every
        // result is checked for null before use.
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo wimax = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

        boolean isWimax = false;
        if (wimax != null) {
            isWimax = wimax.isConnected();
        }

        // Fails only when none of the three connections is up; one connected transport is enough.
        if ((mobile == null || !mobile.isConnected()) && (wifi == null || !wifi.isConnected()) && !isWimax) {
            LogUtil.LogE(context, "Network Error!!");
            DialogUtil.showAlertDialog(
                    context, context.getString(R.string.str_dialog_title),
                    context.getString(R.string.str_network_err),
                    context.getString(R.string.str_dialog_ok), null, null);
            result = false;
        }

        return result;
    }

    /**
     * Checks only activities that answer a launcher MAIN intent, so a package with no launcher
     * activity is reported as not installed.
     */
    public static boolean getIsHaveApp(Context context, String packageName) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> pkgAppsList = context.getPackageManager() .queryIntentActivities(mainIntent, 0);

        // Stops at the first activity whose package matches; a package with several launcher
        // entries still returns true once.
        for (int i = 0; i < pkgAppsList.size(); i++) {
            ResolveInfo info = pkgAppsList.get(i);
            if (packageName.equals(info.activityInfo.packageName)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns the package name as the package manager reports it for this context, or null if the
     * lookup throws NameNotFoundException.
     */
    public static String getPackageName(Context context)  {

        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * On a failed lookup a fixed version string is returned instead of null, so callers can always
     * send or show a value.
     */
    public static String getVersionName(Context context) {

        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "2.0.0";
        }
    }

    /**
     * versionCode is turned into a String to match the other version getter; a fixed string is
     * returned if the lookup fails.
     */
    public static String getVersionCode(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "10";
        }
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * Login flag kept under the "login" preference key; false until setIsLogin stores true.
     */
    public static boolean getIsLogin(Context context) {
        return SharedPreferenceUtil.getBoolean(context, "login", false);
    }

    public static void setIsLogin(Context context, boolean isLogin) {
        SharedPreferenceUtil.putBoolean(context, "login", isLogin);
    }

    /**
     * Each of these getters returns an empty string when nothing has been stored under its key
     * yet.
     */
    public static String getName(Context context) {
        return SharedPreferenceUtil.getString(context, "name", "");
    }

    public static void setName(Context context, String name) {
        SharedPreferenceUtil.putString(context, "name", name);
    }

    public static String getPhoneNumber(Context context) {
        return SharedPreferenceUtil.getString(context, "phone_no", "");
    }

    public static void setPhoneNumber(Context context, String phone_no) {
        SharedPreferenceUtil.putString(context, "phone_no", phone_no);
    }

    /**
     * The userkey is read fresh on each call, so the request methods below send an empty userkey
     * when none has been stored.
     */
    public static String getUserkey(Context context) {
        return SharedPreferenceUtil.getString(context, "userkey", "");
    }

    public static void setUserkey(Context context, String userkey) {
        SharedPreferenceUtil.putString(context, "userkey", userkey);
    }

    /**
     * Last count stored by setBadge; 0 when none has been stored yet.
     */
    public static int getBadge(Context context) {
        return SharedPreferenceUtil.getInt(context, "badge", 0);
    }

    /**
     * A negative count is ignored: no broadcast is sent and the stored value is unchanged.
     */
    public static void setBadge(Context context, int badge) {

        if (badge >= 0) {
            // Announces the new count through the BADGE_COUNT_UPDATE broadcast action, naming this
            // package and its launch class so the launcher can find the right icon.
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", badge);
            intent.putExtra("badge_count_package_name", "zallera.tkp_push_message");
            intent.putExtra("badge_count_class_name", "zallera.tkp_push_message.Intro");
            context.sendBroadcast(intent);

            // The count is saved after the broadcast, so getBadge returns the value that was last
            // sent.
            SharedPreferenceUtil.putInt(context, "badge", badge);

        }
    }

    /**
     * Finds the saved draft text for one issue in a JSON array of {issue_id, issue_talk} objects
     * stored as a single preference string; returns an empty string if nothing matches.
     */
    public static String getIssueTalkText(Context context, int issueId) {
        String result = "";

        String issueTalkTextStr = SharedPreferenceUtil.getString(context, "issue_talk_text", "");

        JSONArray issueTalkTextJson = null;

        try {
            // When nothing is stored the preference is an empty string, which fails to parse; the
            // exception is caught and the null check below returns the empty result.
            issueTalkTextJson = new JSONArray(issueTalkTextStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (issueTalkTextJson == null) {
            return result;
        }

        for (int i = 0; i < issueTalkTextJson.length(); i++) {
            JSONObject tmpJson = JSONUtil.get(issueTalkTextJson, i);
            // The first entry with a matching issue_id wins; setIssueTalkText keeps at most one
            // entry per issue.
            if (issueId == JSONUtil.get(tmpJson, "issue_id", 0)) {
                result = JSONUtil.get(tmpJson, "issue_talk", "");
                break;
            }
        }

        return result;
    }

    /**
     * Saves, replaces or clears the draft text for one issue in the same stored JSON array that
     * getIssueTalkText reads.
     */
    public static void setIssueTalkText(Context context, int issueId, String issueTalkText) {
        String issueTalkTextStr = SharedPreferenceUtil.getString(context, "issue_talk_text", "");

        JSONArray issueTalkTextJson = null;

        try {
            issueTalkTextJson = new JSONArray(issueTalkTextStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (issueTalkTextJson == null) {
            // A missing or unparsable stored value starts a new empty array, so the next save
            // writes valid JSON.
            issueTalkTextJson = new JSONArray();
        }

        // Drops entries from the front, which holds the oldest drafts because new ones are
        // appended at the end; for example 13 entries lose the first 3 and 10 remain.
        while (issueTalkTextJson.length() > 10) {
            issueTalkTextJson.remove(0);
        }


        // Any earlier entry for the same issue is removed, so a re-saved draft moves to the end of
        // the array instead of being duplicated.
        for (int i = 0; i < issueTalkTextJson.length(); i++) {
            JSONObject tmpJson = JSONUtil.get(issueTalkTextJson, i);
            if (issueId == JSONUtil.get(tmpJson, "issue_id", 0)) {
                issueTalkTextJson.remove(i);
                break;
            }
        }

        // A null or empty text only removes the old entry, which is how a draft is cleared.
        if (issueTalkText != null && !"".equals(issueTalkText)) {
            JSONObject issueTalkJson = new JSONObject();
            JSONUtil.put(issueTalkJson, "issue_id", issueId);
            JSONUtil.put(issueTalkJson, "issue_talk", issueTalkText);
            issueTalkTextJson.put(issueTalkJson);
        }

        // The whole array is written back as one string on every call, including when only a
        // removal took place.
        SharedPreferenceUtil.putString(context, "issue_talk_text", issueTalkTextJson.toString());
    }

    /**
     * A new formatter is created on each call, so no SimpleDateFormat instance is shared between
     * callers or threads.
     */
    public static String convertDateToStr(Date date, String pattern) {

        final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(date);
    }

    /**
     * If the text does not match the pattern, the current date and time is returned in its place,
     * so the result is never null.
     */
    public static Date convertStrToDate(String dateStr, String pattern) {

        final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Date result = null;
        try {
            result = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            result = new Date();
        }

        return result;
    }

    /**
     * Returns the two-item list for a tag key (label or null, then drawable id), or null for an
     * unknown key; keys include the trailing semicolon, so "tag_01;" matches and "tag_01" does
     * not.
     */
    public static ArrayList<Object> getTagInfo(String tag) {
        // The map is filled only once, on the first call; later calls return entries from the same
        // cached map.
        if (list == null) {
            list = new HashMap<String, ArrayList<Object>>();

            // The first two tags carry no label, only an icon, so callers must allow a null first
            // item.
            list.put("tag_01;", new ArrayList<>(Arrays.asList(
                    null, R.drawable.emergency)));

            list.put("tag_02;", new ArrayList<>(Arrays.asList(
                    null, R.drawable.important)));

            list.put("tag_03;", new ArrayList<>(Arrays.asList(
                    "\uc0ac\uc7a5\ub2d8", R.drawable.sajang)));

            list.put("tag_04;", new ArrayList<>(Arrays.asList(
                    "\uc804\ubb34\ub2d8", R.drawable.jeonmu)));

            list.put("tag_05;", new ArrayList<>(Arrays.asList(
                    "\uad00\ub9ac\ubd80", R.drawable.gwanleebu)));

            list.put("tag_06;", new ArrayList<>(Arrays.asList(
                    "\uad00\ub9ac\uc790", R.drawable.gwanleeja)));

            list.put("tag_07;", new ArrayList<>(Arrays.asList(
                    "\uc601\uc5c5\ud300", R.drawable.sales)));

            list.put("tag_08;", new ArrayList<>(Arrays.asList(
                    "\ud488\uc9c8\ud45c\uc900\ud654\ud300", R.drawable.quality)));

            list.put("tag_99;", new ArrayList<>(Arrays.asList(
                    "\uad00\ub9ac\uc790", R.drawable.emergency)));
        }

        return list.get(tag);
    }

    /**
     * Turns the screen on briefly: ACQUIRE_CAUSES_WAKEUP lights the screen when the lock is
     * acquired, and ON_AFTER_RELEASE keeps it lit for a short time after the release that follows
     * right away.
     */
    public static void runInWakeLock(Context context) {

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "tkpmessage:wake-lock");

        wakeLock.acquire();
        wakeLock.release();

    }

    public static JSONObject getIssueCodes() {
        return issueCodes;
    }

    /**
     * Replaces the shared table for all callers; getIssueCodeInfo sees the new value on its next
     * call.
     */
    public static void setIssueCodes(JSONObject issueCodes) {
        TKPUtil.issueCodes = issueCodes;
    }

    /**
     * Looks up a code in two steps: first as a top-level object in the issue code table, then
     * inside the group named by the part of the key before the first underscore.
     */
    public static Object getIssueCodeInfo(String key) {

        JSONObject result = JSONUtil.get(issueCodes, key, (JSONObject) null);

        if (result != null) {
            return result;
        }

        // For example, with key "A_01" and no top-level "A_01" object, the group "A" is fetched
        // and the value stored under "A_01" inside it is returned, with an empty JSONArray as the
        // default.
        String[] arr = key.split("_");

        if (arr[0] != null) {
            result = JSONUtil.get(issueCodes, arr[0], result);
            return JSONUtil.get(result, key, new JSONArray());
        }

        return null;
    }

    /**
     * Sends the stored userkey to the auth endpoint; the server's reply reaches the caller only
     * through the listener.
     */
    public static void getAuth(Context context, OnHttpPostCommAsyncTaskListener onHttpPostCommAsyncTaskListener) {
        JSONObject jsonObj = new JSONObject();
        JSONUtil.put(jsonObj, "userkey", getUserkey(context));
        HttpPostCommAsyncTask httpPostCommAsyncTask =
                new HttpPostCommAsyncTask(context, "http://api.example:7000/ipms_admin/issue/auth", jsonObj);
        // The listener is attached before execute so that it is in place when the task delivers
        // its result.
        httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(onHttpPostCommAsyncTaskListener);
        httpPostCommAsyncTask.execute();
    }

    /**
     * The request body comes from the caller as is; nothing is added, not even the userkey.
     */
    public static void getIssueCode(Context context, JSONObject jsonObj, OnHttpPostCommAsyncTaskListener onHttpPostCommAsyncTaskListener) {
        HttpPostCommAsyncTask httpPostCommAsyncTask =
                new HttpPostCommAsyncTask(context, "http://api.example:7000/ipms_admin/issue/code", jsonObj);
        httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(onHttpPostCommAsyncTaskListener);
        httpPostCommAsyncTask.execute();
    }

    /**
     * The stored userkey goes in the body under "insert_id" rather than "userkey".
     */
    public static void getIssueGroup(Context context, OnHttpPostCommAsyncTaskListener onHttpPostCommAsyncTaskListener) {
        JSONObject jsonObj = new JSONObject();
        JSONUtil.put(jsonObj, "insert_id", getUserkey(context));

        HttpPostCommAsyncTask httpPostCommAsyncTask =
                new HttpPostCommAsyncTask(context, "http://api.example:7000/ipms_admin/issue/group", jsonObj);
        httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(onHttpPostCommAsyncTaskListener);
        httpPostCommAsyncTask.execute();
    }

    /**
     * Sends an empty JSON body to the main-group endpoint.
     */
    public static void getIssueMainGroup(Context context, OnHttpPostCommAsyncTaskListener onHttpPostCommAsyncTaskListener) {
        JSONObject jsonObj = new JSONObject();

        HttpPostCommAsyncTask httpPostCommAsyncTask =
                new HttpPostCommAsyncTask(context, "http://api.example:7000/ipms_admin/issue/group/main", jsonObj);
        httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(onHttpPostCommAsyncTaskListener);
        httpPostCommAsyncTask.execute();
    }

    /**
     * Creates a group with the given name, selected users string and order number, and records the
     * stored userkey as "insert_id".
     */
    public static void addIssueGroup(Context context, String name, String selectedUserkey, int orderNo, OnHttpPostCommAsyncTaskListener onHttpPostCommAsyncTaskListener) {
        JSONObject jsonObj = new JSONObject();
        JSONUtil.put(jsonObj, "name", name);
        JSONUtil.put(jsonObj, "selectedUserkey", selectedUserkey);
        JSONUtil.put(jsonObj, "order_no", orderNo);
        JSONUtil.put(jsonObj, "insert_id", getUserkey(context));

        HttpPostCommAsyncTask httpPostCommAsyncTask =
                new HttpPostCommAsyncTask(context, "http://api.example:7000/ipms_admin/issue/group/create", jsonObj);
        httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(onHttpPostCommAsyncTaskListener);
        httpPostCommAsyncTask.execute();
    }

    /**
     * Both group update calls send the caller's body unchanged; the caller must add every field
     * the server needs.
     */
    public static void updateIssueGroup(Context context, JSONObject jsonObj, OnHttpPostCommAsyncTaskListener onHttpPostCommAsyncTaskListener) {
        HttpPostCommAsyncTask httpPostCommAsyncTask =
                new HttpPostCommAsyncTask(context, "http://api.example:7000/ipms_admin/issue/group/update", jsonObj);
        httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(onHttpPostCommAsyncTaskListener);
        httpPostCommAsyncTask.execute();
    }

    public static void updateIssueGroupOrder(Context context, JSONObject jsonObj, OnHttpPostCommAsyncTaskListener onHttpPostCommAsyncTaskListener) {
        HttpPostCommAsyncTask httpPostCommAsyncTask =
                new HttpPostCommAsyncTask(context, "http://api.example:7000/ipms_admin/issue/groupOrder/update", jsonObj);
        httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(onHttpPostCommAsyncTaskListener);
        httpPostCommAsyncTask.execute();
    }

    /**
     * Sends the stored userkey with the group id under "id" to the group delete endpoint.
     */
    public static void deleteIssueGroup(Context context, int groupId, OnHttpPostCommAsyncTaskListener onHttpPostCommAsyncTaskListener) {
        JSONObject jsonObj = new JSONObject();
        JSONUtil.put(jsonObj, "userkey", getUserkey(context));
        JSONUtil.put(jsonObj, "id", groupId);

        HttpPostCommAsyncTask httpPostCommAsyncTask =
                new HttpPostCommAsyncTask(context, "http://api.example:7000/ipms_admin/issue/group/delete", jsonObj);
        httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(onHttpPostCommAsyncTaskListener);
        httpPostCommAsyncTask.execute();
    }

    /**
     * Pass -1 or any negative id to leave "group_id" out of the body, which sends an empty object.
     */
    public static void getIssueGroupMember(Context context, int groupId, OnHttpPostCommAsyncTaskListener onHttpPostCommAsyncTaskListener) {

        JSONObject jsonObj = new JSONObject();
        if (groupId > -1) {
            JSONUtil.put(jsonObj, "group_id", groupId);
        }

        HttpPostCommAsyncTask httpPostCommAsyncTask =
                new HttpPostCommAsyncTask(context, "http://api.example:7000/ipms_admin/issue/groupMember", jsonObj);
        httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(onHttpPostCommAsyncTaskListener);
        httpPostCommAsyncTask.execute();
    }

    /**
     * The body from the caller is sent as is to the issue list endpoint.
     */
    public static void getIssueList(Context context, JSONObject jsonObj, OnHttpPostCommAsyncTaskListener onHttpPostCommAsyncTaskListener) {
        HttpPostCommAsyncTask httpPostCommAsyncTask =
                new HttpPostCommAsyncTask(context, "http://api.example:7000/ipms_admin/issue/list", jsonObj);
        httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(onHttpPostCommAsyncTaskListener);
        httpPostCommAsyncTask.execute();
    }

    /**
     * Sends the stored userkey and the issue id to fetch one issue's data.
     */
    public static void getIssueData(Context context, int issueId, OnHttpPostCommAsyncTaskListener onHttpPostCommAsyncTaskListener) {
        String userkey = getUserkey(context);

        JSONObject jsonObj = new JSONObject();
        JSONUtil.put(jsonObj, "userkey", userkey);
        JSONUtil.put(jsonObj, "issue_id", issueId);

        HttpPostCommAsyncTask httpPostCommAsyncTask =
                new HttpPostCommAsyncTask(context, "http://api.example:7000/ipms_admin/issue/data", jsonObj);
        httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(onHttpPostCommAsyncTaskListener);
        httpPostCommAsyncTask.execute();
    }

    /**
     * Creating and updating issues both use the caller's body unchanged, so its fields are set by
     * the caller.
     */
    public static void createIssue(Context context, JSONObject jsonObj, OnHttpPostCommAsyncTaskListener onHttpPostCommAsyncTaskListener) {
        HttpPostCommAsyncTask httpPostCommAsyncTask =
                new HttpPostCommAsyncTask(context, "http://api.example:7000/ipms_admin/issue/create", jsonObj);
        httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(onHttpPostCommAsyncTaskListener);
        httpPostCommAsyncTask.execute();
    }

    public static void updateIssue(Context context, JSONObject jsonObj, OnHttpPostCommAsyncTaskListener onHttpPostCommAsyncTaskListener) {
        HttpPostCommAsyncTask httpPostCommAsyncTask =
                new HttpPostCommAsyncTask(context, "http://api.example:7000/ipms_admin/issue/update", jsonObj);
        httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(onHttpPostCommAsyncTaskListener);
        httpPostCommAsyncTask.execute();
    }

    /**
     * Sends the stored userkey with the issue id to the issue delete endpoint.
     */
    public static void deleteIssue(Context context, int issueId, OnHttpPostCommAsyncTaskListener onHttpPostCommAsyncTaskListener) {
        JSONObject jsonObj = new JSONObject();
        JSONUtil.put(jsonObj, "userkey", getUserkey(context));
        JSONUtil.put(jsonObj, "issue_id", issueId);

        HttpPostCommAsyncTask httpPostCommAsyncTask =
                new HttpPostCommAsyncTask(context, "http://api.example:7000/ipms_admin/issue/delete", jsonObj);
        httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(onHttpPostCommAsyncTaskListener);
        httpPostCommAsyncTask.execute();
    }

    /**
     * Builds the talk body from the stored userkey, the issue id and the message, then hands it to
     * the JSONObject overload.
     */
    public static void sendTalk(Context context, int issueId, String message, OnHttpPostCommAsyncTaskListener onHttpPostCommAsyncTaskListener) {
        JSONObject jsonObj = new JSONObject();
        JSONUtil.put(jsonObj, "userkey", getUserkey(context));
        JSONUtil.put(jsonObj, "issue_id", issueId);
        JSONUtil.put(jsonObj, "message", message);

        sendTalk(context, jsonObj, onHttpPostCommAsyncTaskListener);
    }

    /**
     * Callers with a body of their own use this overload directly; the int overload builds its
     * body and then calls this one.
     */
    public static void sendTalk(Context context, JSONObject jsonObj, OnHttpPostCommAsyncTaskListener onHttpPostCommAsyncTaskListener) {
        HttpPostCommAsyncTask httpPostCommAsyncTask =
                new HttpPostCommAsyncTask(context, "http://api.example:7000/ipms_admin/issue/talk/send", jsonObj);
        httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(onHttpPostCommAsyncTaskListener);
        httpPostCommAsyncTask.execute();
    }

    public static void getIssueImageData(Context context, JSONObject jsonObj, OnHttpPostCommAsyncTaskListener onHttpPostCommAsyncTaskListener) {

        // Any exception while building or starting the task is printed and swallowed; in that case
        // the listener is never called, so the caller gets no reply at all.
        try {
            HttpPostCommAsyncTask httpPostCommAsyncTask =
                    new HttpPostCommAsyncTask(context, "http://api.example:7000/ipms_admin/issue/talk/images", jsonObj);
            httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(onHttpPostCommAsyncTaskListener);
            httpPostCommAsyncTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The next three calls each send only the stored userkey, each to its own endpoint.
     */
    public static void getIssueBadge(Context context, OnHttpPostCommAsyncTaskListener onHttpPostCommAsyncTaskListener) {
        JSONObject jsonObj = new JSONObject();
        JSONUtil.put(jsonObj, "userkey", getUserkey(context));

        HttpPostCommAsyncTask httpPostCommAsyncTask =
                new HttpPostCommAsyncTask(context, "http://api.example:7000/ipms_admin/issue/badge", jsonObj);
        httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(onHttpPostCommAsyncTaskListener);
        httpPostCommAsyncTask.execute();
    }

    public static void getIssueCodeBadge(Context context, OnHttpPostCommAsyncTaskListener onHttpPostCommAsyncTaskListener) {
        JSONObject jsonObj = new JSONObject();
        JSONUtil.put(jsonObj, "userkey", getUserkey(context));

        HttpPostCommAsyncTask httpPostCommAsyncTask =
                new HttpPostCommAsyncTask(context, "http://api.example:7000/ipms_admin/issue/codebadge", jsonObj);
        httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(onHttpPostCommAsyncTaskListener);
        httpPostCommAsyncTask.execute();
    }

    public static void getIssueBoilerplate(Context context, OnHttpPostCommAsyncTaskListener onHttpPostCommAsyncTaskListener) {
        JSONObject jsonObj = new JSONObject();
        JSONUtil.put(jsonObj, "userkey", getUserkey(context));

        HttpPostCommAsyncTask httpPostCommAsyncTask =
                new HttpPostCommAsyncTask(context, "http://api.example:7000/ipms_admin/issue/boilerplate", jsonObj);
        httpPostCommAsyncTask.setOnHttpPostCommAsyncTaskListener(onHttpPostCommAsyncTaskListener);
        httpPostCommAsyncTask.execute();
    }
}
