/*
 * Shows the call history for one contact and lets the user dial an entry again. The CurrentUser
 * and CAMPIdToQuery arguments, read in onCreate, filter a loader-backed query on ContactTable. The
 * resulting cursor is held by a CursorAdapter that serves as the data source and row binder for a
 * RecyclerView adapter. Loader callbacks swap the cursor and then notify the RecyclerView adapter,
 * so both adapters must exist before loading ends. A tap goes through a call-permission check, and
 * the tapped record waits in pendingCall until onRequestPermissionsResult decides whether to dial.
 */
package app.addressbook.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.addressbook.CallHelper;
import app.contacts.ContactTable;
import app.model.CallRecord;
import app.ui.CursorLoader;
import app.ui.PermissionUtils;
import com.syriza.cmp.freecall.R;
import database.CallDatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CallHistoryFragment extends Fragment
		implements LoaderManager.LoaderCallbacks{
	/**
	 * Holds the loaded cursor. CallHistoryAdapter reads counts and rows from it and calls its
	 * bindView, so it acts as the model rather than as a list adapter.
	 */
	public CallHistoryCursorAdapter adapter;
	/**
	 * Created in onCreateView. Loader callbacks call notifyDataSetChanged on it, so it must exist
	 * before any of them runs.
	 */
	public CallHistoryAdapter historyAdapter;
	public String currentUser, campId;
	/**
	 * True when TelephonyManager reports any phone type other than PHONE_TYPE_NONE. It gates
	 * native calls for costType "1".
	 */
	public boolean isPhoneCapable;
    /**
     * Holds the record tapped while call permission was being requested.
     * onRequestPermissionsResult consumes it and clears it for request code 180.
     */
    public CallRecord pendingCall;

	/**
	 * Stamps the record in place as an outgoing dial (directionType "1", receiveType "0") with the
	 * current local time and the dialled number, then inserts it as a new history row. The
	 * yyyy-MM-dd HH:mm:ss format sorts in time order when compared as text, which matches the
	 * loader's dialledDate desc ordering.
	 */
	public static void recordDial(CallHistoryFragment fragment, String number, CallRecord record){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String nowDate = formatter.format(new Date());
		record.dialledDate = nowDate;
		record.dialNumber = number;
		record.directionType = "1";
		record.receiveType = "0";
		// Opened with 0, the same argument the loader's query uses.
		ContactTable table = new ContactTable(fragment.getActivity(), 0);
		table.insertCallRecord(record);
	}

	@Override
	public void onLoaderReset(Loader arg0) {
		// Drops the cursor so the adapter stops referring to data the loader is releasing. With no
		// cursor, getItemCount falls back to the single placeholder row.
		adapter.swapCursor(null);
		historyAdapter.notifyDataSetChanged();

	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// The factory runs when the loader loads. It returns null unless both campId and
		// currentUser are non-empty, and a null cursor leads to the empty placeholder row.
		CursorLoader.CursorFactory factory = new CursorLoader.CursorFactory() {
			@Override
			public Cursor create(Context context, Bundle data) {
				if (campId != null && campId.length() > 0) {
					if (currentUser != null && currentUser.length() > 0) {
						CallDatabaseHelper helper = new ContactTable(context, 0);
						String userCampId = CallHistoryFragment.this.currentUser;
						String reveiverId = CallHistoryFragment.this.campId;
						if (userCampId != null && reveiverId != null) {
							String selectClause = "userCampId=? and UPPER(receiverid)=?";
							// receiverid is matched case-insensitively by upper-casing both sides.
							// Locale.US keeps the upper-casing the same under locales whose casing
							// rules differ, such as Turkish dotted and dotless i.
							String[] selectArgs = new String[]{userCampId, reveiverId.toUpperCase(Locale.US)};
							// Newest entries come first.
							return helper.query(null, selectClause, selectArgs, "dialledDate desc");
						}
					}
				}
				return null;
			}
		};
		CursorLoader loader = new CursorLoader(getActivity(), factory, null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object object) {
		// The loader hands over an Object. It is the factory's cursor and may be null.
		Cursor cursor = (Cursor)object;
		adapter.swapCursor(cursor);
		// The RecyclerView adapter does not observe the cursor adapter, so it has to be told after
		// every swap.
		historyAdapter.notifyDataSetChanged();

	}

    /**
     * costType "1" places a native call after a confirm dialog, and only on telephony devices. "2"
     * goes through CallHelper.dialFromHistory. Any other type does nothing.
     */
    public final void startCallAction(CallRecord record) {
        final String number = record.dialNumber;
        try {
            if ("1".equals(record.costType)) {
                if (isPhoneCapable) {
                    // The dialog shows the number. Only the positive button dials, and cancel does
                    // nothing.
                    new AlertDialog.Builder(getActivity()).setMessage(number)
                            .setPositiveButton(R.string.title_call, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    try {
                                        FragmentActivity context = CallHistoryFragment.this.getActivity();
                                        String employeeId = CallHistoryFragment.this.currentUser;
                                        String companyCode = record.dialType;
                                        String number1 = number;
                                        String actionText = "History";
                                        // The dial is reported before the call starts. dialType
                                        // fills the company-code slot, and the number is passed
                                        // twice: once as the number and once after the "History"
                                        // action text.
                                        CallHelper.reportDialType(context, employeeId, companyCode, number1, actionText, number, "1");
                                        // ACTION_CALL dials without the dialer asking again and
                                        // needs call permission, which the tap handler requests
                                        // before reaching here.
                                        Intent action = new Intent(Intent.ACTION_CALL);
                                        Uri tel = Uri.parse("tel:" + number);
                                        action.setData(tel);
                                        CallHistoryFragment.this.startActivity(action);
                                        // Logged only after startActivity returns, so a missing
                                        // call activity leaves no history row.
                                        CallHistoryFragment.recordDial(CallHistoryFragment.this, number, record);
                                    } catch (ActivityNotFoundException err) {
                                        String alert = CallHistoryFragment.this.getString(R.string.call_alert);
                                        // A duration of 0 is Toast.LENGTH_SHORT.
                                        Toast.makeText(CallHistoryFragment.this.getActivity(), alert, 0).show();
                                    }
                                }
                            }).setNegativeButton(R.string.cancel, null).show();
                } else {
                    String alert = getString(R.string.call_alert);
                    Toast.makeText(getActivity(), alert, 0).show();
                }
            } else if ("2".equals(record.costType)) {
                FragmentActivity context = getActivity();
                String employeeId = currentUser;
                String extNo = number;
                String companyCode = record.receiverId;
                String destEmpId = record.receiverCompanyId;
                String destCompanyId = record.chineseName;
                String destCompanyName = record.englishName;
                String remark = record.dialType;
                // Record fields go to dialFromHistory in its positional order: receiverId as
                // companyCode, receiverCompanyId as destEmpId, chineseName as destCompanyId,
                // englishName as destCompanyName and dialType as remark.
                CallHelper.dialFromHistory(context, employeeId, extNo, companyCode, destEmpId,
                        destCompanyId, destCompanyName, remark);
            }
        } catch (ActivityNotFoundException e) {
        }
    }

	/**
	 * Used for its cursor handling and bindView. CallHistoryAdapter inflates its own rows, so
	 * newView does not take part in the RecyclerView path.
	 */
	public class CallHistoryCursorAdapter extends CursorAdapter {
		public CallHistoryCursorAdapter(Context context, Cursor c, int flags) {
			// The cursor argument is ignored and null is passed up. The real cursor arrives later
			// through swapCursor.
			super(context, null, flags);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView txtCreateDate = view.findViewById(R.id.txtCreateDate);
			TextView txtDialNumber = (TextView) view.findViewById(R.id.txtDialNumber);
			TextView txtCallType = (TextView) view.findViewById(R.id.txtDialType);
			ImageView ivDirectionType = (ImageView) view.findViewById(R.id.ivDirectionType);
			// getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so
			// the query must return all six columns read here.
			String dialtoNumber = cursor.getString(cursor.getColumnIndexOrThrow("dialNumber"));
			String dialledDate = cursor.getString(cursor.getColumnIndexOrThrow("dialledDate"));
			String dialType = cursor.getString(cursor.getColumnIndexOrThrow("dialtype"));
			String receiveType = cursor.getString(cursor.getColumnIndexOrThrow("receivetype"));
			String directionType = cursor.getString(cursor.getColumnIndexOrThrow("directiontype"));
			String costType = cursor.getString(cursor.getColumnIndexOrThrow("costtype"));
            // costType "2" hides the number and adds the app-name prefix to the type label.
            boolean isPersonalPhone = "2".equals(costType);
            // receiveType "2" shows the date in red. Every other value resets it to black, which
            // matters because views are reused.
            if ("2".equals(receiveType)){
                txtCreateDate.setTextColor(0xFFD0021B);
            }else{
                txtCreateDate.setTextColor(0xFF000000);
            }
			String nowDateStr = "";
			try{
				// The stored text has seconds, but parsing with this minutes-only pattern still
				// succeeds. SimpleDateFormat.parse stops after the matched prefix and ignores the
				// trailing ":ss".
				SimpleDateFormat sdfnow = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
				Date date;
				date = sdfnow.parse(dialledDate);
				Calendar theDate = new GregorianCalendar();
				Calendar now = new GregorianCalendar();
				theDate.setTime(date);
				now.setTime(new Date());
				int theYear = theDate.get(Calendar.YEAR);
				int nowYear = now.get(Calendar.YEAR);
				// Week numbers follow the default locale's first day of the week, which decides
				// whether a date a few days back counts as this week.
				int theWeek = theDate.get(Calendar.WEEK_OF_YEAR);
				int nowWeek =  now.get(Calendar.WEEK_OF_YEAR);

                // Today shows only the time, this week the weekday and time, older entries the full date
                if(theYear==nowYear&&theDate.get(Calendar.MONTH)==now.get(Calendar.MONTH)&&theDate.get(Calendar.DAY_OF_MONTH)==now.get(Calendar.DAY_OF_MONTH)){
                    SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
                    nowDateStr = time.format(date);
                }else if(theYear==nowYear && theWeek==nowWeek){
                    SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
                    int dayOfWeek = theDate.get(Calendar.DAY_OF_WEEK);
                    String dateOfWeek = "";
                    switch (dayOfWeek){
                        case Calendar.MONDAY:dateOfWeek = CallHistoryFragment.this.getString(R.string.monday);break;
                        case Calendar.TUESDAY:dateOfWeek = CallHistoryFragment.this.getString(R.string.tuesday);break;
                        case Calendar.WEDNESDAY:dateOfWeek = CallHistoryFragment.this.getString(R.string.wednesday);break;
                        case Calendar.THURSDAY:dateOfWeek = CallHistoryFragment.this.getString(R.string.thursday);break;
                        case Calendar.FRIDAY:dateOfWeek = CallHistoryFragment.this.getString(R.string.friday);break;
                        case Calendar.SATURDAY:dateOfWeek = CallHistoryFragment.this.getString(R.string.saturday);break;
                        case Calendar.SUNDAY:dateOfWeek = CallHistoryFragment.this.getString(R.string.sunday);break;
                    }
                    nowDateStr = dateOfWeek+" "+time.format(date);
                }else{
                    // Older entries show yyyy-MM-dd HH:mm, without seconds.
                    nowDateStr =sdfnow.format(date);
                }

			}catch(Exception e){
				Log.e("Date Parse Error",e.toString());
				// Any failure, including a null dialledDate (parse throws NullPointerException),
				// shows a single space. This still overwrites the text a reused view carried.
				nowDateStr = " ";
			}

			txtCreateDate.setText(nowDateStr);
			if (isPersonalPhone) {
				txtDialNumber.setText("");
			} else {
				txtDialNumber.setText(dialtoNumber);
			}

			// Maps dialType to a label: "1" shows the app name alone, and "5" and "6" share
			// call_phone. Unknown values clear the label so a reused row keeps no old text.
			if("1".equals(dialType)){
				txtCallType.setText(R.string.app_name_freecall);
			}else if("2".equals(dialType)){
				if (isPersonalPhone) {
					txtCallType.setText(context.getString(R.string.app_name_freecall) + " " + context.getString(R.string.call_extnumber));
				} else {
					txtCallType.setText(R.string.call_extnumber);
				}
			}else if("4".equals(dialType)){
				if (isPersonalPhone) {
					txtCallType.setText(context.getString(R.string.app_name_freecall) + " " + context.getString(R.string.addressbook_personal_phone));
				} else {
					txtCallType.setText(R.string.addressbook_personal_phone);
				}
			}else if("3".equals(dialType)){
				if (isPersonalPhone) {
					txtCallType.setText(context.getString(R.string.app_name_freecall) + " " + context.getString(R.string.call_MVPN));
				} else {
					txtCallType.setText(R.string.call_MVPN);
				}
			}else if("5".equals(dialType)||"6".equals(dialType)){
				if (isPersonalPhone) {
					txtCallType.setText(context.getString(R.string.app_name_freecall) + " " + context.getString(R.string.call_phone));
				} else {
					txtCallType.setText(R.string.call_phone);
				}
			}else if("7".equals(dialType)){
				if (isPersonalPhone) {
					txtCallType.setText(context.getString(R.string.app_name_freecall) + " " + context.getString(R.string.call_international));
				} else {
					txtCallType.setText(R.string.call_international);
				}
			}else{
				txtCallType.setText("");
			}
			// "1" shows the outgoing icon and "2" the incoming one. Any other value clears the
			// icon.
			if("1".equals(directionType)){
				ivDirectionType.setImageResource(R.drawable.img_call_out);
			}else if("2".equals(directionType)){
				ivDirectionType.setImageResource(R.drawable.img_call_in);
			}else{
				ivDirectionType.setImageDrawable(null);
			}
		}

		@Override
		public View newView(Context arg0, Cursor cursor, ViewGroup arg2) {
			LayoutInflater inflater = LayoutInflater.from(arg0);
            int resId = R.layout.list_item_call_history_addressbookdetail;
			View view = inflater.inflate(resId, arg2, false);
			return view;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created only when absent, so a repeat call on the same instance keeps the cursor already
		// held.
		if (adapter == null) {
			adapter = new CallHistoryCursorAdapter(getActivity(), null, 0);
		}
		// initLoader reuses an existing loader with id 0 and delivers its last cursor again
		// instead of querying anew.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TelephonyManager txMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		isPhoneCapable = txMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		// getArguments must not be null. A missing key yields null, and the factory then returns
		// no cursor.
		currentUser = getArguments().getString("CurrentUser");
		campId = getArguments().getString("CAMPIdToQuery");
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The list is built in code, and a new historyAdapter is made each time the view is
		// created.
		RecyclerView recyclerView = new RecyclerView(getContext());
		recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Tells RecyclerView that its own size does not depend on the adapter's contents.
		recyclerView.setHasFixedSize(true);

		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);

		historyAdapter = new CallHistoryAdapter(getContext());
		recyclerView.setAdapter(historyAdapter);
		return recyclerView;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 180 is handled here. Other codes go to the superclass.
        if (requestCode == 180) {
            boolean granted = PermissionUtils.allGranted(grantResults);
            if (pendingCall != null) {
                if (granted) {
                    // Runs the whole action again, so a costType "1" entry still gets its confirm
                    // dialog.
                    startCallAction(pendingCall);
                } else {
                    Toast.makeText(getActivity(), R.string.alert_no_permission_phone, Toast.LENGTH_SHORT).show();
                }
                // Cleared whether permission was granted or not, so a later permission result
                // cannot dial the same record.
                pendingCall = null;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
	/**
	 * Shows one placeholder row when there is no data, and otherwise one row per cursor row, with
	 * binding delegated to the cursor adapter.
	 */
	public class CallHistoryAdapter extends RecyclerView.Adapter {
		public Context context;
		public View.OnClickListener itemClickListener;
        public CallHistoryAdapter(Context context){
            this.context = context;
            itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is the position stored in onBindViewHolder.
                    int position = (int) view.getTag();
                    // getItem moves the shared cursor to that row and returns it, and
                    // cursorToCallRecord reads that row.
                    Cursor clickedCursor = (Cursor) adapter.getItem(position);
                    final CallRecord callRecord = ContactTable.cursorToCallRecord(clickedCursor);
                    // On a device without telephony, a costType "1" entry stops here, before any
                    // permission prompt. Other cost types continue.
                    if (!isPhoneCapable && "1".equals(callRecord.costType)) {
                        String alert = getString(R.string.call_alert);
                        Toast.makeText(getActivity(), alert, Toast.LENGTH_SHORT).show();
                    } else if (PermissionUtils.requestCallPhoneFromFragment(getActivity(), CallHistoryFragment.this)) {
                        startCallAction(callRecord);
                    } else {
                        pendingCall = callRecord;
                    }
                }
            };
        }

		@Override
		public int getItemCount() {
			// Returns 1 when there is no data so the placeholder can show. getItemViewType uses
			// the same test, and the two must stay in step.
			if (adapter == null || adapter.getCount() == 0) {
				return 1;
			}
			return adapter.getCount();
		}
		// -1 marks the placeholder row shown when there is no history
		@Override
		public int getItemViewType(int position) {
			if (adapter == null || adapter.getCount() == 0) {
				return -1;
			}else{
				return 0;
			}
		}
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			HistoryViewHolder holder = (HistoryViewHolder) viewHolder;
            // The placeholder gets no click listener, so a tap on it never reaches the cursor.
            if (holder.getItemViewType() == -1) {
                holder.itemView.setOnClickListener(null);
			} else {
                holder.itemView.setTag(position);
                holder.itemView.setOnClickListener(itemClickListener);
                // Reuses the cursor adapter's bindView on the cursor that getItem has moved to
                // this position.
                adapter.bindView(holder.itemView, context, (Cursor) adapter.getItem(position));
			}
		}
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			RecyclerView.ViewHolder holder;
			// The placeholder is a TextView built in code rather than inflated.
			if (i == -1) {
				TextView textView = new TextView(viewGroup.getContext());
                textView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                Resources r = getResources();
                float dp = 12.f;
                // Converts 12 dp to pixels. At density 2.0 that is 24.0, and the int cast
                // truncates any fraction.
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
                int topPadding = (int) px;
                textView.setPadding(0, topPadding, 0, 0);
                textView.setText(R.string.title_emptydata);
                // setTextSize with a bare float uses scaled pixels (sp).
                textView.setTextSize(18);
                textView.setTextColor(0xFF000000);
                textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                holder = new HistoryViewHolder(textView);
			} else {
				LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                 // The same layout CallHistoryCursorAdapter.newView inflates, so bindView finds
                 // the ids it expects.
                 int resId = R.layout.list_item_call_history_addressbookdetail;
				View convertView = inflater.inflate(resId, viewGroup, false);
				holder = new HistoryViewHolder(convertView);
			}
			return holder;
		}
		public class HistoryViewHolder extends RecyclerView.ViewHolder{
			public HistoryViewHolder(View itemView) {
				super(itemView);
			}
		}
	}
}
