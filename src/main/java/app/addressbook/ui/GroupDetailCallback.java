/*
 * Fills in the group detail screen once a group summary arrives. It shows the member count and
 * attaches click handlers to the member row and the chat view. The member row opens
 * AddressGroupMemberActivity with the group's identifiers in a Bundle. The chat view starts a
 * group chat through ChatHelper or shows an alert toast. Both handlers capture the count and the
 * record as they were when the callback ran, but they read the fragment's fields only when tapped.
 */
package app.addressbook.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.chat.ChatHelper;
import app.contact.api.GroupInfoRequest;
import app.contacts.PersonalInfoDao;
import app.model.Group;
import app.model.RecordSummary;

import com.syriza.cmp.addressbook.AddressBookDetailActivity;
import com.syriza.cmp.addressbook.AddressBookGroupDetailFragment;
import com.syriza.cmp.addressbook.AddressGroupMemberActivity;
import com.syriza.cmp.freecall.R;

public class GroupDetailCallback implements GroupInfoRequest.GroupInfoListener {
    public final AddressBookGroupDetailFragment fragment;

    public GroupDetailCallback(AddressBookGroupDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Context context, final RecordSummary record) {
        // Does nothing if the fragment has no view or the record is null, so no lookups run on a
        // missing layout.
        if (fragment.getView() != null && record != null) {
            int memberCount = 0;
            // title holds the member count as text. Null or empty keeps 0, and "12" gives 12. Text
            // that is not a number makes parseInt throw NumberFormatException.
            if (!(record.title == null || record.title.isEmpty())) {
                memberCount = Integer.parseInt(record.title);
            }

            final int count = memberCount;
            RelativeLayout memberLayout = fragment.getView().findViewById(R.id.addressbook_groupdetail_member);
            TextView memberCountText = fragment.getView().findViewById(R.id.addressbook_groupdetail_member_count);
            memberCountText.setText(String.valueOf(count));
            memberLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With zero members a tap does nothing. Otherwise, group data, company ids and
                    // saved status are read from the fragment at tap time.
                    if (count > 0) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("AddressBookSource", AddressBookDetailActivity.AddressBookSource.COMPANY);
                        bundle.putString("DataType", fragment.group.dataType);
                        bundle.putString("PartnerCompanyId", fragment.group.companyId);
                        bundle.putString("GroupCode", fragment.group.groupCod);
                        bundle.putString("CompanyId", fragment.companyId);
                        bundle.putString("UserCampId", fragment.userCampId);
                        AddressBookDetailActivity.AddressBookSavedStatus savedStatus = fragment.savedStatus;
                        // The saved status is optional, and its key is left out of the bundle when
                        // it is null.
                        if (savedStatus != null) {
                            bundle.putSerializable("AddressBookSavedStatus", savedStatus);
                        }
                        Intent intent = new Intent(fragment.getActivity(), AddressGroupMemberActivity.class);
                        intent.putExtras(bundle);
                        fragment.startActivity(intent);
                    }

                }
            });

            fragment.chatBackgroundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With zero members the chat view shows alert1. With members, summary must
                    // equal "Y", ignoring case, to open a chat; otherwise alert2 is shown.
                    if (count > 0) {
                        if (record.summary.equalsIgnoreCase("Y")) {
                            ChatHelper chatHelper = new ChatHelper(fragment.getActivity());
                            String groupCode = record.id;
                            // When subtitle is "N", the condition from the user's stored personal
                            // record goes in front of the group id. For example, condition "A" and
                            // id "G1" give "A AND G1". If there is no record or no condition, the
                            // id is used alone.
                            if (record.subtitle != null && record.subtitle.equalsIgnoreCase("N")) {
                                PersonalInfoDao dao = new PersonalInfoDao(fragment.getActivity());
                                Group contact = dao.findByUserId(fragment.userCampId);
                                if (contact != null && contact.condition != null) {
                                    groupCode = contact.condition + " AND " + groupCode;
                                }
                            }

                            // Passes record.status, the built group code and record.items to
                            // ChatHelper, in that order.
                            chatHelper.startGroupChat(record.status, groupCode, record.items);
                        } else {
                            Toast.makeText(fragment.getActivity(), R.string.addressbook_group_alert2, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(fragment.getActivity(), R.string.addressbook_group_alert1, Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }

    }
}
