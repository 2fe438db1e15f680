/*
 * Turns the top-level entries of a JSON object into a key=value string joined by &, used by
 * HttpRequestUtil as the query string or form body.
 */
package zallera.tkp_push_message.util;

import java.util.Iterator;

import org.json.JSONObject;

public class RequestParameterUtil {
    public static String buildParams(JSONObject data) {
        try {
            // Null data gives null, and an empty object gives "".
            if(data == null) return null;
            StringBuffer paramBuffer = new StringBuffer();
            Iterator<String> keys = data.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                Object value = data.get(key);
                if(paramBuffer.length() > 0) paramBuffer.append("&");
                // For {"id":3,"page":2} the result is "id=3&page=2". Values go in as their string
                // form without URL encoding, in keys() order.
                paramBuffer.append(key).append('=').append(value);
            }
            return paramBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
