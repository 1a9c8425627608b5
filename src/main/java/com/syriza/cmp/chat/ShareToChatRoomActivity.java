/*
 * Lets the user send a file or image shared from another app to one existing chat room. onCreate
 * loads the rooms that allow chatting into a spinner, then previews the shared stream: images are
 * decoded into a sampled bitmap, and other files show a name and a type icon. OK stays disabled
 * until the spinner reports a selection. Pressing it forwards the incoming intent's type and
 * stream to ChatWindowActivity with the chosen room's groupId; cancel finishes without sending.
 */
package com.syriza.cmp.chat;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.ChatFileHelper;
import com.syriza.cmp.library.FileTypeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.model.ContactItem;

import app.chat.db.ChatTable2;

import message.MessageTextFormatter;

public class ShareToChatRoomActivity extends Activity {

    public Spinner chatRoomSpinner;
    public Button okButton;

    /**
     * Adapter over conversation rows. items must be set before the adapter is attached, because
     * getCount reads its size directly.
     */
    public class ChatRoomAdapter extends BaseAdapter {
        public Context context;
        public ArrayList<ContactItem> items;
        public SimpleDateFormat dateFormat;

        public ChatRoomAdapter(Context c) {
            context = c;
            // Locale.US keeps the pattern's digits ASCII whatever the device locale; rows show
            // year, month and day joined by slashes.
            dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if ( convertView == null ) {
                convertView = LayoutInflater.from(context).inflate(R.layout.chatroom_list_item, parent, false);
            }

            ImageView icon1 = (ImageView) convertView.findViewById(R.id.imgchatPeople);
            TextView tx1 = (TextView) convertView.findViewById(R.id.txtChatMember);
            TextView tx2 = (TextView) convertView.findViewById(R.id.txtChatMessage);
            TextView tx3 = (TextView) convertView.findViewById(R.id.txtChatMessageTime);
            TextView tx4 = (TextView) convertView.findViewById(R.id.txtChatMemberCount);

            ContactItem item = items.get(position);
            item.loadAvatar(context, icon1);
            tx1.setText(item.getDisplayName());
            tx4.setText(item.countLabel);

            // isFavorite picks one of two stylings: true gives the white background with normal
            // weight, and false gives the alternate background with bold member, message and time
            // text.
            boolean isRead = item.isFavorite;

            // subtitle goes through MessageTextFormatter with this view's text size, so formatted
            // content is sized to the row font.
            tx2.setText(MessageTextFormatter.formatMessage(context, item.subtitle, tx2.getTextSize(),0));
            tx3.setText(dateFormat.format(item.createdDate));

            // Both branches set every style property. This matters because recycled rows keep the
            // previous row's colors and weights.
            if(isRead) {
                convertView.setBackgroundColor(Color.WHITE);
                tx1.setTypeface(null, Typeface.NORMAL);
                tx1.setTextColor(0xFF666666);
                tx2.setTextColor(0xFF909090);
                tx2.setTypeface(null, Typeface.NORMAL);
                tx3.setTextColor(0xFFb3b3b3);
                tx3.setTypeface(null, Typeface.NORMAL);
            } else {
                convertView.setBackgroundColor(0xFFFFFFCC);
                tx1.setTypeface(null, Typeface.BOLD);
                tx1.setTextColor(0xFF1A1A1A);
                tx2.setTextColor(0xFF333333);
                tx2.setTypeface(null, Typeface.BOLD);
                tx3.setTextColor(0xFF74B3EB);
                tx3.setTypeface(null, Typeface.BOLD);
            }

            return convertView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_sharetochatroom);

        okButton = (Button) findViewById(R.id.ok);
        // Enabled only by onItemSelected. With no matching rooms nothing gets selected, so OK
        // cannot be pressed without a room.
        okButton.setEnabled(false);

        Button cancelButton = (Button) findViewById(R.id.cancel);
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        View fileView = findViewById(R.id.fileView);

        chatRoomSpinner = (Spinner) findViewById(R.id.spinner_chatRoom);
        ChatRoomAdapter adapter = new ChatRoomAdapter(this);
        ChatTable2 db = new ChatTable2(0);

        // Keeps rooms with canchat '1' whose sysmsgtype is null or not 'deleted'. The explicit
        // null test is needed because in SQL a null compared with <> is not true, so rooms with no
        // sysmsgtype would otherwise drop out.
        adapter.items = db.loadConversations("canchat = '1' and (sysmsgtype is null or sysmsgtype <> 'deleted')");
        adapter.notifyDataSetChanged();


        chatRoomSpinner.setAdapter(adapter);

        chatRoomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                okButton.setEnabled(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                okButton.setEnabled(false);
            }
        });

        // Only a shared file or image goes to a room; a share without one (plain text) closes here.
        Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri == null) {
            finish();
            return;
        }

        String p = null;
        Bitmap bitmap = null;
        String mimeType = getIntent().getType();

        if ( mimeType != null && mimeType.startsWith("image/")) {
            // A file URI is decoded straight from its path; any other scheme goes through the
            // content resolver.
            if ( "file".equalsIgnoreCase(imageUri.getScheme()) ) {
                bitmap = ChatFileHelper.decodeSampledFromPath(imageUri.getPath());
            } else {
                ParcelFileDescriptor pfd = null;
                try {
                    pfd = getContentResolver().openFileDescriptor(imageUri, "r");
                } catch (FileNotFoundException e) {  }
                if ( pfd != null ) {
                    bitmap = ChatFileHelper.decodeSampledFromDescriptor(pfd.getFileDescriptor());
                    try {
                        // Closed once the decode call returns; errors on close are ignored.
                        pfd.close();
                    } catch (IOException e) {
                    }
                }
            }
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        } else {
            if ( "file".equalsIgnoreCase(imageUri.getScheme()) ) {
                p = new File(imageUri.getPath()).getName();
            } else {
                // The name comes from the DISPLAY_NAME column of the first row. p stays null when
                // there is no cursor, no rows or no such column.
                Cursor cursor = getContentResolver().query(imageUri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameIndex > -1) {
                            p = cursor.getString(nameIndex);
                        }
                    }
                    cursor.close();
                }
                // A name with no dot gets an extension from the MIME type: "report" with a type
                // whose extension is "pdf" becomes "report.pdf". A null or empty extension leaves
                // the name unchanged.
                if ( p != null && !p.contains(".") && mimeType != null ) {
                    String ext = FileTypeUtils.getExtensionFromMimeType(mimeType);
                    if ( ext != null && ext.length() > 0 ) {
                        p = p + "." +ext;
                    }
                }
            }
            ImageView ivIcon = (ImageView) fileView.findViewById(R.id.ivIcon);
            TextView timeText = (TextView) fileView.findViewById(R.id.tvName);
            timeText.setText(p);
            ivIcon.setImageResource(FileTypeUtils.getFileIconResource(p));
            fileView.setVisibility(View.VISIBLE);
        }


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK is enabled only after a selection, so this is the ContactItem the user chose
                // in the spinner.
                final ContactItem item = (ContactItem) chatRoomSpinner.getSelectedItem();
                Intent i = new Intent(ShareToChatRoomActivity.this, ChatWindowActivity.class);
                i.setType(getIntent().getType());
                // The incoming stream and type are passed on as they came in; the preview bitmap
                // is not sent.
                i.putExtra(Intent.EXTRA_STREAM, (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
                i.putExtra("ChatRoomID", item.groupId);
                startActivity(i);

                // RESULT_OK is set before finish so it reaches the calling activity.
                setResult(RESULT_OK);
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow behaves like back. Other items return false so default handling applies.
        if ( item.getItemId() == android.R.id.home ) {
            onBackPressed();
            return true;
        }
        return false;
    }

}
