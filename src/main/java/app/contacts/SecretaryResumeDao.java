/*
 * Passes "secretaryresume" to DatabaseOpener and adds no behaviour of its own.
 */
package app.contacts;

import android.content.Context;

import app.database.DatabaseOpener;

public class SecretaryResumeDao extends  DatabaseOpener {
	
	public SecretaryResumeDao(Context context) {
		super(context, "secretaryresume");
	}
}
