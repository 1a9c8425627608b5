/*
 * Callback contract with an int error path, a Bundle-and-String success path, and a request method
 * taking a ResultCallback.
 */
package app.ui;

import android.os.Bundle;

public abstract interface RequestCallback
{
  public abstract void onError(int paramInt);

  public abstract void onSuccess(Bundle paramBundle, String paramString);

  public abstract void requestWithCallback(int paramInt, ResultCallback paramResultCallback);
}
