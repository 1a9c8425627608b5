package com.syriza.cmp.addressbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.addressbook.ui.ContactDetailFragment;

import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

/**
 * Detail screen for one address-book entry or group. The fragment it shows depends on the
 * "AddressBookSource" and "AddressBookType" intent extras.
 */
public class AddressBookDetailActivity extends FragmentActivity {

	public enum AddressBookSavedStatus {
		Y, N;
	}

	public enum AddressBookSource {
		COMPANY, PERSONAL, PARTNER;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_detail);

		/*
		 * savedInstanceState is non-null when there is fragment state saved from previous
		 * configurations of this activity (e.g. when rotating the screen from portrait to
		 * landscape). In this case, the fragment will automatically be re-added to its
		 * container so we don't need to manually add it.
		 */
		Intent intent = getIntent();
		// Both extras must be present. The type string is dereferenced unconditionally, and the
		// source is dereferenced whenever there is no saved state.
		AddressBookSource addressBookSource = (AddressBookSource) intent.getSerializableExtra("AddressBookSource");
		String addressBookType = intent.getStringExtra("AddressBookType");
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		// A type of "E" in any case selects the single-entry screens. Any other value selects the
		// group screens, both for the title and for the fragment.
		if (addressBookType.equalsIgnoreCase("E")) {
			Boolean isEditContactInfo = intent.getBooleanExtra("EditContactInfoMode", false);
			if (isEditContactInfo)
				getActionBar().setTitle(R.string.title_addressbook_detail_edit);
			else
				getActionBar().setTitle(R.string.title_addressbook_detail);
		} else {
			getActionBar().setTitle(R.string.title_addressbook_group_detail);
		}
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_actionbar_background));

		// The fragment is only added on first creation. After a configuration change the restored
		// fragment is already in the container, and adding another would stack a duplicate.
		if (savedInstanceState == null) {
			if (addressBookSource.equals(AddressBookSource.COMPANY)) {
				Bundle bundle = new Bundle();
				// Only COMPANY fragments receive the saved-status extra. The PERSONAL and PARTNER
				// fragments get no arguments.
				bundle.putSerializable("AddressBookSavedStatus", getIntent()
						.getSerializableExtra("AddressBookSavedStatus"));

				if (addressBookType.equalsIgnoreCase("E")) {
					AddressBookDetailFragment addressbookDetailFragment = new AddressBookDetailFragment();
					addressbookDetailFragment.setArguments(bundle);
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.add(R.id.home_detail_container, addressbookDetailFragment);
					fragmentTransaction.commit();
				} else {
					AddressBookGroupDetailFragment groupDetailFragment = new AddressBookGroupDetailFragment();
					groupDetailFragment.setArguments(bundle);
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.add(R.id.home_detail_container, groupDetailFragment);
					fragmentTransaction.commit();
				}
			} else if (addressBookSource.equals(AddressBookSource.PERSONAL)) {
				if (addressBookType.equalsIgnoreCase("E")) {
					ContactDetailFragment contactDetailFragment = new ContactDetailFragment();
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.add(R.id.home_detail_container, contactDetailFragment);
					fragmentTransaction.commit();
				} else {
					GroupDetailFragment groupDetailFragment = new GroupDetailFragment();
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.add(R.id.home_detail_container, groupDetailFragment);
					fragmentTransaction.commit();
				}
			} else if (addressBookSource.equals(AddressBookSource.PARTNER)) {
				AddressBookDetailFragment2 groupDetailFragment = new AddressBookDetailFragment2();
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.add(R.id.home_detail_container, groupDetailFragment);
				fragmentTransaction.commit();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				// This ID represents the Home or Up button.

				Intent upIntent = new Intent(AddressBookDetailActivity.this, MainActivity.class);
				// Up always targets MainActivity, not the activity that launched this one.
				if (shouldUpRecreateTask(upIntent)) {
					// This activity is NOT part of this app's task, so create a
					// new task
					// when navigating up, with a synthesized back stack.
					TaskStackBuilder.create(this)
							// Navigate up to the closest parent
							.addNextIntent(upIntent).startActivities();
					// Finished so this screen does not stay under the newly built task.
					finish();
				} else {
					// This activity is part of this app's task, so simply
					// navigate up to the logical parent activity.
					onBackPressed();
				}
				// Consumes the Up event so the superclass does not handle it a second time.
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
