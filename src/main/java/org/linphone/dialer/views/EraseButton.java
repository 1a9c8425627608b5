/*
 * An image button tied to the number field through setAddressWidget: a click removes the last
 * character and a long press clears the field. Whenever the field ends up empty, the
 * EraseAllListener is told, if one is set. setAddressWidget must run before the first press,
 * because address is read without a check.
 */
package org.linphone.dialer.views;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/** Erases the number's last digit; a long press erases it all. Erasing it all is told to the listener. */
public class EraseButton extends ImageView implements AddressAware, View.OnClickListener, View.OnLongClickListener {
    public interface EraseAllListener {
        void OnAllErased();
    }

    public AddressText address;
    public EraseAllListener eraseAllListener;

    public EraseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    @Override
    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    public void setEraseAllListener(EraseAllListener listener) {
        this.eraseAllListener = listener;
    }

    @Override
    public void onClick(View v) {
        Editable text = address.getText();
        if (text.length() > 0) {
            text.delete(text.length() - 1, text.length());
        }
        // Checked after the delete, so removing the last digit and clicking an already empty field
        // both report all erased.
        if (text.length() == 0 && eraseAllListener != null) {
            eraseAllListener.OnAllErased();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        address.getText().clear();
        if (eraseAllListener != null) {
            eraseAllListener.OnAllErased();
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
