/*
 * Signs a user in with a password grant in the background. It POSTs the form-encoded username and
 * password to the token endpoint, with an HTTP Basic Authorization header built from the kci and
 * kcs resources. When an access token comes back, its claims are read for the id, company id,
 * given and family names and email, and any Set-Cookie headers are stored through CookieUtil
 * before the connection closes. doInBackground returns an eight-element Object array whose index
 * order onPostExecute relies on, and onPostExecute forwards everything to
 * LoginNewActivity.handleLoginResult along with the username.
 */
package app.auth;

import app.ui.CookieUtil;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import app.login.listeners.LoginActivityCallback;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.login.LoginNewActivity;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.PrematureJwtException;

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
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordLoginTask extends AsyncTask<String, Integer, Object[]> {
    public Context context;
    public String username;
    public String password;
    /**
     * Must be assigned before execute and must be a LoginActivityCallback, because onPostExecute
     * casts it; if it is null, the result is dropped.
     */
    public LoginResultListener listener;

    public PasswordLoginTask(Context context, String username, String password) {
        this.context = context;
        this.username = username;
        this.password = password;
    }

    @Override
    public Object[] doInBackground(String... strings) {
        String tokenEndpoint = context.getString(R.string.cmplibrary_api_url_get_token);


        HttpURLConnection conn = null;
        InputStream is = null;
        BufferedReader br = null;
        String result = null;
        int expiresIn = 0;

        String id = null;
        String companyId = null;
        String name = null;
        String lastname = null;
        String email = null;
        String errorMessage = null;

        String kci = context.getString(R.string.kci);

        String kcs = context.getString(R.string.kcs);

        // NO_WRAP keeps line breaks out of the Base64 text, which would otherwise break the header
        // value; getBytes uses the platform default charset.
        String bearertoken = new String(android.util.Base64.encode((kci + ":" + kcs).getBytes(), Base64.NO_WRAP));

        String authorize = "Basic" + " " + bearertoken;
        String contentType = "application/x-www-form-urlencoded";
        String grantType = "password";

        try {
            URL tokenURL = new URL(tokenEndpoint);
            // 接続先URLへのコネクション(接続していない)
            conn = (HttpURLConnection) tokenURL.openConnection();

            //POST 指定
            conn.setRequestMethod("POST");

            // 入力を許可
            conn.setDoInput(true);
            //出力許可
            conn.setDoOutput(true);
            //ヘッダーの追加
            conn.setRequestProperty("Authorization", authorize);
            conn.setRequestProperty("Content-Type", contentType);

            // Both username and password are URL-encoded in UTF-8, so an & or = inside the
            // password cannot split the form into extra fields.
            String param = "grant_type=" + grantType + "&username=" + URLEncoder.encode(this.username, "UTF-8") + "&password=" + URLEncoder.encode(this.password, "UTF-8");

            OutputStream outStream = conn.getOutputStream();//接続開始
            DataOutputStream dos = new DataOutputStream(outStream);//出力準備
            dos.writeBytes(param);//出力
            dos.flush();//実行
            dos.close();

            //結果を返す
            is = conn.getInputStream();
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuffer buf = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null) {
                buf.append(line);
            }
            br.close();
            result = buf.toString();

            try {
                JSONObject objTokenAll = new JSONObject(result);
                // As in the token task, result changes from the raw body to the bare access_token;
                // if either key is missing or has the wrong type, result becomes null and the
                // claim step is skipped.
                result = objTokenAll.getString("access_token");
                expiresIn = objTokenAll.getInt("expires_in");
            } catch (JSONException e) {
                result = null;
            }

            // Claims and cookies are processed only when a token was found; otherwise every
            // identity field stays null.
            if (result != null) {
                try {
                    JwtParser jwtParser = Jwts.parser();
                    String token = result;
                    // 署名部分を除き、未署名のJWTとしてクレームを読む
                    int i = token.lastIndexOf('.');
                    String withoutSignature = token;
                    // Example: for "hh.pp.ss" the last dot is at index 5, which is above 0 and
                    // below 7, so withoutSignature is "hh.pp." with the trailing dot kept. A token
                    // with no dot, or one ending in a dot, is left unchanged.
                    if (i > 0 && i < (token.length() - 1)) {
                        withoutSignature = token.substring(0, i+1);
                    }
                    // parseClaimsJwt accepts only a JWT with an empty signature part, which is why
                    // the signature text is cut but the final dot is kept.
                    Claims claim = jwtParser.parseClaimsJwt(withoutSignature).getBody();
                    // If a claim exists but is not a string, get throws and control goes to the
                    // generic catch, so the fields set before it keep their values.
                    id = claim.get("nameid", String.class);
                    companyId = claim.get("urn:camp:company:id", String.class);
                    name = claim.get("given_name", String.class);
                    lastname = claim.get("family_name", String.class);
                    email = claim.get("email", String.class);

                } catch (PrematureJwtException e) {
                    // 有効期間前のトークンでもクレームは取得する
                    Claims claim = e.getClaims();
                    // These five lookups mirror the ones in the try block and must be kept in step
                    // with them.
                    id = claim.get("nameid", String.class);
                    companyId = claim.get("urn:camp:company:id", String.class);
                    name = claim.get("given_name", String.class);
                    lastname = claim.get("family_name", String.class);
                    email = claim.get("email", String.class);
                } catch (Exception e) {
                    // Any other parse failure, such as an expired token, leaves the remaining
                    // claim fields null, but the token is still returned and the cookies are still
                    // stored.
                    e.getMessage();
                }

                // Headers are read from the successful response while the connection is still
                // open, before disconnect runs in finally.
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                if (headerFields != null) {
                    List<String> cookiesHeader = headerFields.get("Set-Cookie");
                    if (cookiesHeader != null) {
                        // At API level 30 and above the cookie domain is passed with an https
                        // scheme prefix; older levels get the bare domain. CookieUtil decides how
                        // each form is used.
                        if (Build.VERSION.SDK_INT >= 30) {   // Android 11以上
                            CookieUtil.setCookies(context, "https://.auth-service.example", cookiesHeader);
                        } else {
                            CookieUtil.setCookies(context, ".auth-service.example", cookiesHeader);
                        }
                    }
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
            if (conn != null) {
                BufferedReader err = null;
                try {
                    // getInputStream throws for HTTP status 400 and above, so getResponseCode here
                    // usually returns the status already received; it throws only if no response
                    // arrived.
                    int responseCode = conn.getResponseCode();
                    String errorMsg = "";
                    InputStream es = conn.getErrorStream();
                    if (es != null) {
                        // Statuses 200 and 404 skip reading the body and only close the stream,
                        // which leaves the message as "404, " for a missing endpoint.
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
                                // A JSON body with error_description is reduced to that text, so a
                                // 401 with {"error_description":"x"} becomes "401, x"; a non-JSON
                                // body is kept whole.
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
                    // Only a timeout gets its own text; other IOExceptions from this recovery
                    // leave errorMessage null, and with a null token the caller sees no
                    // explanation.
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
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                }
            }
            // Disconnects on every path, after the response stream is closed.
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Order: 0 token, 1 boxed expiresIn, 2 id, 3 companyId, 4 name, 5 lastname, 6 email, 7
        // errorMessage; onPostExecute reads the same indices.
        return new Object[]{result, expiresIn, id, companyId, name, lastname, email, errorMessage};
    }

    //呼び出し側へデータを返す
    //doInBackgroundメソッドの後に実行されます
    //ここでreturnの数値が変数resultに入ります
    //AsyncTaskの第3パラメータの型と合わせる必要があります

    @Override
    public void onPostExecute(Object[] result) {
        Object[] objArray = result;
        if (listener != null) {
            String token = (String) objArray[0];
            int expiresIn = (int) objArray[1];
            String id = (String) objArray[2];
            String companyId = (String) objArray[3];
            String name = (String) objArray[4];
            String lastname = (String) objArray[5];
            String email = (String) objArray[6];
            String errorMessage = (String) objArray[7];

            // The cast to LoginActivityCallback gives access to its activity; a listener of any
            // other type throws ClassCastException here. The literal true and the constructor's
            // username are passed along with the eight unpacked values.
            LoginNewActivity.handleLoginResult(((LoginActivityCallback)listener).activity, true, token, expiresIn, id, companyId, name, lastname, email, errorMessage, this.username);
        }
    }

    /**
     * Declares no methods; it serves only as the type of the listener field, and the real callback
     * is reached through the cast in onPostExecute.
     */
    public interface LoginResultListener {
    }
}
