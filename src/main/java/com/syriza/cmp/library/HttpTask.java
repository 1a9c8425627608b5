/*
 * Runs one HTTP request on an AsyncTask worker thread. doInBackground calls executeRequest, which
 * opens the connection through openConnection (through an authenticated HTTP proxy when system
 * properties and credentials allow it) and adds the headers. For POST it also streams a multipart
 * body of text fields and an optional file through ProgressOutputStream, whose callbacks become
 * publishProgress calls for the ProgressListener. The response becomes a Pair of status code and
 * body, or null, and onPostExecute passes it to the ResultListener and logs failures. The
 * connection field holds the live connection so onCancelled can disconnect it.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Pair;

import app.config.PrefsUtil;
import app.ui.AnalyticsLogger;
import app.ui.SessionStore;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Only the first String argument is used, as the URL; progress values are published as Long
 * arrays, and the result is a Pair of code and text, or null.
 */
public class HttpTask extends AsyncTask<String, Object, Object> {
  public static final int METHOD_POST = 1;
  public static final int PROTOCOL_HTTP = 1;

  /**
   * With METHOD_POST a multipart POST is sent; any other value leaves the HttpURLConnection
   * default method, GET, with no body.
   */
  public int usePost = METHOD_POST;
  /**
   * Any value other than PROTOCOL_HTTP expects an https URL, because the connection is then cast
   * to HttpsURLConnection.
   */
  public int protocol = PROTOCOL_HTTP;
  public Context context = null;
  public ArrayList<NameValuePair> headers = new ArrayList<>();
  public ArrayList<Pair<String, Object>> formParams = new ArrayList<>();
  public String filePath;
  public String fileName;
  public String proxyUser;
  public String proxyPassword;

  public ResultListener resultListener = null;
  public ProgressListener progressListener = null;
  /**
   * Read timeout in milliseconds; the connect timeout is fixed at 10000 in openConnection.
   */
  public int timeout = 60000;
  public String userAgent;
  // for abort
  public HttpURLConnection connection;
  /**
   * Kept so onPostExecute can name the URL in its log messages.
   */
  public String requestUrl;

  public HttpTask(Context context) {

    this.context = context;
    this.userAgent = HttpRequestTask2.getUserAgent(context);
  }

  /**
   * Returns the connection once any request body has been fully written; the response is not read
   * here, so doInBackground must read and disconnect it. On any exception the connection is
   * disconnected before the exception is rethrown, so the caller never receives a half-built
   * connection.
   */
  public final HttpURLConnection executeRequest(String url) throws Exception {
    HttpURLConnection urlConnection = null;
    try {
      // setting the basic parameters
      urlConnection = openConnection(url);

      // setting http headers
      for (NameValuePair pair : headers) {
        // setRequestProperty replaces a header of the same name, so a later duplicate wins, and a
        // User-Agent entry here overrides the one set in openConnection.
        urlConnection.setRequestProperty(pair.getName(), pair.getValue());
      }

      // if using post method
      if (usePost == METHOD_POST) {
        // opening the connection the post
        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod("POST");

        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        ContentType stringContentType = ContentType.create("text/plain", Consts.UTF_8);
        // setting up the string parameters

        for (Pair<String, Object> pair : formParams) {
          // String.valueOf turns a null value into the text "null" rather than skipping the field.
          multipartEntityBuilder.addTextBody(pair.first, String.valueOf(pair.second), stringContentType);
        }

        // if there are file
        if (filePath != null) {
          File file = new File(filePath);
          String targetFilename = file.getName();
          // An empty fileName is ignored, so the file's own name is kept.
          if(fileName!=null && fileName.length()>0){
            targetFilename = fileName;
          }
          // The name is sent as a base64 encoded word made from its bytes in the platform default
          // charset; for example "abc" becomes "=?utf-8?B?YWJj?=".
          multipartEntityBuilder.addBinaryBody("file", file, ContentType.DEFAULT_BINARY,
                  "=?utf-8?B?" + Base64.encodeToString(targetFilename.getBytes(), Base64.NO_WRAP) + "?=");

        }
        // write the form data
        ProgressOutputStream.WriteProgressListener listener = new ProgressOutputStream.WriteProgressListener() {

          @Override
          public void onBytesWritten(int percent, long written, long total) {
            // Runs on the worker thread, and AsyncTask delivers these values to onProgressUpdate
            // on the main thread.
            publishProgress(new Long[]{Long.valueOf(percent), Long.valueOf(written), Long.valueOf(total)});
          }
        };
        HttpEntity multipart = multipartEntityBuilder.build();
        Header contentType = multipart.getContentType();
        // This header carries the multipart boundary that the entity writes, so it must come from
        // the same built entity.
        urlConnection.setRequestProperty(contentType.getName(), contentType.getValue());
        long length = multipart.getContentLength();
        // When the entity reports -1 for an unknown length, fixed-length mode is skipped and the
        // platform's default sending mode applies.
        if (length > -1) {
          urlConnection.setFixedLengthStreamingMode(length);
        }
        OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
        // Progress counts bytes handed to the buffered stream, which can run ahead of the bytes
        // actually sent.
        ProgressOutputStream progressOutputStream = new ProgressOutputStream(out, listener, length);
        multipart.writeTo(progressOutputStream);
        progressOutputStream.flush();
        // Closing also closes the connection's output stream, which finishes the request before
        // the caller reads the response.
        progressOutputStream.close();

      }
      return urlConnection;
    } catch (Exception ex) {
      ex.getMessage();
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
      throw ex;
    }

  }

  /**
   * Counts bytes passing through to the wrapped stream and reports a percentage of a known total
   * after each write.
   */
  public static class ProgressOutputStream extends FilterOutputStream {
    public final WriteProgressListener listener;
    public long bytesWritten;
    public long totalBytes;

    public ProgressOutputStream(OutputStream out, WriteProgressListener listener, long totalBytes) {
      super(out);
      this.listener = listener;
      this.bytesWritten = 0;
      this.totalBytes = totalBytes;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      // forward in chunks of at most 8192 bytes, reporting progress after each chunk
      int index = 0;
      while (index < len) {
        int size = len - index;
        // For example, a 20000-byte write goes out as 8192, 8192 and 3616 bytes, with three
        // progress callbacks.
        if (size > 8192) {
          size = 8192;
        }
        this.out.write(b, off + index, size);
        index += size;
        bytesWritten += size;
        listener.onBytesWritten(getPercent(), bytesWritten, totalBytes);
      }
    }

    @Override
    public void write(int b) throws IOException {
      this.out.write(b);
      bytesWritten++;
      listener.onBytesWritten(getPercent(), bytesWritten, totalBytes);
    }

    public final int getPercent() {
      if (totalBytes > 0) {
        // For example, 4096 of 8192 bytes gives 50; a total of 0 or -1 always reports 0.
        return (int) ((bytesWritten * 100) / totalBytes);
      }
      return 0;
    }

    public interface WriteProgressListener {
      void onBytesWritten(int percent, long written, long total);
    }
  }

  public final HttpURLConnection openConnection(String url) throws IOException {
    URL _url = new URL(url);
    String proxyHost = System.getProperty("http.proxyHost");
    String proxyPortString = System.getProperty("http.proxyPort");
    // A missing port becomes -1, which turns the proxy off; a non-numeric port throws
    // NumberFormatException.
    int proxyPort = Integer.parseInt((proxyPortString == null) ? "-1" : proxyPortString);
    Proxy proxy = null;
    // The proxy is used only when host, port, user and password are all present.
    if (proxyHost != null && proxyPort != -1 && proxyUser != null && proxyPassword != null) {
      InetSocketAddress inetSocketAddress = InetSocketAddress.createUnresolved(proxyHost, proxyPort);
      proxy = new Proxy(Proxy.Type.HTTP, inetSocketAddress);

      ProxyAuthenticator proxyAuthenticator = new ProxyAuthenticator();
      proxyAuthenticator.proxyAddress = inetSocketAddress;
      proxyAuthenticator.username = proxyUser;
      proxyAuthenticator.password = proxyPassword;

      // This replaces the process-wide default Authenticator for every connection, not just this
      // one.
      Authenticator.setDefault(proxyAuthenticator);
    }
    //check protocol
    HttpURLConnection urlConnection = null;

    if (protocol == PROTOCOL_HTTP) {
      if (proxy != null) {
        urlConnection = (HttpURLConnection) _url.openConnection(proxy);
      } else {

        urlConnection = (HttpURLConnection) _url.openConnection();
      }
    } else {

      if (proxy != null) {
        urlConnection = (HttpsURLConnection) _url.openConnection(proxy);
      } else {

        urlConnection = (HttpsURLConnection) _url.openConnection();
      }
      // certificates and host names are checked by the platform defaults

    }

    urlConnection.setReadTimeout(timeout);
    // The connect timeout is fixed, whatever the timeout field holds.
    urlConnection.setConnectTimeout(10000);
    urlConnection.setRequestProperty("User-Agent", userAgent);
    return urlConnection;
  }

  /**
   * Lines are joined without separators, so line breaks are dropped, and the bytes are decoded
   * with the platform default charset. Cancellation returns null.
   */
  public final String readStream(InputStream is) {
    StringBuilder b = new StringBuilder();
    BufferedReader r = new BufferedReader(new InputStreamReader(is));
    String line;
    try {
      // Cancellation is checked before each line, so a cancelled task stops reading at the next
      // line.
      while (!this.isCancelled() && (line = r.readLine()) != null) {
        b.append(line);
      }
      if (this.isCancelled()) {
        return null;
      }
    } catch (IOException e) {
      e.getMessage();
      // A read failure also returns null, so it is not mistaken for an empty body.
      return null;
    }
    return b.toString();
  }

  @Override
  public void onPreExecute() {
  }

  @Override
  public Object doInBackground(String... strings) {

    HttpURLConnection urlConnection = null;
    InputStream inputStream = null;
    BufferedReader bufferedReader = null;
    requestUrl = strings[0];
    String url = strings[0];

    Object result = null;

    if (!isCancelled()) {

      try {
        // Any failure here, including connect errors, becomes code -2 with the exception's class
        // name and message.
        urlConnection = executeRequest(url);

      } catch (Exception e) {
        String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
        return new Pair<>(-2, msg);
      }

      if (urlConnection != null && (!isCancelled())) {
        // Stored so onCancelled can disconnect a request that is still running.
        connection = urlConnection;

        try {
          // For error statuses getInputStream throws IOException, which sends control into the
          // catch that reads the error stream.
          inputStream = urlConnection.getInputStream();

          int responseCode = urlConnection.getResponseCode();

          String responseString = readStream(inputStream);
          if (responseString == null) {
            // The body could not be read, or the task was cancelled.
            return null;
          }
          return new Pair<>(responseCode, responseString);
        } catch (IllegalStateException ex) {
          ex.getMessage();
        } catch (IOException ioe) {
          ioe.getMessage();
          // if the HTTP code is not 200
          try {

            int responseCode = urlConnection.getResponseCode();
            String responseData = "";

            InputStream errorStream = urlConnection.getErrorStream();
            if (errorStream != null) {
              // For 200 or 404 the error body is discarded and the pair carries an empty string;
              // other codes, such as 500, carry the error body read as UTF-8.
              if (responseCode == 200 || responseCode == 404) {
                try {
                  errorStream.close();
                } catch (IOException e) {
                }
              } else {
                bufferedReader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
                String line;
                StringBuffer responseDataBuffer = new StringBuffer();
                while ((line = bufferedReader.readLine()) != null) {
                  responseDataBuffer.append(line);
                }
                responseData = responseDataBuffer.toString();
              }
            }
            return new Pair<>(responseCode, responseData);

          } catch (SocketTimeoutException toex) {
            // Code -1 marks a timeout while the status or error body was read.
            return new Pair<>(-1, null);
          } catch (IOException ignored) {
          } finally {
            if (bufferedReader != null) {
              try {
                bufferedReader.close();
              } catch (IOException ex) {
              }
            }
          }
        } finally {
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (IOException e) {
            }
          }
          // Runs on every path, including the returns above, so the connection is always released
          // once a response was attempted.
          urlConnection.disconnect();
        }
      } else {

        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      }
    }
    // Still null when the task was cancelled before starting, or when a failure was swallowed
    // above.
    return result;

  }

  @Override
  public void onProgressUpdate(Object[] values) {
    // The cast holds because executeRequest only publishes Long arrays.
    Long[] progressValues = (Long[]) values;
    if (progressListener != null) {
      int progress = progressValues[0].intValue();
      long sentBytes = progressValues[1];
      long totalBytes = progressValues[2];

      progressListener.onProgress(progress, sentBytes, totalBytes);
    }
  }

  @Override
  public void onCancelled(Object result) {
    Pair<Integer, String> pair = (Pair<Integer, String>) result;

    try {
      if (connection != null) {
        // Failures while disconnecting are ignored; the field is cleared either way.
        connection.disconnect();

      }
    } catch (Exception e) {
    }
    connection = null;

  }

  @Override
  public void onPostExecute(Object result) {
    Pair<Integer, String> pair = (Pair<Integer, String>) result;
    connection = null;
    if (resultListener != null) {
      // The listener gets the result before the cancellation check and before any logging,
      // including a null result.
      resultListener.onResult(pair);
    }
    if (isCancelled()) {
      return;
    }
    // Null means that nothing usable was read: a swallowed failure, an unreadable body or
    // cancellation.
    if (pair == null) {


      /*for debug - start */
      SharedPreferences preferences = openSystemPrefs();
      if (SessionStore.currentUser == null) {
        // The user loaded here is cached in the static SessionStore.currentUser, and an empty
        // string is used when none is saved.
        SessionStore.currentUser = preferences.getString("current_user", "");
      }
      AnalyticsLogger.logDebug(context, SessionStore.currentUser, requestUrl + ", fail to connect");
      /*for debug  - end */
      return;
    }

    if (pair != null) {


      // Every code other than 200 is logged, including a 404 whose message is empty.
      if (pair.first != 200) {
        /*for debug - start */
        SharedPreferences preferences = openSystemPrefs();
        if (SessionStore.currentUser == null) {
          SessionStore.currentUser = preferences.getString("current_user", "");
        }

        // -1 and -2 are the codes that doInBackground uses for a timeout and for a failure before
        // the response.
        if (pair.first == -1) {
          AnalyticsLogger.logDebug(context, SessionStore.currentUser, requestUrl + ", SocketTimeoutException");
        } else if (pair.first == -2) {
          AnalyticsLogger.logDebug(context, SessionStore.currentUser, requestUrl + ", ConnectionException:" + pair.second);
        } else {
          AnalyticsLogger.logDebug(context, SessionStore.currentUser, requestUrl + ", error code:" + pair.first + ", message:" + pair.second);
        }
        /*for debug - end */

      }
    }
  }

  // the free-call build shares the system preferences of the base package
  private SharedPreferences openSystemPrefs() {
    // Only the free-call package is mapped to the base package name; every other package uses its
    // own name.
    String packageName = context.getPackageName();
    return PrefsUtil.openPrefs(
            !"com.syriza.cmp.freecall".equals(packageName) ? packageName : "com.syriza.cmp",
            ".preference.system",
            context,
            Context.MODE_PRIVATE);
  }

  /**
   * Supplies credentials only when the challenge comes from the configured proxy host (compared
   * ignoring case) and port; any other challenge gets null.
   */
  public class ProxyAuthenticator extends Authenticator {
    public InetSocketAddress proxyAddress = null;
    public String username = null;
    public String password = null;

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
      if (proxyAddress != null && username != null && password != null) {
        String host = getRequestingHost();
        // getHostString reads the unresolved host name without a DNS lookup.
        if (proxyAddress.getHostString().equalsIgnoreCase(host) && proxyAddress.getPort() == getRequestingPort()) {
          return new PasswordAuthentication(username, password.toCharArray());
        }
      }
      return null;
    }
  }

  /**
   * Gets the code and text pair, or null, on the main thread.
   */
  public interface ResultListener {
    void onResult(Pair<Integer, String> result);
  }

  /**
   * Gets the percentage, the bytes counted so far and the entity length, which is -1 when unknown.
   */
  public interface ProgressListener {
    void onProgress(int progress, long sentBytes, long totalBytes);
  }
}
