/*
 * Small Android helpers that read the app's version name and run code on the UI thread.
 */
package ch.cynotro.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

public class AppUtil {

	public static String getVersion(Context context) {
		String version;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure yields an empty string instead of an exception.
			version = "";
		}
		return version;
	}

	
    public static void runOnUiThread(final Runnable runnable) {
    	new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... arg0) {
				// publishProgress makes AsyncTask call onProgressUpdate on the UI thread, which is
				// where the runnable runs; the background step does nothing else.
				publishProgress();
				return null;
			}
			@Override
            protected void onProgressUpdate(Object... arg0) {
				runnable.run();
    		}
    	}.execute();
    }
}
