/*
 * Abstract handler that receives a JSON array payload.
 */
package app.callback;

import org.json.JSONArray;

public abstract class JsonCallback
{
	public abstract void onJson(JSONArray jsonObj);
}
