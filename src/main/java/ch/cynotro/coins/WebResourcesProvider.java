/*
 * Fetches WebResources for an id over HTTP without blocking the caller. getResourcesAsync runs
 * getResources on an AsyncTask worker thread, which downloads the JSON from the URL given by
 * UrlProvider and parses it. The result is then handed to the listener on the UI thread.
 */
package ch.cynotro.coins;

import android.content.Context;
import android.os.AsyncTask;

import ch.cynotro.util.NetworkUtil;

import java.io.IOException;

public class WebResourcesProvider {

	public interface OnWebResourcesFetchedListener {
		public void onWebResourcesFetched(WebResources webresources);
	}
	
	public WebResourcesProvider(Context context) {
	}
	
	public void getResourcesAsync(final String id, final OnWebResourcesFetchedListener listener) {
		new AsyncTask<String, Void, WebResources>() {
			@Override
			protected WebResources doInBackground(String... params) {
				return getResources(params[0]);
			}
			@Override
			protected void onPostExecute(WebResources result) {
				listener.onWebResourcesFetched(result);
			}
		}.execute(id);
	}
	
	private WebResources getResources(String id) {
		String url = UrlProvider.getResourcesUrl(id);
		WebResources  resources = null;
		try {
			String json = NetworkUtil.getStringWithHttpURLConnection(url);
			resources = WebResources.fromJson(json);
		} catch (IOException e) {
		}
		// Null when the download throws IOException or the body does not parse.
		return resources;
	}
}
