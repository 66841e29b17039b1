/*
 * Fetches URLs over HTTP into a file or into an in-memory stream, and checks whether the network
 * is reachable by resolving a host name. downloadFileAsync runs downloadFile in an AsyncTask, and
 * onPostExecute reports success only by whether the target file exists afterwards. downloadFile
 * and getNetworkInputStream both go through networkToOutputStream, which sets proxy and keep-alive
 * system properties, applies the user agent and timeouts, optionally sends a request body, and
 * copies the response to the given stream. checkConnection does its lookup on a new thread and
 * posts the result through a Handler.
 */
package ch.cynotro.coins;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class NetUtil {
	
	public static interface OnFileLoadedListener {

		void onFileLoaded(String url, String path);

		void onLoadError(String url, Exception e);
	}
	
	public interface ConnectionResponseHandler {
		
		public void handleConnectionResponse(boolean isConnected);
	}

	
	private static class DownloadFileTask extends AsyncTask<String, String, String> {

		private String url;
		private String path;
		private OnFileLoadedListener listener;
		private Integer timeout;
		private String useragent;
		
		public DownloadFileTask(String url, String path, Integer timeout,
				String useragent, OnFileLoadedListener listener) {
			this.url = url;
			this.path = path;
			this.listener = listener;
			this.timeout = timeout;
			this.useragent = useragent;
		}

		@Override
		protected String doInBackground(String... params) {
			
			File file = new File(path);
			downloadFile(url, file, timeout, useragent);
			// The returned string is only a label; onPostExecute judges success from the file on
			// disk, and downloadFile's own result is ignored.
			return "downloaded: " + url;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			

		}

		@Override
		protected void onPostExecute(String result) {
			if (!isCancelled()) {
				if (listener != null) {
					// Errors are reported with a null URL and exception because the cause is not
					// carried over from doInBackground.
					if (path == null || path.length() == 0
							|| !new File(path).exists())
						listener.onLoadError(null, null);
					else
						listener.onFileLoaded(url, path);
				}
			}
		}

	}
	
	public static void downloadFileAsync(String url, String path, Integer timeout, String useragent, OnFileLoadedListener listener) {
		
		(new DownloadFileTask(url, path, timeout, useragent, listener)).execute();
	}
	
	public static boolean downloadFile(String urlString, File path, Integer timeout, String useragent) {
		
		// Missing parent directories are created first, so the cache location need not exist yet.
		if (!path.getParentFile().exists()) {
			path.getParentFile().mkdirs();
		}
		boolean result = false;
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(path); 
			networkToOutputStream(fout, urlString, null, timeout, useragent);
			// Set only after the whole body has been copied, so any exception leaves it false.
			result = true;
		} catch (UnknownHostException e) {
		    // do nothing
		} catch (IOException e) {
		    // do nothing
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					// do nothing
				}
			}
			// don't leave an incomplete file behind, it would be taken as downloaded
			if (!result && fout != null)
				path.delete();
		}
			
		// Network and file errors are swallowed here; callers see only false.
		return result;
	}

	public static InputStream getNetworkInputStream(String url, String data, int timeoutMillis, String useragent)
			throws UnknownHostException, IOException {
		
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		networkToOutputStream(outStream, url, data, timeoutMillis, useragent);
		// The whole response is read into memory first, so the connection is already closed when
		// the caller reads.
		InputStream copy = new ByteArrayInputStream(outStream.toByteArray());
		outStream.close();
		return copy;
	}

	private static void networkToOutputStream(OutputStream out, String url,
			String data, int timeout, String useragent)
			throws UnknownHostException, IOException {

		try {
			System.setProperty("http.proxyHost", "");
			System.setProperty("http.proxyPort", "");
		} catch (Exception e) {
		}

		// disable keep-alive on old Android versions
		if (Build.VERSION.SDK_INT < 8)
			System.setProperty("http.keepAlive", "false");

		URL query = new URL(url);

		URLConnection urlConnection = query.openConnection();

		if (urlConnection != null) {
			if (useragent != null && useragent.length() > 0)
				urlConnection.setRequestProperty("User-Agent", useragent);

			// A zero or negative timeout leaves the connection's default timeouts in place.
			if (timeout > 0) {
				urlConnection.setConnectTimeout(timeout);
				urlConnection.setReadTimeout(timeout);
			}

			try {

				// A non-empty body turns on output, which makes an HTTP request a POST; a null or
				// empty body keeps it a GET.
				if (data != null && data.length() > 0) {
					urlConnection.setDoOutput(true);
					// Send POST output.
					PrintWriter printout = new PrintWriter(
							urlConnection.getOutputStream());
					printout.print(data);
					printout.close();
				}

				InputStream in = urlConnection.getInputStream();

				byte buf[] = new byte[1024];
				int len;
				// read returns -1 at end of stream, which ends the loop; every other count is
				// copied as is.
				while ((len = in.read(buf)) > -1) {
					out.write(buf, 0, len);
				}

				out.flush();
				// The target stream is closed here, so callers must not write to it afterwards;
				// downloadFile closing it again has no effect.
				out.close();

			} catch (UnknownHostException e) {
				throw e;
			} catch (IOException e) {
				throw e;
			} finally {
				((HttpURLConnection) urlConnection).disconnect();
			}
		}

	}
	
	public static void checkConnection(final ConnectionResponseHandler responseHandler) {
		// The no-argument Handler binds to the calling thread's looper, so the caller must be on a
		// looper thread such as the UI thread, where the callback then runs.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isConnected = false;
				try {
					// Only a DNS lookup is done, so true means the name resolved, not that any
					// server answered.
					InetAddress.getByName("www.google.com");
					isConnected = true;
				} catch (UnknownHostException e) {
					isConnected = false;
				}
				final boolean finalIsConnected = isConnected;
				handler.post(new Runnable() {
					@Override
					public void run() {
						responseHandler.handleConnectionResponse(finalIsConnected);
					}
				});
			}
		}).start();
	}

}
