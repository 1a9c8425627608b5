package app.cymerix;

import android.view.View;

import com.syriza.cmp.home.CymeRixInfoActivity;

/**
 * Setting this listener makes a view clickable while leaving the activity unchanged.
 */
public class BackClickListener implements View.OnClickListener {
    public final CymeRixInfoActivity activity;

    public BackClickListener(CymeRixInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The click is consumed without any further action
    }
}
