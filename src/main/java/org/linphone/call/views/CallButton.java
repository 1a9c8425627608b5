/*
 * Dials from the dialer's AddressText, which supplies the number, the dial type and a prefix.
 * CallHelper rewrites the prefixed number into a SIP number, reports the dial and starts the call.
 * setAddressWidget must be called before any click, and the redial lookup finds nothing while
 * currentUser is null.
 */
package org.linphone.call.views;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import org.linphone.dialer.views.AddressAware;
import org.linphone.dialer.views.AddressText;

import app.addressbook.CallHelper;
import app.contacts.ContactTable;
import app.model.AccountInfo;
import database.CallDatabaseHelper;

/**
 * The dialer's call button. It calls the typed number, with the picked prefix in front, as the
 * picked dial type (or the account's default), rewritten by the company's prefix rules. With no
 * number it puts the user's last dialed number back in the field.
 */
public class CallButton extends ImageView implements AddressAware, View.OnClickListener {
    public AddressText address;
    public String currentUser;

    public CallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    public void setCurrentUser(String currentUser) {
        this.currentUser = currentUser;
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        String number = address.getText().toString().trim();
        // A blank field never dials. It only refills the field with the last number, and nothing
        // happens when no record is found.
        if (number.length() == 0) {
            String last = lastDialedNumber(context);
            if (last != null) {
                address.setText(last);
            }
            return;
        }
        String type = address.getDialType();
        // A null or empty type from the widget falls back to the account default.
        if (type == null || type.length() == 0) {
            type = defaultDialType(context);
        }
        // The prefix is joined as text: prefix 9 and number 1234 dial 91234.
        String dialNumber = address.getPreFixNumber() + number;
        String sipNumber = CallHelper.formatDialNumber(context, type, dialNumber);
        // The report and the call both get the SIP form and the prefixed number. The report also
        // carries the source "DialPad" and "2".
        CallHelper.reportDialType(context, currentUser, type, sipNumber, "DialPad", dialNumber, "2");
        CallHelper.startCall(context, sipNumber, dialNumber, null, null, null, null, type);
    }

    /** The account's dial pad default when it is a dial type (1 to 7), else an extension ("2"). */
    public static String defaultDialType(Context context) {
        AccountInfo settings = CallHelper.getVoipSettings(context);
        String type = settings == null ? null : settings.dialPadDefaultType;
        // Only a single digit from 1 to 7 counts; "8", "12" or a missing setting all give "2".
        return type != null && type.matches("[1-7]") ? type : "2";
    }

    /** The newest number this user dialed (outgoing call records), or null. */
    public String lastDialedNumber(Context context) {
        if (currentUser == null) {
            return null;
        }
        CallDatabaseHelper helper = new ContactTable(context, 0);
        // Rows are limited to this user and direction type 1, and sorted by dialledDate with the
        // newest first.
        Cursor cursor = helper.query(null, "userCampId=? and directiontype = '1'", new String[]{currentUser}, "dialledDate desc");
        String number = null;
        if (cursor != null) {
            // Only the first row is read; a query with no rows leaves number null.
            if (cursor.moveToFirst()) {
                number = cursor.getString(cursor.getColumnIndexOrThrow("dialNumber"));
            }
            // The cursor is closed before returning, whether or not it had a row.
            cursor.close();
        }
        return number;
    }
}
