/*
 * Same handling as the activity variant but for the fragment: a loaded member list replaces the
 * adapter's list with modified cleared. A null list, from a failed query, shows a toast and calls
 * goBack, which presses back on the host activity.
 */
package com.syriza.cmp.freecall.pelronia;

import android.content.Context;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import app.freecall.pelronia.QueryTeamMembersTask;
import parcel.ParcelData;

import java.util.ArrayList;

public class AddTeamMemberFragmentAgreementCallback implements QueryTeamMembersTask.Callback
{
	public final AddTeamMemberTabFragment fragment;

	public AddTeamMemberFragmentAgreementCallback(AddTeamMemberTabFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onResult(Context context, ArrayList<ParcelData> members)
	{
		if (members != null)
		{
			fragment.memberAdapter.modified = false;
			fragment.memberAdapter.members = members;
			fragment.memberAdapter.notifyDataSetChanged();
		}
		else
		{
			Toast.makeText(context, R.string.get_agreement_failed, Toast.LENGTH_SHORT).show();
			fragment.goBack();
		}

	}
}
