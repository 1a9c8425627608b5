/*
 * Runs one HTTP GET or POST on an AsyncTask background thread and hands the status code, content
 * type and body to a listener when it finishes. doInBackground calls prepareConnection, which
 * opens the connection through openConnection (proxy, timeouts, user agent), applies headers and
 * writes any JSON body. It then reads the response into memory with readStream or into a file with
 * saveStream, publishing progress along the way. Failures become marker codes: -2 for a setup
 * failure, -1 for a timeout, and a null result that onPostExecute reports as 504. Callers set the
 * public fields before execute, and cancelTask stops both the task and its open connection.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import app.ui.AnalyticsLogger;
import app.ui.SessionStore;
import app.config.PrefsUtil;

/**
 * The result pair holds the status code plus a pair of content type and body; progress values are
 * percent, bytes read and total bytes.
 */
public class HttpRequestTask extends AsyncTask<String,Long,Pair<Integer,Pair<String,byte[]>>>
{
    /**
     * Called on the UI thread with the extras bundle given at construction; result.second is null
     * for a timeout or when the response could not be read.
     */
    public interface ResultListener
    {
        public void onResult(Pair<Integer,Pair<String,byte[]>> result, Bundle extras);
    }

    /**
     * percent is (100 * bytes) / total; it is only reported when the server gave a positive
     * content length.
     */
    public interface ProgressListener
    {
        public void onProgress(int percent, long bytes, long total);
    }

    /**
     * Set only once a response is being read, so cancelTask and onCancelled can disconnect it;
     * cleared again in onPostExecute and onCancelled.
     */
    public HttpURLConnection connection;
    // 1 = POST, 2 = GET
    public int method;
    // 1 = plain HTTP, anything else = HTTPS
    public int scheme;
    /**
     * Taken from the first execute argument and reused in onPostExecute to tag log messages.
     */
    public String url;
    /**
     * When non-null the body is written to this file path, and the result carries an empty byte
     * array instead of the data.
     */
    public String downloadPath;
    public Context context;
    public ArrayList<NameValuePair> headers;
    /**
     * For POST, each pair becomes one key of a single JSON object body; a repeated key keeps only
     * its last value, since JSONObject.put replaces it.
     */
    public ArrayList<Pair<String,Object>> params;
    public ResultListener resultListener;
    public ProgressListener progressListener;
    /**
     * Proxy credentials; a proxy is used only when both are set and the http.proxyHost and
     * http.proxyPort system properties are present.
     */
    public String proxyUser;
    public String proxyPassword;
    /**
     * Read timeout; the connect timeout is fixed separately at 10 seconds in openConnection.
     */
    public int timeoutMillis;
    public String userAgent;
    /**
     * Returned untouched to the ResultListener together with the result.
     */
    public Bundle extras;

    /**
     * Defaults are GET over plain HTTP with a 30 second read timeout and no context, so
     * onPostExecute skips its error logging.
     */
    public HttpRequestTask()
    {
        this.method = 2;
        this.scheme = 1;
        this.context = null;
        this.headers = new ArrayList<NameValuePair>();
        this.params = new ArrayList<>();
        this.resultListener = null;
        this.progressListener = null;
        this.timeoutMillis = 30000;
        this.userAgent = HttpRequestTask2.getDefaultUserAgent();
    }

    /**
     * With a context the user agent is derived from it, and failed requests are logged in
     * onPostExecute.
     */
    public HttpRequestTask(Context context)
    {
        this.method = 2;
        this.scheme = 1;
        this.context = context;
        this.headers = new ArrayList<NameValuePair>();
        this.params = new ArrayList<>();
        this.resultListener = null;
        this.progressListener = null;
        this.timeoutMillis = 30000;
        this.userAgent = HttpRequestTask2.getUserAgent(context);
    }

    /**
     * Same defaults as the no-argument constructor, plus extras to hand back to the listener.
     */
    public HttpRequestTask(Bundle bundle)
    {
        this.method = 2;
        this.scheme = 1;
        this.context = null;
        this.headers = new ArrayList<NameValuePair>();
        this.params = new ArrayList<>();
        this.resultListener = null;
        this.progressListener = null;
        this.timeoutMillis = 30000;
        this.userAgent = HttpRequestTask2.getDefaultUserAgent();
        this.extras = bundle;
    }

    public HttpRequestTask(Context context, Bundle bundle)
    {
        this.method = 2;
        this.scheme = 1;
        this.context = context;
        this.headers = new ArrayList<NameValuePair>();
        this.params = new ArrayList<>();
        this.resultListener = null;
        this.progressListener = null;
        this.timeoutMillis = 30000;
        this.userAgent = HttpRequestTask2.getUserAgent(context);
        this.extras = bundle;
    }

    @Override
    public void onPreExecute() {
    }

    /**
     * Returns a connection ready for reading, with any POST body already sent; on any failure it
     * disconnects and rethrows, so doInBackground can report code -2.
     */
    public final HttpURLConnection prepareConnection(String url) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url);
            // set headers
            for (NameValuePair header : headers) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
            if (this.method == 2) {
                // GET sends no body
            } else if (this.method == 1) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                // With no params a POST is sent with no body. Example: params (a,1) and (b,"x")
                // become the UTF-8 bytes of a two-key JSON object, and setFixedLengthStreamingMode
                // declares their exact length before the output stream is opened.
                if (params.size() > 0) {
                    JSONObject object = new JSONObject();
                    for (Pair<String, Object> param : params) {
                        object.put(param.first, param.second);
                    }
                    byte[] content = object.toString().getBytes("UTF-8");
                    connection.setFixedLengthStreamingMode(content.length);
                    BufferedOutputStream output = new BufferedOutputStream(connection.getOutputStream());
                    output.write(content);
                    output.flush();
                    output.close();
                }
            }
        } catch (Exception e) {
            e.getMessage();

            // Releases a half-set-up connection before the exception propagates.
            if (connection != null) connection.disconnect();
            throw e;
        }
        return connection;
    }

    /**
     * cancel(true) only flags and interrupts the task; disconnecting the stored connection also
     * closes the stream the background thread may be blocked reading. If the task could not be
     * cancelled it returns false and leaves the connection alone.
     */
    public boolean cancelTask()
    {
        boolean result = this.cancel(true);
        if (result)
        {
            try
            {
                if (this.connection != null) this.connection.disconnect();
            }
            catch (Exception e)
            {
            }
            this.connection = null;
        }
        return result;
    }

    /**
     * Installed process-wide by openConnection through Authenticator.setDefault, so it answers
     * every authentication request in the process.
     */
    public class ProxyAuthenticator extends Authenticator {
        public InetSocketAddress proxyAddress;
        public String proxyUser;
        public String proxyPassword;
        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            // Credentials go only to the configured proxy host and port; any other requester gets
            // null and therefore no credentials.
            if (proxyAddress != null
                    && proxyUser != null && proxyPassword != null
                    && proxyAddress.getHostString().equalsIgnoreCase(getRequestingHost())
                    && proxyAddress.getPort() == getRequestingPort()) {
                return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
            }
            return null;
        }
    }

    /**
     * Builds an authenticated HTTP proxy only when host, port and both credentials are all
     * present; otherwise the URL opens with the platform's default proxy selection.
     */
    public final HttpURLConnection openConnection(String url) throws IOException {
        URL connectionUrl = new URL(url);
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        // A missing port becomes -1, which disables the proxy; a non-numeric property makes
        // parseInt throw NumberFormatException.
        int port = Integer.parseInt(proxyPort != null ? proxyPort : "-1");
        String proxyUser = this.proxyUser;
        String proxyPassword = this.proxyPassword;
        Proxy proxy = null;
        if (proxyHost != null && port != -1 && proxyUser != null && proxyPassword != null) {
            // Left unresolved, so the proxy host name is not looked up here.
            InetSocketAddress proxyAddress = InetSocketAddress.createUnresolved(proxyHost, port);
            proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
            ProxyAuthenticator proxyAuthenticator = new ProxyAuthenticator();
            proxyAuthenticator.proxyAddress = proxyAddress;
            proxyAuthenticator.proxyUser = proxyUser;
            proxyAuthenticator.proxyPassword = proxyPassword;
            Authenticator.setDefault(proxyAuthenticator);
        }
        HttpURLConnection connection = null;
        // Any scheme other than 1 needs an https URL, because the cast to HttpsURLConnection fails
        // for a plain http connection.
        if (this.scheme == 1) {
            if (proxy != null)
                connection = (HttpURLConnection) connectionUrl.openConnection(proxy);
            else
                connection = (HttpURLConnection) connectionUrl.openConnection();
        } else {
            HttpsURLConnection nsConnection = null;
            if (proxy != null)
                nsConnection = (HttpsURLConnection) connectionUrl.openConnection(proxy);
            else
                nsConnection = (HttpsURLConnection) connectionUrl.openConnection();

            connection = nsConnection;
        }
        connection.setReadTimeout(this.timeoutMillis);
        connection.setConnectTimeout(10000);
        connection.setRequestProperty("User-Agent",this.userAgent);
        return connection;
    }



    /**
     * Collects the whole body in memory and returns it, or null if the task was cancelled or a
     * read failed. getContentLength gives -1 when the length is unknown, and the totalSize check
     * then suppresses progress.
     */
    public final byte[] readStream(InputStream stream, long totalSize) {
        byte[] result = null;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            long readSize = 0;
            while (!isCancelled() && ((len = stream.read(buffer)) != -1)) {
                output.write(buffer, 0, len);

                if (totalSize > 0){
                    readSize += len;
                    // Example: 512 of 2048 bytes read gives (100 * 512) / 2048 = 25; multiplying
                    // first keeps integer division from rounding to 0.
                    long percent = (100 * readSize) / totalSize;
                    publishProgress(percent, readSize, totalSize);
                }
            }
            if (!isCancelled())
                result = output.toByteArray();
        } catch (IOException e) {
            e.getMessage();
        }
        return result;
    }

    /**
     * Streams the body to downloadPath and returns an empty array on success, so a non-null result
     * still means success to doInBackground; on cancel or IOException it returns null and deletes
     * the partial file.
     */
    public final byte[] saveStream(InputStream stream, long totalSize, String downloadPath){
        if (isCancelled())
            return null;

        byte[] result = null;
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(downloadPath);
            byte[] buffer = new byte[1024];
            int len;
            long readSize = 0;
            while(!isCancelled() && (len = stream.read(buffer)) !=-1) {
                output.write(buffer, 0, len );

                if (totalSize > 0){
                    readSize += len;
                    long percent = (100 * readSize) / totalSize;
                    publishProgress(percent, readSize, totalSize);
                }
            }

            if(!isCancelled()) {
                result = new byte[] {};
            }
        } catch(IOException e) {
            e.getMessage();
        }
        // Closed before the delete below so the file is no longer held open.
        if (output != null){
            try{
                output.close();
            }catch (Exception e){
            }
        }
        if (result == null){
            File file = new File(downloadPath);
            file.delete();
        }

        return result;
    }

    @Override
    public Pair<Integer,Pair<String,byte[]>> doInBackground(String... params) {
        // Only the first argument is used, as the URL.
        this.url = params[0];
        Pair<Integer,Pair<String,byte[]>> result = null;
        if (!isCancelled()) {
            HttpURLConnection connection = null;
            try {
                connection = prepareConnection(url);
            } catch (Exception e) {
                String message = e.getClass().getSimpleName()+": "+e.getMessage();
                byte[] chunk = null;
                try{
                    chunk = message.getBytes("UTF-8");
                }catch (Exception e1){

                }
                // -2 marks a failure to set up the connection
                result = new Pair<>(-2, new Pair<String,byte[]>(null,chunk));
            }
            // A task cancelled during setup only disconnects; the result stays null or the -2
            // pair.
            if (connection != null && !isCancelled()) {
                this.connection = connection;
                //Obtain result
                InputStream stream = null;
                BufferedReader reader = null;
                try {
                    // getInputStream throws IOException for error statuses (400 and above), which
                    // sends those responses to the IOException branch below.
                    stream = connection.getInputStream();
                    int resultCode = connection.getResponseCode();
                    int contentLength = connection.getContentLength();
                    String contentType = connection.getContentType();
                    if (contentType == null) contentType = "";
                    byte[] payload = null;
                    if (downloadPath != null) {
                        payload = saveStream(stream, contentLength, downloadPath);
                    } else {
                        payload = readStream(stream, contentLength);
                    }
                    // A body that could not be read yields null, which onPostExecute turns into 504.
                    if (payload == null && !isCancelled()) return null;
                    result = new Pair<>(resultCode,new Pair<String,byte[]>(contentType,payload));
                }catch (IllegalStateException e) {
                    e.getMessage();
                } catch (IOException e) {
                    e.getMessage();
                    try {
                        // Recovers the status after getInputStream failed. For codes other than
                        // 200 and 404 that have an error body, that body is returned with its
                        // lines joined without separators; otherwise the code comes back with an
                        // empty body.
                        int responseCode = connection.getResponseCode();
                        InputStream errorStream = connection.getErrorStream();
                        if (errorStream != null) {
                            if (responseCode != 200 && responseCode != 404) {
                                reader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
                                StringBuffer buffer = new StringBuffer();
                                String line = null;
                                while ((line = reader.readLine()) != null) {
                                    buffer.append(line);
                                }
                                String chunk = buffer.toString();
                                return new Pair<Integer, Pair<String,byte[]>>(responseCode,new Pair<String,byte[]>(null,chunk.getBytes("UTF-8")));
                            }
                            try {
                                errorStream.close();
                            } catch (IOException e2) {
                            }
                        }
                        return new Pair<Integer, Pair<String,byte[]>>(responseCode,new Pair<String,byte[]>(null,"".getBytes("UTF-8")));
                    } catch (SocketTimeoutException e1) {
                        // -1 marks a timeout
                        return new Pair<Integer, Pair<String,byte[]>>(-1,null);
                    } catch (IOException e1) {
                    } finally {
                        if (reader != null) try {
                            reader.close();
                        } catch (IOException e1) {

                        }
                    }
                    return null;
                } finally {
                    if (stream != null) try {
                        stream.close();
                    } catch (IOException e) {

                    }
                    connection.disconnect();
                }
            }else{
                if (connection != null) connection.disconnect();
            }
        }
        return result;
    }

    @Override
    public void onCancelled(Pair<Integer, Pair<String,byte[]>> result) {
        try{
            if (connection!=null) connection.disconnect();
        }catch (Exception e){
        }
        connection = null;
    }

    @Override
    public void onPostExecute(Pair<Integer, Pair<String,byte[]>> result) {
        // The listener gets the same code and body in a new pair; a null result becomes 504 with
        // no body, so listeners never receive null.
        connection = null;
        if (this.resultListener !=null) {
            if(result != null)
                this.resultListener.onResult(new Pair<Integer,Pair<String,byte[]>>(result.first, result.second),this.extras);
            else
                this.resultListener.onResult(new Pair<Integer,Pair<String,byte[]>>(504,null),this.extras);
        }
        // Logging needs a context; only non-200 results are logged, and 404 is not logged.
        if (!isCancelled() && context != null){
            if (result != null){
                if (result.first != 200) {
                    // One specific package name is mapped to the base package so both read the
                    // same system preference file.
                    String packageName = context.getPackageName();
                    if ("com.syriza.cmp.freecall".equals(packageName) == true) {
                        packageName = "com.syriza.cmp";
                    }
                    SharedPreferences settings = PrefsUtil.openPrefs(packageName, ".preference.system", context,  0);
                    // The stored user is cached in SessionStore.currentUser on first use; an
                    // absent value caches the empty string, so the preference is read only once.
                    if(SessionStore.currentUser == null){
                        SessionStore.currentUser = settings.getString("current_user","");
                    }

                    String currentUser = SessionStore.currentUser;
                    // -1 carries no body, so only the timeout is logged; for -2 and other codes
                    // the body is decoded as the message, and a null body leaves the message empty
                    // through the catch.
                    if (result.first == -1){
                        AnalyticsLogger.logDebug(this.context, currentUser, url + ", SocketTimeoutException");
                    }
                    else if (result.first == -2){
                        String message = "";
                        try{
                            message = new String(result.second.second,"UTF-8");
                        }catch(Exception e){
                        }
                        AnalyticsLogger.logDebug(this.context, currentUser, url + ", ConnectionException:" + message);
                    }else if (result.first != 404){
                        String message = "";
                        try{
                            message = new String(result.second.second,"UTF-8");
                        }catch(Exception e){
                        }
                        AnalyticsLogger.logDebug(this.context, currentUser, url + ", error code:"+result.first+", message:"+message);
                    }
                }
            }else{
                // A null result, already reported to the listener as 504, is logged as a
                // connection failure.
                String packageName = context.getPackageName();
                if ("com.syriza.cmp.freecall".equals(packageName) == true) {
                    packageName = "com.syriza.cmp";
                }
                SharedPreferences settings = PrefsUtil.openPrefs(packageName, ".preference.system", context,  0);
                if(SessionStore.currentUser == null){
                    SessionStore.currentUser = settings.getString("current_user","");
                }

                String currentUser = SessionStore.currentUser;
                AnalyticsLogger.logDebug(this.context, currentUser, url + ", fail to connect");
            }
        }
    }

    @Override
    public void onProgressUpdate(Long... values)
    {
        // values come from readStream or saveStream as percent, bytes read and total; percent is
        // narrowed to int for the listener.
        if (progressListener != null)
        {
            progressListener.onProgress(values[0].intValue(),values[1],values[2]);
        }
    }
}
