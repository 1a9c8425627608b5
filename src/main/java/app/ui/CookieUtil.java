/*
 * Pushes raw cookie strings into the shared WebView CookieManager for one domain and flushes them
 * to storage. An empty list returns at once; if the sync manager or cookie manager cannot be
 * obtained, the error is ignored and nothing is stored.
 */
package app.ui;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.List;

public class CookieUtil
{
  public static void setCookies(Context paramContext, String domain, List<String> cookies)
  {
    if (cookies.size() <= 0)
      return;
    try
    {
      CookieSyncManager.createInstance(paramContext.getApplicationContext());
    }
    catch (Exception e)
    {
    }
    CookieManager cookieManager;
    try
    {
      cookieManager = CookieManager.getInstance();
    }
    catch (Exception e)
    {
      cookieManager = null;
    }
    if (cookieManager != null)
    {
      cookieManager.setAcceptCookie(true);
      for (String cookie : cookies)
        cookieManager.setCookie(domain, cookie);
    }
    if (cookieManager != null)
      cookieManager.flush();
  }
}
