/*
 * Listens for a mail notice result and, only if enabled, shows a short toast saying whether the
 * send succeeded.
 */
package app.addressbook;

import android.content.Context;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import freecall.api.MailNoticeRequest;

public class SendResultToaster implements MailNoticeRequest.Listener
{
    public final boolean showToast;

    public SendResultToaster(boolean showToast)
    {
        this.showToast = showToast;
    }

    @Override
    public void onSent(Context context, boolean success)
    {
        // When showToast is false the result is dropped and nothing is shown.
        if (showToast)
            Toast.makeText(context, success ? R.string.send_success : R.string.send_failed, Toast.LENGTH_SHORT).show();
    }
}
