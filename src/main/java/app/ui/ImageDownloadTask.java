/*
 * Downloads an image from a URL in the background, optionally shrinks it, saves it in the
 * Context's picture folder and reports the saved path to a listener along with the caller's key.
 * doInBackground fetches the body through AppUtil.readStream and wraps it as a (200, bytes) pair,
 * or returns null on any failure. onPostExecute, which AsyncTask runs on the main thread, does the
 * scaling and the file write, so listener and scaleDown must be set before the task finishes.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<String, Integer, Object>
{
  public Context context;
  public String fileName;
  public DownloadListener listener;
  /**
   * Handed back unchanged to the listener so the caller can match the result to its request.
   */
  public String key;
  /**
   * When true, large images are downsampled and re-encoded as PNG before saving; the constructor
   * sets it to true.
   */
  public boolean scaleDown;

  public ImageDownloadTask(Context paramContext, String paramString1, String paramString2)
  {
    this.context = paramContext;
    this.key = paramString1;
    this.fileName = paramString2;
    this.scaleDown = true;
  }

  public Object doInBackground(String[] paramArrayOfString)
  {
    // Only the first argument is used, as the image URL.
    String url = paramArrayOfString[0];
    InputStream localInputStream = null;
    HttpURLConnection localHttpURLConnection = null;
    byte[] data;
    try
    {
      localHttpURLConnection = (HttpURLConnection)new URL(url).openConnection();
      localHttpURLConnection.connect();
      localInputStream = localHttpURLConnection.getInputStream();
      // readStream closes the input stream itself and returns null on a read failure, which
      // becomes a null result below.
      data = AppUtil.readStream(localInputStream);
    }
    catch (Exception e)
    {
      if (localHttpURLConnection != null)
      {
        InputStream errorStream = localHttpURLConnection.getErrorStream();
        if (errorStream != null)
          try
          {
            errorStream.close();
          }
          catch (IOException closeError)
          {
          }
      }
      data = null;
    }
    finally
    {
      if (localInputStream != null)
        try
        {
          localInputStream.close();
        }
        catch (IOException e)
        {
        }
      if (localHttpURLConnection != null)
        localHttpURLConnection.disconnect();
    }
    // 200 is fixed rather than read from the connection; getInputStream throws for HTTP error
    // statuses of 400 and above, so reaching here with data means a body was read.
    return data != null ? new Pair<Integer, byte[]>(Integer.valueOf(200), data) : null;
  }

  public void onPostExecute(Object param)
  {
    Pair pair = (Pair)param;
    // A null result reports a null path, meaning the download failed.
    if ((pair == null) && (this.listener != null))
      this.listener.onDownloaded(this.key, null);
    if ((pair != null) && (((Integer)pair.first).intValue() == 200))
    {
      if (pair.second != null)
      {
        byte[] data = (byte[])pair.second;
        if (data.length > 0)
        {
          if (this.scaleDown)
          {
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            // Only the size is decoded; if the bytes are not a decodable image, outWidth and
            // outHeight are -1, the loop does not run and the raw bytes are saved.
            BitmapFactory.decodeByteArray(data, 0, data.length, boundsOptions);
            // Example: for 1000x800 the checks at i = 1, 2 and 4 pass (halves 500x400, 250x200,
            // 125x100) and i = 8 fails because 1000/8/2 = 62 is under 64, so sample size 8 decodes
            // to about 125x100; images under 128 px on a side keep i = 1 and are saved as
            // downloaded.
            int i;
            // largest power-of-two sample size that keeps both sides at 64 px or more
            for (i = 1; (boundsOptions.outWidth / i / 2 >= 64) && (boundsOptions.outHeight / i / 2 >= 64); i *= 2)
            {
            }
            if (i > 1)
            {
              BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
              sampleOptions.inSampleSize = i;
              Bitmap localBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, sampleOptions);
              if (localBitmap != null)
              {
                ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
                // The sampled image is re-encoded as PNG whatever the source format, and fileName
                // is not changed to match.
                localBitmap.compress(Bitmap.CompressFormat.PNG, 100, localByteArrayOutputStream);
                localBitmap.recycle();
                data = localByteArrayOutputStream.toByteArray();
              }
            }
          }
          String path = null;
          FileOutputStream localFileOutputStream = null;
          try
          {
            File localFile = new File(AppUtil.getPictureDir(this.context), this.fileName);
            // append false replaces any existing file with the same name.
            localFileOutputStream = new FileOutputStream(localFile, false);
            localFileOutputStream.write(data);
            String absolutePath = localFile.getAbsolutePath();
            localFileOutputStream.close();
            // path is set only after close succeeds, so a failed write or close reports null to
            // the listener.
            path = absolutePath;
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
          }
          if (this.listener != null)
            this.listener.onDownloaded(this.key, path);
        }
        else
        {
          // An empty body reports an empty-string path, distinct from the null used for a failed
          // download.
          this.listener.onDownloaded(this.key, "");
        }
      }
    }
  }

  /**
   * onDownloaded receives the task's key and the saved absolute path, which is null on failure and
   * an empty string for an empty body.
   */
  public static abstract interface DownloadListener
  {
    public abstract void onDownloaded(String paramString1, String paramString2);
  }
}
