/*
 * Application subclass whose onCreate only calls the superclass. getIssueCode requests the code
 * table from the server when TKPUtil holds none. It groups the returned list into a nested JSON
 * object keyed first by upper_code_id and then by code_id, and stores the result with
 * TKPUtil.setIssueCodes.
 */
package zallera.tkp_push_message;

import android.app.Application;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import zallera.tkp_push_message.http.HttpPostCommAsyncTask;
import zallera.tkp_push_message.util.JSONUtil;
import zallera.tkp_push_message.util.TKPUtil;

public class TkpApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void getIssueCode(){
        if(TKPUtil.getIssueCodes() == null){
            Log.d("tkpdev", "codes is null");
            JSONObject _PostData = new JSONObject();
            JSONUtil.put(_PostData, "userkey", TKPUtil.getUserkey(this));

            TKPUtil.getIssueCode(this, _PostData, new HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener() {
                @Override
                public void onError(int err_code, String err_msg) {
                    Log.e("tkpdev", err_msg);
                }

                @Override
                public void onResult(String results) {
                    JSONObject jResult = JSONUtil.makeJSONObject(results);
                    JSONArray list = JSONUtil.get(jResult, "list");

                    // group codes by upper_code_id: { upper_code_id: { code_id: [id, name, order, val, usable] } }
                    JSONObject codes = new JSONObject();
                    // Items with upper_code_id A and code_ids A1 and A2 give
                    // {A:{A1:[...],A2:[...]}}; a repeated code_id under the same upper replaces
                    // the earlier array, and items with an empty upper_code_id are skipped.
                    for(int i = 0; i < list.length(); i++){
                        JSONObject item = JSONUtil.get(list, i);
                        String upper_code_id = JSONUtil.get(item, "upper_code_id", "");
                        if(upper_code_id == null || upper_code_id.isEmpty())
                            continue;

                        // Reuses the group already built for this upper code, or starts a new one
                        // the first time that code appears.
                        JSONObject jFirstDepth = JSONUtil.get(codes, upper_code_id, (JSONObject) null);
                        if(jFirstDepth == null)
                            jFirstDepth = new JSONObject();

                        String code_name = JSONUtil.get(item, "code_name", "");
                        String code_id = JSONUtil.get(item, "code_id", "");
                        int code_order = JSONUtil.get(item, "code_order", -1);
                        String code_val = JSONUtil.get(item, "code_val", "");
                        String usable = JSONUtil.get(item, "usable", "");
                        JSONArray ja = new JSONArray();
                        ja.put(code_id).put(code_name).put(code_order).put(code_val).put(usable);

                        JSONUtil.put(jFirstDepth, code_id, ja);
                        // Putting the group back is only needed the first time; later puts store
                        // the same object again.
                        JSONUtil.put(codes, upper_code_id, jFirstDepth);
                    }
                    TKPUtil.setIssueCodes(codes);
                }
            });
        }
    }
}
