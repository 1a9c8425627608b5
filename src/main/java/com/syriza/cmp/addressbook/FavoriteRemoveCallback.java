/*
 * Handles the reply of a remove-favorite request for one company row. On success it clears
 * avatarUrl to an empty string, which SearchFragment's adapter draws as a gray heart, and then
 * redraws the list. A failed reply changes nothing.
 */
package com.syriza.cmp.addressbook;

import android.content.Context;

import app.contact.api.RemovePartnerFavoriteApi;
import app.model.UserProfile2;

public class FavoriteRemoveCallback implements RemovePartnerFavoriteApi.RemovePartnerFavoriteListener {
	public final SearchFragment fragment;
	public final UserProfile2 contact;
	public final int position;

	public FavoriteRemoveCallback(SearchFragment fragment, UserProfile2 item, int position) {
		this.fragment = fragment;
		this.contact = item;
		this.position = position;
	}

	@Override
	public void onRemoveResult(Context context, boolean success) {
		if (success) {
			SearchFragment.ContactResultAdapter adapter = fragment.resultAdapter;
			if (adapter != null) {
				String newValue = "";
				// An empty string is any value other than "1", so the next tap on this heart sends
				// an add request again.
				contact.avatarUrl = newValue;

				adapter.contacts.set(position, contact);
				adapter.notifyDataSetChanged();
			}
		}

	}

}
