/*
 * Runs one HTTP request on a background thread as an AsyncTask and hands a (status, body) pair
 * back on the UI thread. Callers set the public fields (method, connection type, headers, params
 * or body, files, credentials) and then execute it with the URL as the first argument.
 * onPreExecute may show a progress dialog, doInBackground builds the connection through
 * prepareConnection and createConnection, reads the reply as text or bytes and turns failures into
 * negative codes, and onPostExecute dismisses the dialog, logs any non-200 outcome and calls
 * stringCallback or bytesCallback. A static user-agent cache is shared by all instances, and
 * activeConnection lets onCancelled close the connection that doInBackground is using.
 */
package com.syriza.cmp.library;

import app.ui.LoadingDialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Pair;
import android.webkit.WebSettings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import app.addressbook.NameValueListUtil;
import app.config.PrefsUtil;
import app.chat.ui.StringBuilderUtil;
import app.report.ApiRequest;
import app.ui.AnalyticsLogger;
import app.ui.AppUtil;
import app.ui.SessionStore;
import app.util.StringUtils;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

public class HttpRequestTask2 extends AsyncTask implements Cloneable {

	/**
	 * Receives the (status, body) pair, or null when the task produced no result or hit an
	 * unexpected exception (code -3); status is the HTTP code, -1 for a socket timeout or -2 when
	 * the connection could not be prepared.
	 */
	public static interface StringCallback {
		public void onResult(Pair<Integer, String> result);
	}

	/**
	 * Declares no methods; onPostExecute casts the instance to ApiRequest, so any other
	 * implementation fails with a ClassCastException there.
	 */
	public static interface BytesCallback {
	}

	/**
	 * Request method code: 1 POST, 2 GET (the default, nothing extra is set), 3 PUT, 4 DELETE; any
	 * other value leaves the connection at its default GET.
	 */
	public int method = 2;
	/**
	 * 1 opens a plain HttpURLConnection; any other value casts the connection to
	 * HttpsURLConnection, so the URL must use https.
	 */
	public int connectionType = 2;
	public Context context = null;
	public String progressMessage = "Processing...";
	public String requestUrl;
	/**
	 * Applied in list order after the User-Agent is set, so a header with the same name as an
	 * earlier one, including "User-Agent", replaces it.
	 */
	public ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
	/**
	 * Sent as JSON fields for POST and PUT, or as text parts when multipart is set; GET and DELETE
	 * ignore them.
	 */
	public ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
	/**
	 * When non-null it is sent as the UTF-8 body in place of params for POST without multipart and
	 * for PUT.
	 */
	public String requestBody;
	public ProgressDialog progressDialog = null;
	public boolean showProgress = true;
	/** A quiet request: no progress dialog is shown while it runs. */
	public boolean grayLoading = false;
	/**
	 * When set, the result body is a Pair of a header array and the raw bytes instead of a String,
	 * and bytesCallback is used instead of stringCallback.
	 */
	public boolean returnBytes = false;
	public boolean multipart = false;
	public StringCallback stringCallback = null;
	public BytesCallback bytesCallback = null;
	public String username;
	public String password;
	/**
	 * Milliseconds; the connect timeout is fixed at 10000 in createConnection.
	 */
	public int readTimeout = 30000;
	public String userAgent;
	/**
	 * filePaths and fileDescriptors are alternatives, with filePaths winning when both are set;
	 * fileNames is indexed in parallel with whichever list is used.
	 */
	public ArrayList<String> filePaths;
	public ArrayList<ParcelFileDescriptor> fileDescriptors;
	public ArrayList<String> fileNames;

	public HttpRequestTask2(Context ctx) {
		context = ctx;
		// Resolved once per task, so a later change to the static cache does not affect an already
		// built task.
		userAgent = getUserAgent(context);
	}

	/**
	 * Set by doInBackground and cleared on completion or cancel; onCancelled runs on the UI thread
	 * and disconnects it.
	 */
	public HttpURLConnection activeConnection;
	/**
	 * Empty and null both count as unset, so an empty stored value keeps falling back on each
	 * call.
	 */
	public static String cachedUserAgent;

	/**
	 * On a cache miss it loads "user_agent" from the system preferences into the cache, then
	 * returns getDefaultUserAgent, which returns that value when non-empty and otherwise falls
	 * back to the http.agent property or a fixed string.
	 */
	public static String getUserAgent(Context ctx) {
		if ((cachedUserAgent != null) && (cachedUserAgent.length() != 0)) {
			return cachedUserAgent;
		} else {
			String pkg = ctx.getPackageName();
			// The "com.syriza.cmp.freecall" package reads the preference store of "com.syriza.cmp",
			// as every preference lookup in this class does.
			SharedPreferences prefs = PrefsUtil.openPrefs("com.syriza.cmp.freecall".equals(pkg) ? "com.syriza.cmp" : pkg, ".preference.system", ctx, Context.MODE_PRIVATE);
			cachedUserAgent = prefs.getString("user_agent", "");
			return getDefaultUserAgent();
		}
	}

	public static String getDefaultUserAgent() {
		if ((cachedUserAgent != null) && (cachedUserAgent.length() != 0)) {
			return cachedUserAgent;
		} else {
			String agent = System.getProperty("http.agent");
			if ((agent != null) && (agent.length() > 0)) {
				return agent;
			} else {
				return "Mozilla/5.0 (Linux; Android 4.0) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
			}
		}
	}

	/**
	 * Unlike getUserAgent this always rereads the preference; when it is empty it uses the WebView
	 * default or the fixed string, stores that back, and sets the cache in every case.
	 */
	public static void initUserAgent(Context ctx) {
		String pkg = ctx.getPackageName();
		SharedPreferences prefs = PrefsUtil.openPrefs("com.syriza.cmp.freecall".equals(pkg) ? "com.syriza.cmp" : pkg, ".preference.system", ctx, Context.MODE_PRIVATE);
		String agent = prefs.getString("user_agent", "");
		if ((agent == null) || (agent.length() == 0)) {
			agent = WebSettings.getDefaultUserAgent(ctx);
			if ((agent == null) || (agent.length() == 0)) {
				agent = "Mozilla/5.0 (Linux; Android 4.0) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
			}
			com.baidu.android.pushservice.k_2.a(prefs, "user_agent", agent);
		}
		cachedUserAgent = agent;
	}

	/**
	 * Only adds to the list; the header takes effect when prepareConnection next runs.
	 */
	public void addHeader(String name, String value) {
		NameValueListUtil.addNameValuePair(name, value, headers);
	}

	@Override
	public HttpRequestTask2 clone() {
		HttpRequestTask2 r = new HttpRequestTask2(context);
		r.method = method;
		r.connectionType = connectionType;
		r.progressMessage = progressMessage;
		r.headers = headers;
		r.params = params;
		r.showProgress = showProgress;
		r.returnBytes = returnBytes;
		r.multipart = multipart;
		r.stringCallback = stringCallback;
		r.bytesCallback = bytesCallback;
		r.username = username;
		r.password = password;
		r.readTimeout = readTimeout;
		r.filePaths = filePaths;
		r.fileDescriptors = fileDescriptors;
		r.fileNames = fileNames;
		return r;
	}

	/**
	 * One default authenticator can answer both the proxy and the target site: the two-argument
	 * constructor fills the site credentials, and the proxy fields are added afterwards by
	 * createConnection.
	 */
	public class ProxyAuthenticator extends Authenticator {

		public String username, password;

		public InetSocketAddress proxyAddress;
		public String proxyUser;
		public String proxyPassword;
		public String targetHost;

		public ProxyAuthenticator() {
		}

		public ProxyAuthenticator(String u, String p) {
			username = u;
			password = p;
		}

		@Override
		public PasswordAuthentication getPasswordAuthentication() {
			// Proxy credentials go only to the configured proxy: the host is compared ignoring
			// case and the port must match exactly. Any other challenge from targetHost gets
			// username/password; everything else gets null (no credentials).
			if ((proxyAddress != null) && (proxyUser != null) && (proxyPassword != null) && proxyAddress.getHostString().equalsIgnoreCase(getRequestingHost()) && (proxyAddress.getPort() == getRequestingPort())) {
				return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
			}
			if ((username != null) && (password != null) && (targetHost != null) && targetHost.equalsIgnoreCase(getRequestingHost())) {
				return new PasswordAuthentication(username, password.toCharArray());
			}
			return null;
		}

	}

	/**
	 * Opens the connection, applies headers and writes any request body; on any exception it
	 * disconnects and rethrows, which doInBackground reports as code -2. The returned connection
	 * has been written to but not yet read.
	 */
	public final HttpURLConnection prepareConnection(String url) throws Exception {
		HttpURLConnection connection = null;
		try {
			connection = createConnection(url);
			for (NameValuePair nvp : headers) {
				connection.setRequestProperty(nvp.getName(), nvp.getValue());
			}

			if (method == 1) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				if (multipart) {
					// Browser-compatible mode writes part headers the way browsers do; every part
					// is text/plain UTF-8 or application/octet-stream.
					MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
					entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

					ContentType contentType = ContentType.create("text/plain", Consts.UTF_8);
					for (Pair<String, Object> p : params) {
						// String.valueOf turns a null value into the text "null".
						entityBuilder.addTextBody(p.first, String.valueOf(p.second), contentType);
					}

					if (filePaths != null) {
						for (int i = 0; i < filePaths.size(); i++) {
							String filePath = filePaths.get(i);
							File file = new File(filePath);
							String fileName = null;
							if ((fileNames != null) && (i < fileNames.size())) {
								fileName = fileNames.get(i);
							} else {
								fileName = file.getName();
							}
							// Every file goes under the field name "file" with its name as an
							// encoded word; for example "a.txt" becomes "=?utf-8?B?YS50eHQ=?=".
							// getBytes uses the platform charset, which is UTF-8 on Android.
							entityBuilder.addBinaryBody("file", file, ContentType.DEFAULT_BINARY, "=?utf-8?B?" + Base64.encodeToString(fileName.getBytes(), Base64.NO_WRAP) + "?=");
						}
					} else if (fileDescriptors != null) {
						for (int i = 0; i < fileDescriptors.size(); i++) {
							ParcelFileDescriptor desc = fileDescriptors.get(i);
							String fileName = null;
							if ((fileNames != null) && (i < fileNames.size())) {
								fileName = fileNames.get(i);
							}
							// Without a matching entry in fileNames the part is sent with no file
							// name.
							entityBuilder.addBinaryBody("file", new FileInputStream(desc.getFileDescriptor()), ContentType.DEFAULT_BINARY, (fileName != null ? ("=?utf-8?B?" + Base64.encodeToString(fileName.getBytes(), Base64.NO_WRAP) + "?=") : null));
						}
					}

					HttpEntity entity = entityBuilder.build();

					// The multipart Content-Type carries the generated boundary the server needs
					// to split the parts, so it must come from the built entity.
					Header h = entity.getContentType();
					connection.setRequestProperty(h.getName(), h.getValue());

					long len = entity.getContentLength();
					// The length is -1 when any part's size is unknown, as with descriptor
					// streams; the connection then keeps its default body handling instead of
					// fixed-length streaming.
					if (len > -1) {
						connection.setFixedLengthStreamingMode(len);
					}

					BufferedOutputStream buffOut = new BufferedOutputStream(connection.getOutputStream());
					entity.writeTo(buffOut);
					buffOut.flush();
					buffOut.close();
				} else {
					// With neither params nor requestBody nothing is written and the POST goes out
					// with an empty body.
					if ((params.size() > 0) || (requestBody != null)) {
						String body = requestBody;
						if (body == null) {
							// parse as JSON
							JSONObject postData = new JSONObject();
							for (Pair<String, Object> p : params) {
								// JSONObject.put replaces an existing key, so for duplicate names
								// the last pair wins; for example [("a",1)] gives {"a":1}.
								postData.put(p.first, p.second);
							}
							body = postData.toString();
						}
						byte[] postDataBytes = body.getBytes("UTF-8");
						// The length must be set before getOutputStream; {"a":1} is 7 bytes, sent
						// with Content-Length 7.
						connection.setFixedLengthStreamingMode(postDataBytes.length);
						BufferedOutputStream buffOut = new BufferedOutputStream(connection.getOutputStream());
						buffOut.write(postDataBytes);
						buffOut.flush();
						buffOut.close();
					}
				}

			} else if (method == 2) {
				// default to GET
			} else if (method == 3) {
				connection.setDoOutput(true);
				// Same body rules as a non-multipart POST.
				connection.setRequestMethod("PUT");
				if ((params.size() > 0) || (requestBody != null)) {
					String body = requestBody;
					if (body == null) {
						// parse as JSON
						JSONObject postData = new JSONObject();
						for (Pair<String, Object> p : params) {
							postData.put(p.first, p.second);
						}
						body = postData.toString();
					}
					byte[] postDataBytes = body.getBytes("UTF-8");
					connection.setFixedLengthStreamingMode(postDataBytes.length);

					BufferedOutputStream buffOut = new BufferedOutputStream(connection.getOutputStream());
					buffOut.write(postDataBytes);
					buffOut.flush();
					buffOut.close();
				}
			} else if (method == 4) {
				// DELETE sends no body even when params or requestBody are set.
				connection.setRequestMethod("DELETE");
			}
		} catch (Exception ex) {
			ex.getMessage();
			if (connection != null) {
				connection.disconnect();
			}
			throw ex;
		}
		return connection;
	}

	/**
	 * Builds the connection with the optional site credentials, the system HTTP proxy and any
	 * proxy login stored in preferences, then sets the timeouts and User-Agent; nothing is sent
	 * yet.
	 */
	public final HttpURLConnection createConnection(String url) throws IOException {
		URL uu = new URL(url);

		HttpURLConnection connection = null;

		ProxyAuthenticator auth = null;

		if ((username != null) && (password != null)) {
			auth = new ProxyAuthenticator(username, password);
			auth.targetHost = uu.getHost();
			// Authenticator.setDefault is process-wide; these credentials answer only challenges
			// from this request's host.
			Authenticator.setDefault(auth);
		}

		String httpProxyHost = System.getProperty("http.proxyHost");
		String httpProxyPort = System.getProperty("http.proxyPort");
		// A missing proxy port becomes -1 and disables the proxy; a non-numeric port throws
		// NumberFormatException, which prepareConnection turns into code -2.
		int port = Integer.parseInt(httpProxyPort != null ? httpProxyPort : "-1");

		Proxy proxy = null;
		if ((httpProxyHost != null) && (port != -1)) {
			// Left unresolved so the host name is resolved only when the connection goes through
			// the proxy.
			InetSocketAddress proxyAddr = InetSocketAddress.createUnresolved(httpProxyHost, port);
			proxy = new Proxy(Proxy.Type.HTTP, proxyAddr);

			{
				String pkg = context.getPackageName();
				SharedPreferences prefs = PrefsUtil.openPrefs("com.syriza.cmp.freecall".equals(pkg) ? "com.syriza.cmp" : pkg, ".preference.system", context, Context.MODE_PRIVATE);
				if (prefs.getBoolean("proxy_auth", false)) {
					String proxyAccount = prefs.getString("proxy_account", "");
					String proxyPassword = prefs.getString("proxy_password", "");
					if (auth == null) {
						auth = new ProxyAuthenticator();
					}
					auth.proxyAddress = proxyAddr;
					auth.proxyUser = proxyAccount;
					auth.proxyPassword = proxyPassword;
					// Reusing the same authenticator keeps the site credentials from above,
					// because setDefault replaces any previous default.
					Authenticator.setDefault(auth);
				}
			}
		}

		if (connectionType == 1) {

			if (proxy != null) {
				connection = (HttpURLConnection) uu.openConnection(proxy);
			} else {
				connection = (HttpURLConnection) uu.openConnection();
			}

		} else {
			// HTTPS, checked with the platform's default certificate and host name verification
			HttpsURLConnection httpsConnection = null;

			if (proxy != null) {
				httpsConnection = (HttpsURLConnection) uu.openConnection(proxy);
			} else {
				httpsConnection = (HttpsURLConnection) uu.openConnection();
			}

			connection = httpsConnection;
		}
		connection.setReadTimeout(readTimeout);
		connection.setConnectTimeout(10000);
		connection.setRequestProperty("User-Agent", userAgent);
		return connection;
	}

	@Override
	public Object doInBackground(Object[] params) {
		String u = requestUrl = (String) params[0];
		if (isCancelled()) {
			return null;
		}

		HttpURLConnection connection = null;

		{
			Pair<Integer, Object> error_result = null;

			try {
				connection = prepareConnection(u);
			} catch (Exception ex) {
				// Code -2 marks a failure while opening the connection or writing the body; in
				// bytes mode the message goes in the bytes with null headers.
				if (returnBytes) {
					byte[] msgBytes = null;
					try {
						msgBytes = ex.toString().getBytes("UTF-8");
					} catch (Exception e) {
					}
					error_result = new Pair<Integer, Object>(-2, new Pair<String[], byte[]>(null, msgBytes));
				} else {
					error_result = new Pair<Integer, Object>(-2, ex.toString());
				}
			}

			// A failed prepareConnection leaves connection null and returns the -2 pair; a cancel
			// after a successful prepare returns null.
			if ((connection == null) || isCancelled()) {
				if (connection != null) {
					connection.disconnect();
				}
				return error_result;
			}
		}

		activeConnection = connection;

		Pair<Integer, Object> result = null;
		InputStream in = null;

		try {
			in = connection.getInputStream();
			int responseCode = connection.getResponseCode();

			if (returnBytes) {
				byte[] body = readBytes(in);

				String str = connection.getContentType();
				if (str == null) {
					str = "";
				}
				// Always three entries: content type, Content-Length and Content-Disposition, with
				// "", "0" and "" for missing headers.
				String[] headers = new String[] { str, "", "" };
				String hf = connection.getHeaderField("Content-Length");
				if (hf == null) {
					hf = "0";
				}
				headers[1] = hf;

				hf = connection.getHeaderField("Content-Disposition");
				if (hf == null) {
					hf = "";
				}
				headers[2] = hf;

				result = new Pair<Integer, Object>(responseCode, new Pair<String[], byte[]>(headers, body));
			} else {
				result = new Pair<Integer, Object>(responseCode, readString(in));
			}
		} catch (IOException ex) {
			ex.getMessage();
			BufferedReader reader = null;
			StringBuffer sb = null;
			try {
				// Reads the status of an error reply; a timeout while doing so becomes code -1 and
				// any other failure code -3.
				int responseCode = connection.getResponseCode();

				InputStream errIn = connection.getErrorStream();
				if (errIn != null) {
					// For 200 or 404 the error stream is closed unread, so the body text becomes
					// the exception message instead.
					if (!((responseCode == 200) || (responseCode == 404))) {
						// Lines are joined without separators, so "a\nb" arrives as "ab".
						reader = new BufferedReader(new InputStreamReader(errIn, "UTF-8"));
						sb = new StringBuffer();
						String s = null;
						while ((s = reader.readLine()) != null) {
							sb.append(s);
						}
					} else {
						try {
							errIn.close();
						} catch (IOException ex2) {
						}
					}
				}
				if (sb == null) {
					sb = new StringBuffer(ex.toString());
				}

				if (returnBytes) {
					byte[] body = null;
					try {
						body = sb.toString().getBytes("UTF-8");
					} catch (Exception ex3) {
					}
					result = new Pair<Integer, Object>(responseCode, new Pair<String[], byte[]>(null, body));
				} else {
					result = new Pair<Integer, Object>(responseCode, sb.toString());
				}

			} catch (SocketTimeoutException ste) {
				if (returnBytes) {
					byte[] msgBytes = null;
					try {
						msgBytes = ste.toString().getBytes("UTF-8");
					} catch (Exception ex4) {
					}
					result = new Pair<Integer, Object>(-1, new Pair<String[], byte[]>(null, msgBytes));
				} else {
					result = new Pair<Integer, Object>(-1, ste.toString());
				}
			} catch (Exception ex5) {
				// This -3 result holds a String even in bytes mode, one reason onPostExecute hands
				// null to the callback for -3.
				result = new Pair<Integer, Object>(-3, ex5.toString());

			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ex6) {
					}
				}
			}
		} catch (Exception ex) {
			ex.getMessage();
			// Also catches the RuntimeException that readString throws on a read failure, so that
			// case ends as -3.
			result = new Pair<Integer, Object>(-3, ex.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex7) {
				}
			}
			// Runs on every path after prepareConnection succeeded, so the socket is released even
			// when reading fails.
			connection.disconnect();
		}
		return result;
	}

	/**
	 * Convert the {@link InputStream} into a byte array.
	 * 
	 * @param in
	 *            the stream to convert
	 * @return the byte array; <code>null</code> if cancelled or reading failed.
	 */
	public final byte[] readBytes(InputStream in) {
		byte[] data = null;
		ByteArrayOutputStream out = null;

		try {
			out = new ByteArrayOutputStream();

			byte[] buf = new byte[1024];
			int size = 0;

			// Cancellation is checked between 1024-byte reads, so a cancel stops reading after the
			// current chunk; the partial data is discarded.
			while (!isCancelled() && ((size = in.read(buf)) != -1)) {
				out.write(buf, 0, size);
			}

			if (isCancelled()) {
				return null;
			} else {
				return out.toByteArray();
			}

		} catch (IOException ex) {
			// On a read error data is still null, so null is returned; doInBackground cannot tell
			// this from a cancel.
			ex.getMessage();
		}
		return data;
	}

	/**
	 * Convert the {@link InputStream} into a string.
	 * 
	 * @param in
	 *            the stream to convert
	 * @return the string; <code>null</code> if cancelled. A read failure is thrown as a RuntimeException.
	 */
	public final String readString(InputStream in) {
		String data = "";
		StringBuilder out = new StringBuilder();
		// Uses the platform default charset, which is UTF-8 on Android; readLine drops line
		// breaks, so multi-line bodies are joined into one line.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line = null;
		try {

			while (!isCancelled() && ((line = reader.readLine()) != null)) {
				out.append(line);
			}
			if (isCancelled()) {
				return null;
			} else {
				data = out.toString();
			}
		} catch (IOException ex) {
			ex.getMessage();
			throw new RuntimeException(ex);
		}
		return data;
	}

	@Override
	public void onCancelled() {
		super.onCancelled();
		try {
			if (activeConnection != null) {
				activeConnection.disconnect();
			}
		} catch (Exception ex) {
		}
		activeConnection = null;

		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception ex) {
		}

	}

	@Override
	public void onPostExecute(Object r) {
		activeConnection = null;

		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception ex) {
		}

		Pair<Integer, Object> result = (Pair<Integer, Object>) r;
		if (returnBytes) {
			if (!isCancelled()) {
				if (result != null) {
					if ((Integer) result.first != 200) {
						String msg;
						if ((Integer) result.first == -1) {
							String d = "";
							try {
								// For -1, -2 and HTTP error codes the message was stored as UTF-8
								// bytes, so it is decoded back to text for the log.
								d = new String(((Pair<String[], byte[]>) result.second).second, "UTF-8");
							} catch (Exception ex) {
							}
							msg = StringUtils.concat(", SocketTimeoutException:", d);
						} else if ((Integer) result.first == -2) {
							String d = "";
							try {
								d = new String(((Pair<String[], byte[]>) result.second).second, "UTF-8");
							} catch (Exception ex) {
							}
							msg = StringUtils.concat(", ConnectionException:", d);
						} else if ((Integer) result.first == -3) {
							msg = android.support.v4.media.d_2.a(", Exception:").append(result.second).toString();
						} else {
							String d = "";
							try {
								d = new String(((Pair<String[], byte[]>) result.second).second, "UTF-8");
							} catch (Exception ex) {
							}
							msg = android.support.v4.media.d_2.a(", error code:").append(result.first).append(", message:").append(d).toString();
						}
						String pkg = context.getPackageName();
						SharedPreferences prefs = PrefsUtil.openPrefs("com.syriza.cmp.freecall".equals(pkg) ? "com.syriza.cmp" : pkg, ".preference.system", context, Context.MODE_PRIVATE);
						// The current user is loaded from preferences only once into the shared
						// SessionStore field and reused afterwards.
						if (SessionStore.currentUser == null) {
							SessionStore.currentUser = prefs.getString("current_user", "");
						}
						StringBuilder builder = new StringBuilder();
						StringBuilderUtil.append(builder, requestUrl, msg, ", networkstate:");
						AnalyticsLogger.logDebug(context, SessionStore.currentUser, builder.append(AppUtil.getActiveNetworkInfo2(context)).toString());
					}
				} else {
					String pkg = context.getPackageName();
					SharedPreferences prefs = PrefsUtil.openPrefs("com.syriza.cmp.freecall".equals(pkg) ? "com.syriza.cmp" : pkg, ".preference.system", context, Context.MODE_PRIVATE);
					if (SessionStore.currentUser == null) {
						SessionStore.currentUser = prefs.getString("current_user", "");
					}
					AnalyticsLogger.logDebug(context, SessionStore.currentUser, requestUrl + ", fail to execute, networkstate:" + AppUtil.getActiveNetworkInfo2(context));
				}
			}

			if (bytesCallback != null) {
				// A -3 result holds a String rather than a header/bytes pair, so it cannot be cast
				// and null is passed instead.
				if ((result == null) || ((Integer) result.first == -3)) {
					((ApiRequest) bytesCallback).showDownloadError(null);
				} else {
					((ApiRequest) bytesCallback).showDownloadError(new Pair<Integer, Pair<String[], byte[]>>(result.first, (Pair<String[], byte[]>) result.second));
				}
			}
		} else {
			if (!isCancelled()) {
				if (result != null) {
					if ((Integer) result.first != 200) {
						String msg;
						if ((Integer) result.first == -1) {
							msg = android.support.v4.media.d_2.a(", SocketTimeoutException:").append(result.second).toString();
						} else if ((Integer) result.first == -2) {
							msg = android.support.v4.media.d_2.a(", ConnectionException:").append(result.second).toString();
						} else if ((Integer) result.first == -3) {
							msg = android.support.v4.media.d_2.a(", Exception:").append(result.second).toString();
						} else {
							msg = android.support.v4.media.d_2.a(", error code:").append(result.first).append(", message:").append(result.second).toString();
						}
						String pkg = context.getPackageName();
						SharedPreferences prefs = PrefsUtil.openPrefs("com.syriza.cmp.freecall".equals(pkg) ? "com.syriza.cmp" : pkg, ".preference.system", context, Context.MODE_PRIVATE);
						if (SessionStore.currentUser == null) {
							SessionStore.currentUser = prefs.getString("current_user", "");
						}
						StringBuilder builder = new StringBuilder();
						StringBuilderUtil.append(builder, requestUrl, msg, ", networkstate:");
						AnalyticsLogger.logDebug(context, SessionStore.currentUser, builder.append(AppUtil.getActiveNetworkInfo2(context)).toString());
					}
				} else {
					String pkg = context.getPackageName();
					SharedPreferences prefs = PrefsUtil.openPrefs("com.syriza.cmp.freecall".equals(pkg) ? "com.syriza.cmp" : pkg, ".preference.system", context, Context.MODE_PRIVATE);
					if (SessionStore.currentUser == null) {
						SessionStore.currentUser = prefs.getString("current_user", "");
					}
					AnalyticsLogger.logDebug(context, SessionStore.currentUser, requestUrl + ", fail to execute, networkstate:" + AppUtil.getActiveNetworkInfo2(context));
				}
			}

			if (stringCallback != null) {
				// -3 and null both reach the callback as null, so a callback cannot tell an
				// unexpected exception from a missing result.
				if ((result == null) || ((Integer) result.first == -3)) {
					stringCallback.onResult(null);
				} else {
					stringCallback.onResult(new Pair<Integer, String>(result.first, (String) result.second));
				}
			}
		}
	}

	@Override
	public void onPreExecute() {
		if (showProgress && !grayLoading) {
			if (progressMessage != null) {
				try {
					// A dialog still showing from an earlier run of this task is dismissed first
					// so only one stays on screen.
					if ((progressDialog != null) && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				} catch (Exception ex) {
				}
				progressDialog = LoadingDialog.showSimple(context, progressMessage);
			}
		}
	}

}
