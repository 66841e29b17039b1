/*
 * Wraps android.util.Log so that each message also goes into an on-screen buffer. Each level
 * method logs to logcat, then logInLogView prepends a timestamped line to the shared static
 * content string. If a TextView was registered with setLogView, the text is posted to it. The
 * remaining methods dump files, preferences, JSON tokens, intent extras and screen metrics through
 * d and v, and toast posts a Toast through a Handler. All of this state is static and shared
 * across the process.
 */
package ch.cynotro.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import ch.cynotro.coins.R;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Log {

	private static final boolean LOG = true;
	
	/**
	 * Soft limit on the length of content in characters; older lines beyond it are cut off at a
	 * line boundary.
	 */
	private static final int MAX_LENGTH = 2500;
	/**
	 * Set and cleared through setLogView; while it is null, messages are kept only in content.
	 */
	public static TextView logView = null;
	public static String content = "";
	public static void setLogView(TextView v) {
		logView = v;
	}
	
	private static void logInLogView(String s) {
		String prepend = new SimpleDateFormat("HH:mm:ss.SSS",Locale.US).format(new Date());
		if(content.length()==0) {
			content = new StringBuilder(prepend).append(":").append(s).toString();
		} else {
			// The newest entry goes first, so the oldest lines sit at the end and are the ones
			// trimmed.
			StringBuilder builder = new StringBuilder(prepend).append(":").append(s).append("\n").append(content);
			if(builder.length()>MAX_LENGTH) {
				int rcAfter = builder.indexOf("\n",MAX_LENGTH);
				// Trimming keeps everything up to the last newline before the limit. For example,
				// a 2600-character buffer whose last newline below 2500 is at 2480 becomes its
				// first 2480 characters. With no newline before the limit, or none from the limit
				// on, the whole buffer is kept and can exceed 2500.
				int rcBefore = builder.substring(0,MAX_LENGTH).lastIndexOf("\n");
				if(rcBefore<0 || rcAfter<0) {
					content = builder.toString();
				} else {
					content = builder.substring(0, rcBefore);
				}
			} else {
				content = builder.toString();
			}
		}
		if(logView != null) {
			// post runs setText on the view's UI thread, so logging works from any thread; the
			// runnable reads content when it runs and so shows the latest buffer.
			logView.post(new Runnable() {
				public void run() {
					// Checked again because setLogView(null) may run between posting and running.
					if(logView!=null) {
						logView.setText(content);
					}
				}
			});
		}
		
	}
	
	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
		logInLogView(msg);
	}
	
	public static void e(String tag, String msg, Exception e) {
		android.util.Log.e(tag, msg, e);
		logInLogView(msg);
	}
	
	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
		logInLogView(msg);
	}
	
	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
		logInLogView(msg);
	}
	
	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
		logInLogView(msg);
	}
	
	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
		logInLogView(msg);
	}
	
	public static void toast(final Context context, Handler handler, final String message, final int duration) {
		// Without a handler nothing is shown, and the message is only logged as an error.
		if(handler == null) {
			e("CYNOTRO", "toast: cannot toast, message="+message);
		} else {
			d("CYNOTRO", "toast: message="+message);
			// The Toast is created and shown on the handler's thread, which needs a Looper.
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(context, message, duration).show();
				}
			});
		}
	}
	
	public static void toast(final Context context, Handler handler, final String message) {
		toast(context, handler, message, Toast.LENGTH_SHORT);
	}
	
	public static void logFile(File file) {
		if(file.exists()) {
			if(file.isDirectory()) {
				d("CYNOTRO", "logFile: " + file + " is a directory, size=" + file.length() + " modified=" + file.lastModified());
				// Lists only the direct children, one level deep.
				File[] files = file.listFiles();
				for(int i=0; i<files.length; i++) {
					if(files[i].isDirectory()) {
						d("CYNOTRO", "logFile: #" + i + ": " + files[i] + " is a directory, size=" + files[i].length() + " modified=" + files[i].lastModified());
					} else {
						d("CYNOTRO", "logFile: #" + i + ": " + files[i] + " is a file, size=" + files[i].length() + " modified=" + files[i].lastModified());
					}
				}
			} else {
				d("CYNOTRO", "logFile: " + file + " is a file, size=" + file.length() + " modified=" + file.lastModified());
			}
		} else {
			d("CYNOTRO", "logFile: " + file + " doesn't exist");
		}
	}
	
	public static void logPreferences(SharedPreferences mPrefs) {
		Map<String,?> preferencesMap = mPrefs.getAll();
		for(String key : preferencesMap.keySet()) {
			String classString = "";
			// Null values are logged without a class suffix.
			if(preferencesMap.get(key)!=null) {
				classString = " (" + preferencesMap.get(key).getClass() + ")";
			}
			v("CYNOTRO", "logPreferences: " + key + "=" + preferencesMap.get(key) + classString);
		}
	}
	
	public static void logJsonReader(JsonReader reader) {
		try {
			int i = 0;
			// hasNext turns false at the end of the current array or object, and the loop also
			// stops after 101 tokens; the tokens read here are consumed from the caller's reader.
			while(reader.hasNext()) {
				d("CYNOTRO", "logJsonReader: reader.peek()=" + reader.peek());
				if(reader.peek()==JsonToken.NAME) {
					String name = reader.nextName();
					d("CYNOTRO", "logJsonReader: name=" + name);
				} else if(reader.peek()==JsonToken.BEGIN_ARRAY) {
					d("CYNOTRO", "logJsonReader: BEGIN_ARRAY");
					reader.beginArray(); 
				} else if(reader.peek()==JsonToken.END_ARRAY) {
					d("CYNOTRO", "logJsonReader: END_ARRAY");
					reader.endArray();
				} else if(reader.peek()==JsonToken.BEGIN_OBJECT) {
					d("CYNOTRO", "logJsonReader: BEGIN_OBJECT");
					reader.beginObject(); 
				} else if(reader.peek()==JsonToken.END_OBJECT) {
					d("CYNOTRO", "logJsonReader: END_OBJECT");
					reader.endObject();
				} else {
					reader.skipValue();
				}
				i++;
				if(i>100) break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * getExtras returns null when the intent has no extras, and then nothing is logged.
	 */
	public static void logIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if(bundle == null) return;
		Set<String> keys = bundle.keySet();
		for(String key : keys) {
			d("CYNOTRO", "logIntent: " + key + "=" + bundle.get(key));
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void logScreen(Context context) {
		String folder = context.getString(R.string.values_folder);
		d("CYNOTRO", "Log.logDisplay: values_folder=" + folder);
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		// Dividing pixels by density gives dp, so 1080 px at density 3.0 is 360 dp; the last line
		// truncates to whole dp and logs it as "360.0dp".
		float dp_w = (metrics.widthPixels / metrics.density);
		float dp_h = (metrics.heightPixels / metrics.density);
		d("CYNOTRO", "Log.logDisplay: metrics.density=" + Float.toString(metrics.density));
		d("CYNOTRO", "Log.logDisplay: metrics.densityDpi=" + metrics.densityDpi);
		d("CYNOTRO", "Log.logDisplay: metrics.scaledDensity=" + Float.toString(metrics.scaledDensity));
		d("CYNOTRO", "Log.logDisplay: metrics.widthPixels=" + metrics.widthPixels);
		d("CYNOTRO", "Log.logDisplay: metrics.heightPixels=" + metrics.heightPixels);
		d("CYNOTRO", "Log.logDisplay: metrics.xdpi=" + Float.toString(metrics.xdpi));
		d("CYNOTRO", "Log.logDisplay: metrics.ydpi=" + Float.toString(metrics.ydpi));
		d("CYNOTRO", "Log.logDisplay: " + Float.toString((int)dp_w) + "dp x " + Float.toString((int)dp_h) + "dp");
	}
}
