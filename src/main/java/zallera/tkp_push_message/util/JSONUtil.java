/*
 * Null-tolerant wrappers around the platform's org.json types. Parsers return null on bad input.
 * The put overloads create the object when it is null and return it. The get overloads catch every
 * exception, log it under TAG and return a fallback. Some getters return defVal on failure, but
 * the JSONObject, JSONArray and Object lookups on objects return null. getObject walks a dotted
 * key path through nested objects, and the two containObject methods search an array by whole-text
 * match or by one key's value.
 */
package zallera.tkp_push_message.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    public static final String TAG = "JSONUtil";
    // construct JSONObject
    public static JSONObject makeJSONObject(String body){
        try{
            // Null or malformed text throws inside the constructor and ends up as a null result.
            return new JSONObject(body);
        }
        catch (Exception e){
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
            return null;
        }
    }
    public static JSONArray makeJSONArray(String body){
        try{
            return new JSONArray(body);
        }
        catch (Exception e){
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * When json is null, a new object is created, so callers must use the return value. On this
     * platform, putting a null value removes the key.
     */
    public static JSONObject put(JSONObject json, String name, Object value){
        JSONObject obj = json;
        if(json == null) obj = new JSONObject();
        try {
            obj.put(name, value);
        }
        catch (JSONException e) {
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
        }
        return obj;
    }
    public static JSONObject put(JSONObject json, String name, String value){

        JSONObject obj = json;
        if(json == null) obj = new JSONObject();
        try {
            obj.put(name, value);
        }
        catch (Exception e) {
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
        }
        return obj;
    }

    public static JSONObject put(JSONObject json, String name, int value){

        JSONObject obj = json;
        if(json == null) obj = new JSONObject();

        try {
            obj.put(name, value);
        }
        catch (Exception e) {
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
        }
        return obj;
    }

    public static JSONObject put(JSONObject json, String name, Boolean value){

        JSONObject obj = json;
        if(json == null) obj = new JSONObject();

        try {
            obj.put(name, value);
        }
        catch (Exception e) {
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
        }
        return obj;
    }

    public static JSONObject put(JSONObject json, String name, JSONObject value){

        JSONObject obj = json;
        if(json == null) obj = new JSONObject();

        try {
            obj.put(name, value);
        }
        catch (Exception e) {
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
        }
        return obj;
    }

    public static JSONObject put(JSONObject json, String name, JSONArray value){

        JSONObject obj = json;
        if(json == null) obj = new JSONObject();

        try {
            obj.put(name, value);
        }
        catch (Exception e) {
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
        }
        return obj;
    }


    // get obj : JSONObject

    public static String get(JSONObject obj, String name, String defVal){
        try {
            return obj.getString(name);
        }catch (Exception e) {
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
        }

        return defVal;
    }

    public static int get(JSONObject obj, String name, int defVal){
        try {
            // The platform getters coerce where they can. A string "3.7" or a double 3.7 gives 3
            // here, and a missing or non-numeric value falls back to defVal.
            return obj.getInt(name);
        }catch (Exception e) {
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
        }

        return defVal;
    }

    public static float get(JSONObject obj, String name, float defVal){
        try {
            // The value is read as a double and narrowed to float, so precision beyond float is
            // lost.
            return (float)obj.getDouble(name);
        }catch (Exception e) {
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
        }

        return defVal;
    }

    /**
     * Also accepts the strings "true" and "false" in any case; any other value returns defVal.
     */
    public static Boolean get(JSONObject obj, String name, Boolean defVal){
        try {
            return obj.getBoolean(name);
        }catch (Exception e) {
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
        }

        return defVal;
    }

    public static JSONObject get(JSONObject obj, String name, JSONObject defVal){
        try {
            return obj.getJSONObject(name);
        }catch (Exception e) {
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
        }
        // defVal is ignored, so a missing key or a non-object value gives null.
        return null;
    }

    /**
     * Returns null on failure, not defVal, like the JSONObject overload above.
     */
    public static JSONArray get(JSONObject obj, String name, JSONArray defVal){
        try {
            return obj.getJSONArray(name);
        }catch (Exception e) {
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
        }
        return null;
    }

    public static Object get(JSONObject obj, String name, Object defVal){
        try {
            return obj.get(name);
        }catch (Exception e) {
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
        }
        // defVal is ignored here too, so a missing key returns null. getObject relies on that
        // null.
        return null;
    }

    // get arr : JSONArray

    public static JSONObject get(JSONArray arr, int i){
        // An index out of range or an entry that is not an object gives null. containObject
        // depends on this to skip such entries.
        try {
            return arr.getJSONObject(i);
        }catch (Exception e) {
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
        }
        return null;
    }

    public static JSONArray get(JSONArray arr, int i, JSONArray defVal){
        try {
            return arr.getJSONArray(i);
        }catch (Exception e) {
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
        }
        return null;
    }

    public static Object get(JSONArray arr, int i, Object defVal){
        try {
            return arr.get(i);
        }catch (Exception e) {
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
        }
        // Unlike the object-keyed Object getter, this overload does return defVal on failure.
        return defVal;
    }

    public static String get(JSONArray arr, int i, String defVal){
        try {
            return arr.getString(i);
        }catch (Exception e) {
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
        }
        return defVal;
    }

    public static String get(JSONArray json, int i, String key, String defVal){
        String result = defVal;
        try {
            // Fails to defVal if the index is out of range, the entry is not an object or the key
            // is missing.
            result = json.getJSONObject(i).getString(key);
        }catch (Exception e) {
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
        }
        return result;
    }

    public static float get(JSONArray arr, int i, float defVal){
        try {
            return (float)arr.getDouble(i);
        }catch (Exception e) {
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
        }
        return defVal;
    }

    // get JSONArray
    public static JSONArray get(JSONObject obj, String key){
        JSONArray result = null;
        try {
            result = obj.getJSONArray(key);
        }catch (Exception e) {
            Log.e(TAG, "json error:" + e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * For key "a.b" and {"a":{"b":5}}, the first step selects {"b":5} and the second gives 5, so
     * the result is "5". If a segment before the last is missing or not an object, the result is
     * null. If the last segment names an object, its JSON text is returned.
     */
    public static String getObject(JSONObject json, String key){
        String[] keys;
        if(key.indexOf(".")>-1) keys = key.split("\\.");
        else keys = new String[]{key};

        JSONObject selectedJson = json;
        Object result = null;

        for(String temp : keys){
            // The new Object() default is ignored by this overload, so a missing key yields null.
            result = get(selectedJson, temp ,new Object());
            if(result instanceof JSONObject){
                selectedJson = (JSONObject)result;
            }
            else if(!temp.equals(keys[keys.length-1])){
                return null;
            }
        }

        return result!=null? result.toString() : null;
    }

    /**
     * Compares whole toString output, so equal content in a different key order does not match.
     * Entries that are not objects never match.
     */
    public static boolean containObject(JSONArray array, JSONObject obj){
        for(int i=0;i<array.length(); i++){
            if(obj.toString().equals(String.valueOf(get(array, i)))){
                return true;
            }
        }
        return false;
    }
    public static boolean containObject(JSONArray array, JSONObject obj,String key){
        for(int i=0;i<array.length(); i++){
            // get(array, i) returns null for non-object entries. The string getter then catches
            // the error and yields "".
            String itemValue = get(get(array, i), key, "");
            String objValue = get(obj, key, "");
            // Entries without the key are skipped, and an obj without the key or with an empty
            // value never matches.
            if (itemValue.equals("") || objValue.equals("")) continue;
            if(objValue.equals(itemValue)){
                return true;
            }
        }
        return false;
    }

}
