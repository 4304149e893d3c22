package com.talvitia.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * One HTTP request: GET, form POST or multipart POST. execute returns 0 on HTTP 200, else the
 * status code; the body is kept for getResponse.
 */
public class HttpRequest {
	/**
	 * The body of the last request. Each execute overwrites it, even on a non-200 status.
	 */
	private String response;

	public String getResponse() {
		return response;
	}

	/** A space or a lone % in the URL, as a typed word leaves them, is sent escaped: HttpGet refuses both. */
	public int execute(String url) throws Exception {
		// Only a % not followed by two hex digits is escaped, so %2F stays as it is. For example,
		// "50% off" becomes "50%25%20off".
		return execute(new HttpGet(url.replaceAll("%(?![0-9A-Fa-f]{2})", "%25").replace(" ", "%20")));
	}

	public int execute(String url, Map<String, String> params) throws Exception {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		HttpPost post = new HttpPost(url);
		// Form values are sent UTF-8 encoded.
		post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		return execute(post);
	}

	/**
	 * Posts the fields and one file part per item (part "file0", "file1", ...). Returns the body,
	 * or null when the status is not 200.
	 */
	public String execute(String url, Map<String, String> params, List<HttpUploadItem> items) throws Exception {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		ContentType text = ContentType.create("text/plain", "UTF-8");
		for (Map.Entry<String, String> e : params.entrySet()) {
			builder.addTextBody(e.getKey(), e.getValue(), text);
		}
		for (int i = 0; i < items.size(); i++) {
			HttpUploadItem item = items.get(i);
			// Without a file name, one is built from the index and extension, e.g. "file2.jpg" for
			// item 2 with ".jpg".
			String name = item.getFilename() != null ? item.getFilename() : "file" + i + item.getFileExt();
			builder.addBinaryBody("file" + i, item.getFileData(), ContentType.DEFAULT_BINARY, name);
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(builder.build());
		return execute(post) == 0 ? response : null;
	}

	private int execute(HttpUriRequest request) throws Exception {
		// A new client per request, shut down in finally so its connections close even when the
		// request or the body read throws.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse resp = httpclient.execute(request);
			// The body is read before the status is checked, so getResponse also holds an error
			// page.
			response = EntityUtils.toString(resp.getEntity(), "UTF-8");
			int status = resp.getStatusLine().getStatusCode();
			return status == HttpStatus.SC_OK ? 0 : status;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Runs the request on a new thread: a form POST of params, or a GET when params is null. The
	 * listener may be null.
	 */
	public void asyncExecute(final String url, final Map<String, String> params, final OnRequestListener listener) {
		// The listener is called on this background thread, not on the UI thread.
		new Thread() {
			public void run() {
				try {
					if (params == null) {
						execute(url);
					} else {
						execute(url, params);
					}
					if (listener != null) {
						// 0 means GET and 1 means form POST. onComplete also comes on a non-200
						// status; the body is left in getResponse.
						listener.onComplete(params == null ? 0 : 1);
					}
				} catch (Exception e) {
					if (listener != null) {
						listener.onException(e);
					}
				}
			}
		}.start();
	}

	public void asyncExecute(String url, OnRequestListener listener) {
		asyncExecute(url, null, listener);
	}

	public interface OnRequestListener {
		void onComplete(int method);

		void onException(Exception ex);
	}
}
