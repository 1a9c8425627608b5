/*
 * Static helpers for the UI layer: bitmap alpha rewriting, list refresh, locale and network
 * checks, stream reading, and storage of picture files. Picture files use two lookups:
 * getPictureDir and findPictureFileByName derive the folder from a Context on every call, while
 * findPictureDir, findPictureFile, hasPictureFile and savePictureFile rely on the static paths set
 * by initPictureDirs. initPictureDirs must run before those static lookups, or they find no folder
 * and return null or false. Most failures are swallowed and reported as null or false instead of
 * thrown.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.model.ImageFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AppUtil
{
  /**
   * Absolute path of the picture folder under app-specific external storage, or null when that
   * storage was unavailable when initPictureDirs ran; findPictureDir tries it first.
   */
  public static String pictureDirExternal;
  /**
   * Absolute path of the picture folder under internal app storage, set by initPictureDirs;
   * findPictureDir falls back to it.
   */
  public static String pictureDirInternal;

  /**
   * Decodes paramFile1, draws it onto a new bitmap of the same size through a Paint whose alpha is
   * paramInt (0 to 255), and writes the result as PNG to paramFile2. Returns false when the source
   * cannot be decoded or opening or writing the output throws; such exceptions are swallowed.
   */
  public static boolean writeBitmapWithAlpha(File paramFile1, File paramFile2, int paramInt)
  {
    boolean bool = false;
    Bitmap b = BitmapFactory.decodeFile(paramFile1.getPath());
    if (b == null)
      return false;
    // ARGB_8888 keeps an alpha channel, so the reduced opacity survives the PNG encoding.
    Bitmap result = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(result);
    Paint p = new Paint();
    p.setAlpha(paramInt);
    c.drawBitmap(b, 0.0F, 0.0F, p);
    FileOutputStream localFileOutputStream = null;
    try
    {
      localFileOutputStream = new FileOutputStream(paramFile2);
      result.compress(Bitmap.CompressFormat.PNG, 100, localFileOutputStream);
      bool = true;
    }
    catch (Exception e)
    {
    }
    finally
    {
      if (localFileOutputStream != null)
        try
        {
          localFileOutputStream.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
    }
    return bool;
  }

  /**
   * Re-attaches the list's current adapter so the ListView rebuilds its rows from it. A null
   * adapter does nothing, and a HeaderViewListAdapter, the wrapper ListView returns when headers
   * or footers are present, is left alone.
   */
  public static void resetListAdapter(ListView paramListView)
  {
    ListAdapter localListAdapter = paramListView.getAdapter();
    if ((localListAdapter != null) && (!(localListAdapter instanceof HeaderViewListAdapter)))
      paramListView.setAdapter(localListAdapter);
  }

  /**
   * Returns the CAMP folder inside the public Downloads directory, creating it when missing; the
   * mkdirs result is not checked, so the returned folder may still not exist.
   */
  public static File getCampDownloadDir()
  {
    File localFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CAMP");
    if (!localFile.exists())
      localFile.mkdirs();
    return localFile;
  }

  public static String stripQuery(String url)
  {
    // 63 is the char code of '?', so everything from the last '?' on is cut: "a/b?x=1" gives "a/b"
    // and "a?b?c" gives "a?b"; null or a string without '?' comes back unchanged.
    return (url != null) && (url.contains("?")) ? url.substring(0, url.lastIndexOf(63)) : url;
  }

  /**
   * Chinese maps to "zh-CN" when the country is CN in any letter case and to "zh-TW" for every
   * other country; every other language maps to "en-US".
   */
  public static String getDefaultLocale()
  {
    String str3 = Locale.getDefault().getLanguage();
    if (!str3.equals("en") && str3.equals("zh"))
      return Locale.getDefault().getCountry().equalsIgnoreCase("cn") ? "zh-CN" : "zh-TW";
    return "en-US";
  }

  public static NetworkInfo getActiveNetworkInfo2(Context paramContext)
  {
    // getActiveNetworkInfo returns null when no network is active, which isNetworkConnected treats
    // as not connected.
    return ((ConnectivityManager)paramContext.getSystemService("connectivity")).getActiveNetworkInfo();
  }

  public static boolean isNetworkConnected(Context context)
  {
    NetworkInfo localNetworkInfo = getActiveNetworkInfo2(context);
    return (localNetworkInfo != null) && (localNetworkInfo.isConnected());
  }

  public static boolean isPhoneAvailable(Context context)
  {
    // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, so any device reporting a radio type
    // counts as available.
    return ((TelephonyManager)context.getSystemService("phone")).getPhoneType() != 0;
  }

  /**
   * Uses external app files when available, otherwise internal app files, then a "picture"
   * subfolder created if absent; unlike findPictureDir it does not depend on initPictureDirs.
   */
  public static File getPictureDir(Context paramContext)
  {
    File localFile1 = paramContext.getExternalFilesDir(null);
    if (localFile1 == null)
      localFile1 = paramContext.getFilesDir();
    localFile1 = new File(localFile1, "picture");
    if (!localFile1.exists())
      localFile1.mkdirs();
    return localFile1;
  }

  /**
   * Returns the first usable folder, external before internal, retrying mkdirs when a stored
   * folder has vanished; returns null when neither path is set or creatable, for example before
   * initPictureDirs has run.
   */
  public static File findPictureDir()
  {
    if (pictureDirExternal != null)
    {
      File localFile = new File(pictureDirExternal);
      if (localFile.exists())
        return localFile;
      localFile.mkdirs();
      if (localFile.exists())
        return localFile;
    }
    if (pictureDirInternal != null)
    {
      File localFile = new File(pictureDirInternal);
      if (localFile.exists())
        return localFile;
      localFile.mkdirs();
      if (localFile.exists())
        return localFile;
    }
    return null;
  }

  public static String findPictureFile(String file, ImageFormat paramImageFormat)
  {
    File localFile = findPictureDir();
    if (localFile != null)
    {
      // The extension for the format is appended here, so callers pass the bare name.
      File pictureFile = new File(localFile, file + ImageFormat.extension(paramImageFormat));
      if (pictureFile.exists())
        return pictureFile.getAbsolutePath();
    }
    return null;
  }

  public static String findPictureFileByName(Context paramContext, String paramString)
  {
    // Unlike findPictureFile, the name is used exactly as given, with no extension added.
    File localFile = new File(getPictureDir(paramContext), paramString);
    if (localFile.exists())
      return localFile.getAbsolutePath();
    return null;
  }

  public static boolean hasPictureFile(String file, ImageFormat paramImageFormat)
  {
    File localFile = findPictureDir();
    if (localFile != null)
      return new File(localFile, file + ImageFormat.extension(paramImageFormat)).exists();
    return false;
  }

  /**
   * Copies the stream into memory in 1024-byte chunks until read returns -1. An empty stream gives
   * an empty array; any exception, including one from a null stream, gives null. The stream is
   * closed in every case, so callers must not reuse it.
   */
  public static byte[] readStream(InputStream paramInputStream)
  {
    byte[] bytes = null;
    ByteArrayOutputStream localByteArrayOutputStream = null;
    try
    {
      localByteArrayOutputStream = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      while (true)
      {
        int i = paramInputStream.read(buffer);
        if (i == -1)
          break;
        localByteArrayOutputStream.write(buffer, 0, i);
      }
      bytes = localByteArrayOutputStream.toByteArray();
    }
    catch (Exception e)
    {
    }
    finally
    {
      if (paramInputStream != null)
        try
        {
          paramInputStream.close();
        }
        catch (IOException e)
        {
        }
      if (localByteArrayOutputStream != null)
        try
        {
          localByteArrayOutputStream.close();
        }
        catch (IOException e)
        {
        }
    }
    return bytes;
  }

  /**
   * Writes data into the static picture folder as file plus the format's extension, replacing any
   * existing file. Returns true only when both the write and the close succeed; a missing folder,
   * null data or an I/O error give false.
   */
  public static boolean savePictureFile(String file, byte[] data, ImageFormat paramImageFormat)
  {
    boolean bool1 = false;
    File localFile = findPictureDir();
    if (localFile != null)
    {
      File target = new File(localFile, file + ImageFormat.extension(paramImageFormat));
      FileOutputStream localFileOutputStream = null;
      try
      {
        localFileOutputStream = new FileOutputStream(target);
        localFileOutputStream.write(data);
      }
      catch (Exception e)
      {
        if (localFileOutputStream != null)
          try
          {
            localFileOutputStream.close();
          }
          catch (IOException closeError)
          {
          }
        return false;
      }
      try
      {
        localFileOutputStream.close();
        bool1 = true;
      }
      catch (IOException e)
      {
      }
    }
    return bool1;
  }

  /**
   * Resolves and creates both picture folders and stores their absolute paths for findPictureDir.
   * The internal path is always stored, even if mkdirs failed, because findPictureDir retries
   * creation.
   */
  public static void initPictureDirs(Context paramContext)
  {
    File localObject = paramContext.getExternalFilesDir(null);
    if (localObject == null)
    {
      pictureDirExternal = null;
    }
    else
    {
      localObject = new File(localObject, "picture");
      if (!localObject.exists())
        localObject.mkdirs();
      pictureDirExternal = localObject.getAbsolutePath();
    }
    File filesDir = paramContext.getFilesDir();
    localObject = new File(filesDir, "picture");
    if (!localObject.exists())
      localObject.mkdirs();
    pictureDirInternal = localObject.getAbsolutePath();
  }

  public static boolean parseBool(String paramString)
  {
    // Locale.US keeps the lowercase conversion independent of the device locale, so "TRUE" and
    // "True" match under every language setting.
    if (paramString.toLowerCase(Locale.US).equals("true"))
      return true;
    if (paramString.toLowerCase(Locale.US).equals("false"))
      return false;
    // Anything other than true or false in any case throws; a null argument throws
    // NullPointerException at toLowerCase.
    throw new IllegalArgumentException(paramString + " is not a bool. Only true and false are.");
  }
}
