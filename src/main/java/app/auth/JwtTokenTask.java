/*
 * Requests an access token in the background by POSTing a form-encoded JWT-bearer grant to the
 * token endpoint named in resources, then passes the token, its lifetime and any error text to the
 * listener on the main thread. The grant carries the username and the kci and kcs resource values.
 * doInBackground packs these into a three-element Object array in the order token, expiresIn,
 * errorMessage, and onPostExecute unpacks them by the same indices, so both must change together.
 * The listener must be assigned before execute, because it is read only after the request
 * finishes.
 */
package app.auth;

import android.content.Context;
import android.os.AsyncTask;

import com.syriza.cmp.freecall.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class JwtTokenTask extends AsyncTask<String, Integer, Object[]>{
    public Context context;
    public String username;
    /**
     * The constructor does not set this; if it is still null when the task finishes, onPostExecute
     * drops the result.
     */
    public TokenResultListener  listener;

    public JwtTokenTask(Context context, String username) {
        this.context = context;
        this.username = username;
    }

    @Override
    public void onPreExecute(){
        //AsyncTaskを実行する前に呼び出されます。
    }

    @Override
    public Object[] doInBackground(String... strings) {
        String url = context.getString(R.string.cmplibrary_api_url_get_token);
        String clientId = context.getString(R.string.kci);
        String clientSecret = context.getString(R.string.kcs);

        HttpURLConnection conn = null;
        InputStream is = null;
        BufferedReader br = null;
        String result = null;
        int expiresIn = 0;
        String errorMessage = null;

        try {
            URL tokenURL = new URL(url);

            // 接続先URLへのコネクション(接続していない)
            conn = (HttpURLConnection) tokenURL.openConnection();

            //POST 指定
            conn.setRequestMethod("POST");

            // 入力を許可
            conn.setDoInput(true);
            //出力許可
            conn.setDoOutput(true);

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Only the username is URL-encoded; the kci and kcs values are inserted as they are,
            // so they must not contain characters that form encoding would change.
            String param = "client_secret="+clientSecret+"&client_id="+clientId+"&grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer&username="+URLEncoder.encode(this.username, "UTF-8");

            // Opening the output stream starts the connection, so the method and request
            // properties must all be set before this line.
            OutputStream outStream = conn.getOutputStream();//接続開始
            DataOutputStream dos = new DataOutputStream(outStream);//出力準備
            // writeBytes keeps only the low eight bits of each char; the encoded username is plain
            // ASCII.
            dos.writeBytes(param);//出力
            dos.flush();//実行
            dos.close();

            //結果を返す
            is = conn.getInputStream();

            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuffer buf = new StringBuffer();
            String line;
            // Lines are joined without their line breaks, which the JSON parse below does not
            // need.
            while ((line = br.readLine()) != null) {
                buf.append(line);
            }
            br.close();
            result = buf.toString();

            try {
                JSONObject objTokenAll = new JSONObject(result);
                // result is reused: first it holds the raw body, then only the access_token. A
                // body missing access_token or an integer expires_in ends with result null, while
                // errorMessage stays null.
                result = objTokenAll.getString("access_token");
                expiresIn = objTokenAll.getInt("expires_in");
            } catch(JSONException e) {
                result = null;
            }
        }
        catch (IOException e) {
            // HttpURLConnection.getInputStream throws for HTTP status 400 and above, so server
            // rejections also arrive here, not only network failures.
            e.printStackTrace();
            if (conn != null) {
                BufferedReader err = null;
                try {
                    int responseCode = conn.getResponseCode();
                    String errorMsg = "";
                    InputStream es = conn.getErrorStream();
                    if (es != null) {
                        // The error body is read only for statuses other than 200 and 404; for
                        // those two the stream is just closed and errorMsg stays empty, so a 404
                        // yields "404, ".
                        if (responseCode != 200 && responseCode != 404) {
                            err = new BufferedReader(new InputStreamReader(es, "UTF-8"));
                            StringBuffer buf2 = new StringBuffer();
                            String line2;
                            while ((line2 = err.readLine()) != null) {
                                buf2.append(line2);
                            }
                            errorMsg = buf2.toString();

                            try {
                                JSONObject json = new JSONObject(errorMsg);
                                // If the body is JSON with error_description, only that text is
                                // kept, so a 400 with {"error_description":"x"} becomes "400, x";
                                // otherwise the raw body is kept.
                                errorMsg = json.getString("error_description");
                            } catch (JSONException e1) {
                            }
                        } else {
                            try {
                                es.close();
                            } catch (IOException e1) {
                            }
                        }
                    }
                    errorMessage = responseCode + ", " + errorMsg;
                } catch (SocketTimeoutException e1) {
                    // A timeout while waiting for the status gives this fixed text; any other
                    // IOException here leaves errorMessage null.
                    errorMessage = "SocketTimeoutException";
                } catch (IOException e1) {
                    e1.printStackTrace();
                } finally {
                    if (err != null) {
                        try {
                            err.close();
                        } catch (IOException e1) {
                        }
                    }
                }
            }

        }
        finally {
            if(is != null){
                try {
                    is.close();
                }
                catch (IOException e){
                }
            }

            if(conn != null){
                // This runs on every path, after the response stream is closed.
                conn.disconnect();
            }
        }
        // expiresIn is autoboxed to Integer, and onPostExecute unboxes it with an (int) cast.
        return new Object[] {result, expiresIn, errorMessage};
    }

    //呼び出し側へデータを返す
    //doInBackgroundメソッドの後に実行されます
    //ここでreturnの数値が変数resultに入ります
    //AsyncTaskの第3パラメータの型と合わせる必要があります

    @Override
    public void onPostExecute(Object[] result) {
        Object[] objArray = result;
        if (listener != null) {
            String accessToken = (String)objArray[0];
            // These indices must match the array order built in doInBackground.
            int expiresIn = (int)objArray[1];
            String errorMessage = (String)objArray[2];
            listener.onTokenResult(context, accessToken, expiresIn, errorMessage);
        }
    }

    public interface TokenResultListener {
        void onTokenResult(Context context, String accessToken, int expiresIn, String errorMessage);
    }
}
