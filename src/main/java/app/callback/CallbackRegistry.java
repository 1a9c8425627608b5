package app.callback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds named JSON callbacks for one subscription key on a connection.
 */
public class CallbackRegistry implements HubProxy
{
	// Reference to the connection
	public HubConnection owner;

	// The key of this subscription
	public String key;

	// Callbacks mapped by their lower-cased name
	public Map<String, JsonCallback> callbacks = new HashMap<String, JsonCallback>();

	public CallbackRegistry(HubConnection owner, String key)
	{
		this.owner = owner;
		this.key = key;
	}

	/**
	 * Adds a new callback to the subscription, unless one is already registered under the same name.
	 * 
	 * @param address
	 *        - The name of the callback to register (case-insensitive)
	 * @param callback
	 *        - The callback to add
	 */
	public void addCallback(String address, JsonCallback callback)
	{
		if (callback == null)
		{
			throw new IllegalArgumentException("callback can not be null");
		}

		// Names are lower-cased with a fixed locale so lookups do not vary with the device
		// language. A null address throws NullPointerException here.
		String add = address.toLowerCase(Locale.US);
		// The first callback registered under a name wins; later ones for the same name are
		// silently ignored.
		if (!callbacks.containsKey(add))
		{
			callbacks.put(add, callback);
		}
	}
}
