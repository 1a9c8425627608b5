/*
 * Receives the member list loaded for an existing team and hands it to the add-member activity's
 * selected-member adapter, with the modified flag cleared so the loaded list counts as unchanged;
 * a null list means the query failed, so a toast is shown and the activity finishes.
 */
package com.syriza.cmp.freecall.pelronia;

import android.content.Context;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import app.freecall.pelronia.QueryTeamMembersTask;
import parcel.ParcelData;

import java.util.ArrayList;

public class AddTeamMemberActivityAgreementCallback implements QueryTeamMembersTask.Callback
{
	public final AddTeamMemberTabHostActivity activity;

	public AddTeamMemberActivityAgreementCallback(AddTeamMemberTabHostActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onResult(Context context, ArrayList<ParcelData> members)
	{
		if (members != null)
		{
			activity.memberAdapter.modified = false;
			activity.memberAdapter.members = members;
			activity.memberAdapter.notifyDataSetChanged();
		}
		else
		{
			Toast.makeText(context, R.string.get_agreement_failed, Toast.LENGTH_SHORT).show();
			activity.finish();
		}

	}
}
