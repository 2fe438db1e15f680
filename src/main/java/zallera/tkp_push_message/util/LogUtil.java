/*
 * Log helpers that write to the platform log only while show_log_flag is true. Each call uses the
 * calling context's class simple name as its tag. dumpJSON prints the top-level keys of an object,
 * one per line.
 */
package zallera.tkp_push_message.util;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONObject;

public class LogUtil {
	
	/**
	 * It is private and never reassigned here, so logging stays on.
	 */
	private static boolean show_log_flag = true;
	
	public static void LogI(Context context, String msg) 
	{
		if(show_log_flag)
		{
			// A null context throws here, because the tag comes from context.getClass().
			Log.i(context.getClass().getSimpleName(), msg);
		}
	}
	
	public static void LogD(Context context, String msg) 
	{
		if(show_log_flag)
		{	
			Log.d(context.getClass().getSimpleName(), msg);
		}
	}
	
	public static void LogE(Context context, String msg) 
	{
		if(show_log_flag)
		{
			Log.e(context.getClass().getSimpleName(), msg);
		}
	}

	public static void dumpJSON(Context context, JSONObject obj){
		if(show_log_flag)
		{
			try{
				String tag = context.getClass().getSimpleName();
				StringBuilder builder= new StringBuilder();
				builder.append("{\n");
				Iterator<String> keys =  obj.keys();
				while(keys.hasNext()){
					String key = keys.next();
					builder.append("\t");
					builder.append(key);
					builder.append(": ");
					// Nested values are printed as their JSON text on one line, and each entry,
					// including the last, ends with a comma.
					builder.append(obj.get(key));
					builder.append(",\n");
				}
				builder.append("}");
				Log.d(tag, builder.toString());
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
