/*
 * Builds a four-by-three grid of buttons in code, labelled from KEYS row by row. A press appends
 * that button's label to the number field given through setAddressWidget. Before that, presses do
 * nothing.
 */
package org.linphone.dialer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** The dialer's keys, 1 to 9, *, 0 and #: a key adds its digit to the number. */
public class Numpad extends LinearLayout implements AddressAware, View.OnClickListener {
    public static final String KEYS = "123456789*0#";

    public AddressText address;

    public Numpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(HORIZONTAL);
            for (int col = 0; col < 3; col++) {
                Button key = new Button(context);
                // row * 3 + col walks KEYS in order; for example row 3, col 1 gives index 10, the
                // 0 key.
                key.setText(String.valueOf(KEYS.charAt(row * 3 + col)));
                key.setGravity(Gravity.CENTER);
                key.setOnClickListener(this);
                // Width 0 with weight 1 gives the three keys equal shares of the row.
                line.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            // Height 0 with weight 1 splits the pad's height evenly among the four rows.
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    @Override
    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    @Override
    public void onClick(View v) {
        if (address != null) {
            // The button's own label is the digit typed, so KEYS alone decides what each key
            // enters.
            address.addDigit(((Button) v).getText().toString());
        }
    }
}
