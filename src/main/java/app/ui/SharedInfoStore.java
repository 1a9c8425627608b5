/*
 * Writes the signed-in account's details as one JSON array to a SharedInfo file in a CAMP folder
 * under the public Documents directory. getSharedInfoFile locates that file, creating the folder
 * only on request, and writeSharedInfo fills it from a LoginInfo, replacing earlier content.
 */
package app.ui;

import android.os.Environment;

import app.model.LoginInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.json.JSONArray;

public class SharedInfoStore
{
  /**
   * paramBoolean true means look up only, so a File is returned only when CAMP already exists;
   * false also creates the folder. The returned File may not exist yet, and null means no
   * Documents directory or no usable folder.
   */
  public final File getSharedInfoFile(boolean paramBoolean)
  {
    File localFile1 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    File localObject = null;
    if (localFile1 != null)
    {
      File localFile2 = new File(localFile1, "CAMP");
      try
      {
        // the folder is only created when paramBoolean is false
        if (localFile2.exists() || (!paramBoolean && localFile2.mkdirs()))
          localObject = new File(localFile2, "SharedInfo");
      }
      catch (Exception e)
      {
      }
    }
    return localObject;
  }

  public void writeSharedInfo(LoginInfo paramLoginInfo)
  {
    File localObject = getSharedInfoFile(false);
    if ((localObject == null) || (paramLoginInfo == null))
      return;
    BufferedWriter localBufferedWriter = null;
    try
    {
      localBufferedWriter = new BufferedWriter(new FileWriter(localObject));
      // Fields are positional, account, shortDescription, longDescription, companyName and
      // companyLogo at indices 0 to 4, so any reader must use the same indices.
      JSONArray localJSONArray = new JSONArray();
      localJSONArray.put(paramLoginInfo.account);
      localJSONArray.put(paramLoginInfo.shortDescription);
      localJSONArray.put(paramLoginInfo.longDescription);
      localJSONArray.put(paramLoginInfo.companyName);
      localJSONArray.put(paramLoginInfo.companyLogo);
      localBufferedWriter.write(localJSONArray.toString());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (localBufferedWriter != null)
        try
        {
          localBufferedWriter.close();
        }
        catch (Exception closeError)
        {
        }
    }
  }
}
