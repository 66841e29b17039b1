/*
 * Helpers built on HttpURLConnection. One part downloads a URL into a cached file and decodes it
 * as a Bitmap. The other sends GET or POST requests and reads the response body into a String. The
 * two string methods get the stream from requestWithHttpURLConnection, read it fully with
 * getStringForInputStream and then close it. Connect and read timeouts are 20 seconds everywhere.
 */
package ch.cynotro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetworkUtil {

	private static final boolean LOG = false;
	
	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 20000;
	
	public static Bitmap getBitmapFromUrl(Context context, String urlString) throws MalformedURLException, IOException {
		// The cache file is named after the last path segment, so "a/b/logo.png" is stored as
		// logo.png in the cache directory, and URLs that end in the same segment share one file.
		String[] pathSegments = urlString.split("/");
		File file = new File(context.getCacheDir(), pathSegments[pathSegments.length - 1]);
		return getBitmapFromUrl(context, urlString, file);
	}
	
	public static Bitmap getBitmapFromUrl(Context context, String urlString, File file) throws MalformedURLException, IOException {
		// The file is downloaded only when it is missing or empty, so a cached file is reused
		// indefinitely; downloadFile puts it in place only once the whole body has arrived.
		// decodeFile returns null for content that is not an image.
		if(!file.exists() || file.length()==0) {
			downloadFile(new URL(urlString), file);
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		return bitmap;
	}
	
	/**
	 * Overwrites the file with the response body. The body goes to a ".part" file beside it
	 * first, so a download that breaks off leaves the file as it was.
	 */
	public static void downloadFile(URL url, File file) throws IOException {
		android.util.Log.i("CYNOTRO", "Util.downloadFile: url=" + url + " file=" + file);
		HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
		urlConnection.setConnectTimeout(TIMEOUT);
		urlConnection.setReadTimeout(TIMEOUT);
		urlConnection.connect();
		File partFile = new File(file.getPath() + ".part");
		FileOutputStream fileOutput = new FileOutputStream(partFile);
		InputStream inputStream = null;
		try {
			inputStream = urlConnection.getInputStream();
			int contentLength = urlConnection.getContentLength();
			int downloadedSize = 0;
			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			// Copies in 1 KB chunks until read returns -1 at the end of the stream.
			while ((bufferLength = inputStream.read(buffer)) > 0 ) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
			}
		} finally {
			// Both streams are closed even when reading throws, and in that case the rename below
			// is skipped.
			if(inputStream != null) inputStream.close();
			fileOutput.close();
		}
		partFile.renameTo(file);
	}
	
	public static String getStringWithHttpURLConnection(String url) throws IOException {
		InputStream inputStream = requestWithHttpURLConnection("GET", url, null);
		String s;
		// Null only when requestWithHttpURLConnection returns null.
		if(inputStream == null) {
			s = null;
		} else {
			s = getStringForInputStream(inputStream);
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}
		return s;
	}
	
	public static String postStringWithHttpURLConnection(String url, String data) throws IOException {
		InputStream inputStream = requestWithHttpURLConnection("POST", url, data);
		String s;
		if(inputStream == null) {
			s = null;
		} else {
			s = getStringForInputStream(inputStream);
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}
		return s;
	}
	
	public static String getStringForInputStream(InputStream inputStream) {
		String s = null;
		try {
			BufferedInputStream buf = new BufferedInputStream(inputStream);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len;
			byte[] buffer = new byte[1024];
			while((len = buf.read(buffer)) > -1) {
				baos.write(buffer, 0, len);
			}
			baos.flush(); 
			// The bytes are decoded with the platform default charset; a read error partway
			// through discards what was read and returns null.
			s = baos.toString();
		} catch (IOException e) {
		}
		return s;
	}
	
	public static InputStream requestWithHttpURLConnection(String method, String url, String data) throws IOException {
		// Below API level 8, keep-alive is turned off; this is a JVM-wide system property and
		// affects every later connection.
		if(Integer.parseInt(Build.VERSION.SDK)<8) {
			System.setProperty("http.keepAlive", "false");
		}
		// For GET, data is appended as a query string: "x?a=1" with "b=2" becomes "x?a=1&b=2", and
		// "x" with "b=2" becomes "x?b=2".
		if(method.equals("GET") && data != null && data.length()>0) {
			if(url.contains("?")) {
				url+="&"+data;
			} else {
				url+="?"+data;
			}
		}
		URL urlObj = new URL(url);
		if(urlObj != null) {
			HttpURLConnection urlConnection = (HttpURLConnection)urlObj.openConnection();
			if(urlConnection != null) {
				urlConnection.setRequestMethod(method);
				urlConnection.setConnectTimeout(TIMEOUT);
				urlConnection.setReadTimeout(TIMEOUT);
				if(method.equals("POST")) {
					urlConnection.setDoOutput(true);
					urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
					urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
					OutputStream out = urlConnection.getOutputStream();
					if(out != null) {
						// POST needs non-null data, which is sent as UTF-8 bytes.
						out.write(data.getBytes("UTF-8"));
					}
				}
				// getInputStream sends the request and waits for the response, throwing
				// IOException for HTTP error statuses.
				return urlConnection.getInputStream();
			}
		}
		return null;
	}
}
