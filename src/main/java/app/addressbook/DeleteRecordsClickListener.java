/*
 * Deletes the call-history ids that were selected in an action mode. It uses a ContactTable opened
 * with argument 0 and builds each WHERE clause as _id = 'n' terms joined by OR. The summed row
 * count is appended to the delete_count string and shown in a toast. The action mode is then
 * finished, also when the count is 0.
 */
package app.addressbook;

import android.content.DialogInterface;
import android.view.ActionMode;
import android.widget.Toast;

import app.chat.db.SqlStringUtil;
import app.contacts.ContactTable;

import com.syriza.cmp.freecall.R;

import database.CallDatabaseHelper;

/**
 * Click listener for the delete confirmation dialog.
 * <p>
 * When the user confirms, this listener deletes the selected call-history records
 * from the contacts database (in batches of 500), shows a toast with the number
 * of deleted rows, and finishes the action mode.
 * </p>
 */
public class DeleteRecordsClickListener implements DialogInterface.OnClickListener {
	public final AddressBookFragment fragment;
	public final long[] recordIds;
	public final ActionMode actionMode;

	public DeleteRecordsClickListener(AddressBookFragment fragment, long[] recordIds, ActionMode actionMode) {
		this.fragment = fragment;
		this.recordIds = recordIds;
		this.actionMode = actionMode;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		int deletedCount;
		CallDatabaseHelper dbHelper = new ContactTable(fragment.getActivity(), 0);
		// An empty id array never touches the database and reports 0 deleted rows.
		if (recordIds.length > 0) {
			// Up to 500 ids fit into one delete statement; for example, ids 4 and 9 give _id = '4'
			// OR _id = '9'.
			if (recordIds.length <= 500) {
				StringBuilder selection = new StringBuilder("_id").append(" = '");
				selection.append(String.valueOf(recordIds[0]));
				selection.append("'");
				for (int i = 1; i < recordIds.length; i++) {
					SqlStringUtil.appendAll(selection, " OR ", "_id", " = '");
					selection.append(String.valueOf(recordIds[i]));
					selection.append("'");
				}
				deletedCount = dbHelper.delete(selection.toString(), null);
			} else {
				// Larger selections are deleted in windows from start to end inclusive, each
				// holding at most 500 ids. With 1200 ids the windows are 0–499, 500–999 and
				// 1000–1199.
				int start = 0;
				int end = 499;
				deletedCount = 0;
				while (start < recordIds.length) {
					StringBuilder selection2 = new StringBuilder("_id").append(" = '");
					selection2.append(String.valueOf(recordIds[start]));
					selection2.append("'");
					// Only the last window can be short, so end is clamped to the final index. The
					// next step moves start past the array length, which ends the loop.
					if (end >= recordIds.length) {
						end = recordIds.length - 1;
					}
					for (int i2 = start + 1; i2 <= end; i2++) {
						SqlStringUtil.appendAll(selection2, " OR ", "_id", " = '");
						selection2.append(String.valueOf(recordIds[i2]));
						selection2.append("'");
					}
					deletedCount += dbHelper.delete(selection2.toString(), null);
					start += 500;
					end += 500;
				}
			}
		} else {
			deletedCount = 0;
		}
		Toast.makeText(fragment.getActivity(), fragment.getActivity().getResources().getString(R.string.delete_count) + deletedCount, 1).show();
		actionMode.finish();
	}
}
