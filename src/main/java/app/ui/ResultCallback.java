/*
 * Single-method callback that delivers a result Bundle together with a String.
 */
package app.ui;

import android.os.Bundle;

public abstract interface ResultCallback
{
  public abstract void onResult(Bundle paramBundle, String paramString);
}
