/*
 * Loads a Cursor on a background thread from a factory and a Bundle given by the caller, and
 * registers the loader's change observer on it. deliverResult swaps the new cursor into the cursor
 * field. It passes the cursor to the listener only while the loader is started, and it closes
 * results that arrive after a reset.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import loader.AsyncLoader;
import loader.BaseLoader;
import manager.LoaderRegistry;

public class CursorLoader extends AsyncLoader<Cursor> {
	
	public interface CursorFactory {
		public Cursor create(Context context, Bundle args);
	}
	
	public CursorFactory factory = null;
	public Bundle args = null;
	public Cursor cursor = null;
	public final BaseLoader<Cursor>.ChangeObserver observer;
	public boolean released = false;
	public boolean deliverOnStart = true;
	
	public CursorLoader(Context context, CursorFactory factory, Bundle args) {
		super(context);
		this.observer = new BaseLoader.ChangeObserver();
		this.factory = factory;
		this.args = args;
	}
	
	/** Runs the factory in the background; the cursor is filled here and watched for changes. */
	@Override
	public Cursor loadInBackground() {
		Cursor result = factory.create(getContext(), args);
		if(result != null) {
			result.getCount();
			result.registerContentObserver(observer);
		}
		return result;
	}
	
	@Override
	public void deliverResult(Cursor result) {
		// After a reset nothing will take ownership of the result, so it is closed here.
		if(isReset) {
			if(result != null) {
				result.close();
			}
			return;
		}
		Cursor oldCursor = this.cursor;
		this.cursor = result;
		if(isStarted) {
			BaseLoader.CompleteListener<Cursor> listener = this.listener;
			if(listener != null) {
				((LoaderRegistry.Entry)listener).onResult(this, result);
			}
		}
		// The old cursor is closed only after the listener has the new one. It is never closed
		// when the same cursor is delivered again or is already closed.
		if(oldCursor != null) {
			if(oldCursor != result) {
				if(!oldCursor.isClosed()) {
					oldCursor.close();
				}
			}
		}
	}
}
