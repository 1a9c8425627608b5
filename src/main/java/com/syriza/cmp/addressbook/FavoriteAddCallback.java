/*
 * Handles the reply of an add-favorite request for one company row. On success it marks the row as
 * a favorite by setting avatarUrl to "1", which SearchFragment's adapter draws as a red heart, and
 * then redraws the list.
 */
package com.syriza.cmp.addressbook;

import android.content.Context;

import app.contact.api.AddPartnerFavoriteApi;
import app.model.UserProfile2;

public class FavoriteAddCallback implements AddPartnerFavoriteApi.AddPartnerFavoriteListener {
	public final SearchFragment fragment;
	public final UserProfile2 contact;
	/**
	 * This is the adapter index the row had when the heart was tapped, and it is used to write the
	 * item back into the list.
	 */
	public final int position;

	public FavoriteAddCallback(SearchFragment fragment, UserProfile2 item, int position) {
		this.fragment = fragment;
		this.contact = item;
		this.position = position;
	}

	@Override
	public void onAddResult(Context context, boolean success) {
		// A failed reply leaves the item and the list unchanged, so the heart stays gray.
		if (success) {
			SearchFragment.ContactResultAdapter adapter = fragment.resultAdapter;
			if (adapter != null) {
				String newValue = "1";
				contact.avatarUrl = newValue;

				adapter.contacts.set(position, contact);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
