/*
 * Shows the More screen: a header with the user's name and department, an edit button, and a
 * five-row menu. onCreate reads the user id, company id and names from the arguments.
 * onActivityCreated fills the header from push preferences or falls back to the argument names.
 * Row clicks lead to settings, about, manual, sticker shop or logout. Contact edits returned from
 * the detail screen are sent to the server and, on success, copied into two local contact tables.
 */
package app.addressbook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.contact.api.UpdatePersonalSettingRequest;
import app.contacts.ContactTable;
import app.model.UserProfile2;
import app.push2.PushPreferences;
import app.ui.AnalyticsLogger;
import app.ui.UserPreferences;

import com.syriza.cmp.addressbook.AddressBookDetailActivity;
import com.syriza.cmp.app.AboutActivity;
import com.syriza.cmp.freecall.FreeCallPreferenceActivity;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import message.MessageTextFormatter;

public class SettingsFragment extends Fragment implements AdapterView.OnItemClickListener {
    public static final int defaultPosition = 0;
    public String chineseName;
    public String companyId;
    /**
     * Filled from my_contact_name; once non-empty, later onActivityCreated calls reuse it instead
     * of rereading preferences.
     */
    public String contactName;
    public TextView departmentView;
    /**
     * Loaded together with contactName and read only after contactName was found non-empty.
     */
    public String department;
    public String englishName;
    public TextView nameView;
    public String userId;

    /**
     * Fixed adapter whose items are their own positions. getView picks label and icon by position,
     * so this row order must stay in step with the mapping in onItemClick.
     */
    public class MenuAdapter extends BaseAdapter {
        public Context context;

        public MenuAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            // The five rows, in order, are settings, about, manual, sticker shop and logout.
            return 5;
        }

        public Object getItem(int position) {
            return Integer.valueOf(position);
        }

        public long getItemId(int position) {
            return (long) position;
        }

        /**
         * Ids equal positions and the row set never changes, so the ids stay stable.
         */
        public boolean hasStableIds() {
            return true;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, and each of the five positions resets text, icon and
            // divider, so nothing from its earlier use remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.list_item_freecall_preference, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(com.google.firebase.R.id.text);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            View lineView = convertView.findViewById(com.google.firebase.R.id.line1);
            if (position == 0) {
                textView.setText(R.string.title_setting);
                imageView.setImageResource(R.drawable.img_setting);
                lineView.setVisibility(View.VISIBLE);
            } else if (position == 1) {
                textView.setText(R.string.title_about);
                imageView.setImageResource(R.drawable.img_about);
                lineView.setVisibility(View.VISIBLE);
            } else if (position == 2) {
                textView.setText(R.string.title_manual);
                imageView.setImageResource(R.drawable.img_info);
                lineView.setVisibility(View.VISIBLE);
            } else if (position == 3) {
                textView.setText(R.string.sticker_shop);
                imageView.setImageResource(R.drawable.img_sticker_store);
                lineView.setVisibility(View.VISIBLE);
            } else if (position == 4) {
                textView.setText(R.string.title_logout);
                imageView.setImageResource(R.drawable.img_singout);
                // Only the last row hides its divider line.
                lineView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Row 3 opens the sticker shop whatever the host activity is. The other rows act only inside
     * MainActivity and are first remapped to action codes: row 1 becomes 3, row 2 becomes 4, row 4
     * becomes 1, and row 0 stays 0.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (position == 3) {
            MessageTextFormatter.openStickerShop(getActivity(), null, -1);
            AnalyticsLogger.logEvent(getActivity(), this.userId, "OpenView", "StickerMarket", "More");
        } else if (getActivity() instanceof MainActivity) {
            // Map list positions to menu actions
            if (position == 1) {
                position = 3;
            } else if (position == 2) {
                position = 4;
            } else if (position == 4) {
                position = 1;
            }
            // For example, tapping Logout at row 4 sets position to 1, so the chain below shows
            // the logout confirmation.
            MainActivity activity = (MainActivity) getActivity();
            if (position == 1) {
                // Logout only asks for confirmation here; the positive button hands over to
                // ActivityRetryListener, and the negative button just closes the dialog.
                new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.logout_confirm).setPositiveButton(17039370, new ActivityRetryListener(activity)).setNegativeButton(17039360, (DialogInterface.OnClickListener) null).show();
                AnalyticsLogger.logOpenView(activity, activity.userInfo.cymeRixId, "Logout");
            } else if (position == 2) {
                activity.checkGooglePlayUpdate(false);
            } else if (position == 0) {
                // Started on the activity with request code 169, so the result goes to the
                // activity and not to this fragment's onActivityResult.
                activity.startActivityForResult(new Intent(activity, FreeCallPreferenceActivity.class), 169);
                AnalyticsLogger.logOpenView(activity, activity.userInfo.cymeRixId, "Settings");
            } else if (position == 3) {
                activity.startActivity(new Intent(activity, AboutActivity.class));
                AnalyticsLogger.logOpenView(activity, activity.userInfo.cymeRixId, "About");
            } else if (position == 4) {
                // The manual opens outside the app through a VIEW intent on a fixed address.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://manual.example/Manual/Android-App.html"));
                intent.setFlags(268435456);
                activity.startActivity(intent);
                AnalyticsLogger.logOpenView(activity, activity.userInfo.cymeRixId, "QA");
            }
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu drops any items the host activity added, so this screen shows an empty
        // options menu.
        menu.clear();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called at all and can clear the menu.
        setHasOptionsMenu(true);
        // The fragment must be created with arguments; without them getArguments returns null and
        // the next line throws.
        Bundle args = getArguments();
        this.userId = args.getString("CurrentUser");
        this.companyId = args.getString("CompanyId");
        this.chineseName = args.getString("ChineseName");
        this.englishName = args.getString("EnglishName");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_freecall_preference, container, false);
        this.nameView = (TextView) v.findViewById(R.id.name);
        this.departmentView = (TextView) v.findViewById(R.id.departmentName);
        // Opens the contact detail screen in employee edit mode for the current user, with the
        // user id sent as both UserCampId and CampId. The result comes back to onActivityResult
        // with request code 0.
        v.findViewById(R.id.action_edit_contact).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context context = SettingsFragment.this.getContext();
                String userId2 = SettingsFragment.this.userId;
                String companyId2 = SettingsFragment.this.companyId;
                Bundle args = new Bundle();
                args.putString("UserCampId", userId2);
                args.putString("CompanyId", companyId2);
                args.putString("CampId", userId2);
                args.putString("Action", "loadEmployee");
                args.putBoolean("EditContactInfoMode", true);
                args.putSerializable("AddressBookSource", AddressBookDetailActivity.AddressBookSource.COMPANY);
                args.putString("AddressBookType", "E");
                Intent intent = new Intent(context, AddressBookDetailActivity.class);
                intent.putExtras(args);
                SettingsFragment.this.startActivityForResult(intent, 0);
            }
        });
        ListView listView = (ListView) v.findViewById(16908298);
        // Row taps arrive in onItemClick with the raw list position, before any remapping.
        listView.setOnItemClickListener(this);
        listView.setAdapter(new MenuAdapter(getActivity()));
        return v;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First pass: contactName is still empty, so it and the department are loaded from
        // preferences.
        if (this.contactName == null || this.contactName.length() == 0) {
            UserPreferences prefs = new PushPreferences(getContext());
            this.contactName = prefs.preferences.getString("my_contact_name", "");
            this.department = prefs.preferences.getString("my_contact_department", "");
            // With no stored name, the argument names joined by one space are used, but only if
            // the label is still empty, so a name already shown is kept.
            if (this.contactName == null || this.contactName.length() <= 0) {
                if (this.nameView.getText().length() == 0) {
                    this.nameView.setText(this.chineseName + " " + this.englishName);
                    this.departmentView.setText(" ");
                }
            } else {
                this.nameView.setText(this.contactName);
                // An empty stored department is shown as a single space.
                if (this.department.length() > 0) {
                    this.departmentView.setText(this.department);
                } else {
                    this.departmentView.setText(" ");
                }
            }
        } else if (this.nameView.getText().length() == 0) {
            // Later passes reuse the cached contactName and fill the header only when the view was
            // recreated with an empty name label.
            this.nameView.setText(this.contactName);
            if (this.department.length() > 0) {
                this.departmentView.setText(this.department);
            } else {
                this.departmentView.setText(" ");
            }
        }
        // Logs a More view event on every activity creation, whichever header branch ran.
        AnalyticsLogger.logOpenView(getActivity(), this.userId, "More");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 with result code -1 from the edit screen is handled here; anything
        // else goes to the default handling.
        if (requestCode != 0 || resultCode != -1) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (data != null) {
            String contactInfo = data.getStringExtra("ContactInfoString");
            // Without a ContactInfoString extra nothing is sent.
            if (contactInfo != null) {
                // The string is parsed with UserProfile2.parseAttachments for the server request,
                // while the raw string is what gets stored locally.
                UpdatePersonalSettingRequest request = new UpdatePersonalSettingRequest(getActivity(), this.companyId, this.userId, UserProfile2.parseAttachments(contactInfo), true);
                request.listener = new UpdatePersonalSettingRequest.UpdatePersonalSettingCallback() {
                    public void onUpdated(Context context, boolean success) {
                        if (success) {
                            // On success the same raw string is written for the user into the
                            // contact tables opened with arguments 3 and 4. A failed request
                            // changes no local data.
                            new ContactTable(context, 3).updateContactInfo(SettingsFragment.this.userId, contactInfo);
                            new ContactTable(context, 4).updateContactInfo(SettingsFragment.this.userId, contactInfo);
                            return;
                        }
                        // A failure only shows update_fail; the request is not retried.
                        Toast.makeText(context, R.string.update_fail, 0).show();
                    }
                };
                // The outcome of the request is reported through the listener set above.
                request.sendRequest();
            }
        }
    }
}
