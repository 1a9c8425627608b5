/*
 * Wraps one HTTP call to the backend API. A subclass supplies the base URL and suffix, and the
 * constructor wires a fresh HttpRequestTask2 back to this object for its string and byte
 * callbacks. sendRequest or sendJsonRequest then fill in the method, headers, API key and
 * parameters before starting the task. When the task reports back through onResult, status codes
 * are turned into an optional toast and the response is then handed to the subclass's onResponse.
 * API URLs and keys are read lazily from string resources into static fields shared by all
 * instances.
 */
package app.report;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.HttpRequestTask2;

import app.util.StringUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import app.addressbook.NameValueListUtil;
import app.model.KeyValuePair;

public abstract class ApiRequest implements HttpRequestTask2.StringCallback, HttpRequestTask2.BytesCallback {

    public Context context = null;
    public HttpRequestTask2 task = null;
    public boolean showErrors = false;
    public boolean showProxyAuthErrors = true;
    /**
     * Cached once per process: null means not yet read from resources, and the first instance that
     * needs a value fills it in for all the others.
     */
    public static String apiKey = null;
    public static String coreApiKey = null;
    public static String api4Key = null;
    public static String api4Url = null;
    public static String coreApiUrl = null;
    /**
     * Kept apart from fullUrl because applyApiKey picks the key by the identity of this string;
     * null selects the default apiKey.
     */
    public String baseUrl = null;
    public String fullUrl = null;
    public boolean serialExecution = false;
    /**
     * Resource ids placed above and below an error toast in onResult; any value of 0 or below,
     * such as the default -1, leaves that line out.
     */
    public int titleResId = -1;
    public int suffixResId = -1;
    public ProgressDialog progressDialog = null;

    public abstract void onResponse(Pair<Integer, String> response);

    /**
     * After the first call this returns the same String instance every time, which is what lets
     * applyApiKey match it with ==.
     */
    public static String getCoreApiUrl(Context appContext) {
        if (coreApiUrl == null) {
            coreApiUrl = appContext.getString(R.string.cmplibrary_api_url_1_core);
        }
        return coreApiUrl;
    }

    public static String getApiUrl4(Context appContext) {
        if (api4Url == null) {
            api4Url = appContext.getString(R.string.cmplibrary_api_url_4);
        }
        return api4Url;
    }

    public ApiRequest(final Context context, String baseUrl, String urlSuffix) {
        this.context = context;
        task = new HttpRequestTask2(this.context);
        task.stringCallback = this;
        task.bytesCallback = this;
        task.connectionType = 1;
        this.baseUrl = baseUrl;
        // fullUrl is used only by sendJsonRequest; sendRequest is given its URL by the caller.
        this.fullUrl = StringUtils.concat(baseUrl, urlSuffix);
    }
    @Override
    public void onResult(Pair<Integer, String> response) {
        // Toasts appear only when showErrors is set, but onResponse is called afterwards in every
        // case, including a null response, so subclasses must handle null.
        if (showErrors) {
            String errorMessage = null;
            // A null response and code -2 share the connection-failed message, -1 gets the timeout
            // message, and any code outside 200–399 is a server error; for example 302 shows
            // nothing, while 500 shows the server-error text plus "error code: 500".
            if (response == null) {
                errorMessage = context.getResources().getString(R.string.error_message_connect_failed);
            } else if (response.first == -2) {
                errorMessage = context.getResources().getString(R.string.error_message_connect_failed);
            } else if (response.first == -1) {
                errorMessage = context.getResources().getString(R.string.error_message_socket_timeout);
            } else if (response.first < 200 || response.first >= 400) {
                // For 400 the response body is appended to the server-error text, so the server's
                // own explanation reaches the user.
                if (response.first == HttpURLConnection.HTTP_BAD_REQUEST) {
                    errorMessage = context.getResources().getString(R.string.error_message_server_error) + (String)response.second;
                }
                else if (response.first == HttpURLConnection.HTTP_PROXY_AUTH) {
                    errorMessage = "proxy authorization required";
                }
                else {
                    errorMessage = context.getResources().getString(R.string.error_message_server_error) + "error code: " + String.valueOf(response.first);
                }
            }
            if (errorMessage != null) {

                if ((response != null && response.first == HttpURLConnection.HTTP_PROXY_AUTH && showProxyAuthErrors)) {
                    //do nothing
                }
                else {

                    // With both ids set, the toast reads title, newline, message, newline, suffix.
                    if (titleResId > 0) errorMessage = context.getString(titleResId) + "\n" + errorMessage;
                    if (suffixResId > 0) errorMessage += "\n" + context.getString(suffixResId);

                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                }

            }
        }

        onResponse(response);
    }

    /**
     * Uses the caller's url rather than fullUrl, but the API key is still chosen from baseUrl;
     * caller headers are added after the key header.
     */
    public final void sendRequest(String url, String progressMessage, ArrayList<KeyValuePair> headerPairs) {
        task.method = 2;
        task.progressMessage = progressMessage;
        applyApiKey(baseUrl);

        if (headerPairs != null) {
            for (KeyValuePair keyValuePair : headerPairs) {
                task.addHeader(keyValuePair.key, keyValuePair.value);
            }
        }

        // serialExecution chooses plain execute; otherwise the task runs on AsyncTask's shared
        // thread pool, so several requests can be in flight at once.
        if (serialExecution) {
            task.execute(url);
        }
        else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * Applies the same status mapping as onResult to byte downloads. It must be called explicitly,
     * always appends the download-failed line, and does not call onResponse.
     */
    public void showDownloadError(Pair<Integer, Pair<String[], byte[]>> response) {
        if (showErrors) {
            String errorMessage = null;
            if (response == null) {
                errorMessage = context.getResources().getString(R.string.error_message_connect_failed);
            } else if (response.first == -2) {
                errorMessage = context.getResources().getString(R.string.error_message_connect_failed);
            } else if (response.first == -1) {
                errorMessage = context.getResources().getString(R.string.error_message_socket_timeout);
            } else if (response.first < 200 || response.first >= 400) {
                if (response.first == HttpURLConnection.HTTP_BAD_REQUEST) {
                    // The 400 body arrives as bytes and is decoded as UTF-8; if decoding throws,
                    // the generic server-error text is shown on its own.
                    try {
                        errorMessage = context.getResources().getString(R.string.error_message_server_error) + new String(response.second.second, "UTF-8");
                    } catch (Exception e) {
                        errorMessage = context.getResources().getString(R.string.error_message_server_error);
                    }
                }
                else if (response.first == HttpURLConnection.HTTP_PROXY_AUTH) {
                    errorMessage = "proxy authorization required";
                }
                else {
                    errorMessage = context.getResources().getString(R.string.error_message_server_error) + "error code: " + String.valueOf(response.first);
                }
            }
            if (errorMessage != null) {
                if ((response != null && response.first == HttpURLConnection.HTTP_PROXY_AUTH && showProxyAuthErrors)) {
                    //do nothing
                }
                else {
                    errorMessage += "\n" + context.getResources().getString(R.string.download_file_failed);
                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Posts the parameter pairs as JSON to fullUrl. The JSON content-type and charset headers are
     * added before the API key and caller headers. paramPairs is iterated without a null check,
     * unlike headerPairs.
     */
    public void sendJsonRequest(ArrayList<? extends Pair<String, ?>> paramPairs, String progressMessage, ArrayList<KeyValuePair> headerPairs) {

        String url = this.fullUrl;
        task.method = 1;
        task.progressMessage = progressMessage;
        NameValueListUtil.addNameValuePair("Content-Type", "application/json; charset=UTF-8", task.headers);
        NameValueListUtil.addNameValuePair("Accept-Charset", "utf-8", task.headers);
        applyApiKey(baseUrl);

        if (headerPairs != null) {
            for (KeyValuePair keyValuePair : headerPairs) {
                task.addHeader(keyValuePair.key, keyValuePair.value);
            }
        }

        // Clears params left from an earlier call on the same task, so only this call's pairs are
        // sent.
        task.params.clear();
        for (Pair<String, ?> paramPair : paramPairs) {
            // Each value is rewrapped as Pair<String, Object>, so pairs of any value type fit the
            // task's parameter list.
            task.params.add(new Pair<String, Object>(paramPair.first, paramPair.second));
        }
        if (serialExecution) {
            task.execute(url);
        }
        else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }

    }

    /**
     * Besides cancelling, this calls onCancelled directly and dismisses the task's progress dialog
     * if one was created.
     */
    public void cancelRequest() {
        if (task != null) {
            task.cancel(true);
            task.onCancelled();
            if (task.progressDialog != null) task.progressDialog.dismiss();
        }
    }

    // base URLs are the cached string instances, so they are compared by reference
    public void applyApiKey(String baseUrl) {
        // A null base URL selects the default key, and a base URL matching neither cached instance
        // adds no x-api-key header. For example, ErrorReporter passes getApiUrl4's result, so the
        // api4Url branch matches and api4Key is sent.
        if (baseUrl == null) {
            if (apiKey == null) apiKey = context.getString(R.string.cmplibrary_api_url_1_key);
            NameValueListUtil.addNameValuePair("x-api-key", apiKey, task.headers);
        } else {
            if (coreApiUrl == baseUrl) {
                if (coreApiKey == null) coreApiKey = context.getString(R.string.cmplibrary_api_url_1_core_key);
                NameValueListUtil.addNameValuePair("x-api-key", coreApiKey, task.headers);
            } else if (api4Url == baseUrl) {
                if (api4Key == null) api4Key = context.getString(R.string.cmplibrary_api_url_4_key);
                NameValueListUtil.addNameValuePair("x-api-key", api4Key, task.headers);
            }
        }
    }
}
