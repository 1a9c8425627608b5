package app.addressbook;

import android.content.DialogInterface;

import com.syriza.cmp.freecall.MainActivity;

/** OK on "this account can't use VoIP": the app closes, with its call service. */
public class VoipUnavailableClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public VoipUnavailableClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (MainActivity.instance == activity) {
            activity.sipService.exitApp();
        } else {
            activity.finish();
        }
    }
}
