/*
 * Models one chat message or conversation preview, built either from separate strings or from a
 * server JSON object. Both paths parse the sent date with millisecond precision into sentAt and
 * raise sharingType to at least 1. Both send the image title through setTitle, which computes
 * titleLength for type 3. The JSON path also builds the member list, turns absent optional fields
 * into empty strings, marks deleted conversations as read and attaches a TreeEvent when Questions
 * is present. Small predicates classify the message by systemMessageType and sharingType.
 */
package app.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.syriza.cmp.library.FileUtils;

public class Conversation {

    public String conversationId;
    public String fromUserName;
    public String fromUser;
    public String text;
    public String sentDate;
    public Date sentAt;
    public int retryCount;
    public ArrayList<Member> members;
    public String systemMessageType;
    public String groupName;
    public boolean canChat;
    public boolean isRead;
    public String messageId;
    public TreeEvent questions;
    public int sharingType = 1;
    public String imageTitle;
    public int titleLength = 0;
    public String roomId;
    public String url;
    public String imageUrl;
    public String roomType;
    public String description;
    public int unreadCount = 0;
    public boolean pinned = false;
    public int position = -1;
    /** The stored message's row id (chatmessage _id); -1 when not read from the store. */
    public int sequence = -1;
    /** chatmessage filesize: an audio message's length in seconds, 0 until known. */
    public int fileSize;

    /**
     * canChat and isRead arrive as strings and are true only for "1". sentDate must match the
     * millisecond pattern, or ParseException propagates to the caller.
     */
    public Conversation(
            String conversationId,
            String fromUserName,
            String fromUser,
            String sentDate,
            String text,
            String systemMessageType,
            String groupName,
            String canChat,
            String isRead,
            String roomId,
            String messageId,
            int sharingType,
            String url,
            String imageUrl,
            String imageTitle,
            String roomType,
            String description
    ) throws ParseException {
        this.sentDate = sentDate;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        this.sentAt = formatter.parse(sentDate);

        this.text = text;

        this.conversationId = conversationId;
        this.fromUserName = fromUserName;
        this.fromUser = fromUser;
        this.systemMessageType = systemMessageType;
        this.groupName = groupName;
        this.canChat = "1".equals(canChat);
        this.isRead = "1".equals(isRead);
        this.roomId = roomId;
        this.messageId = messageId;
        // Zero or negative sharing types fall back to 1.
        this.sharingType = sharingType > 0 ? sharingType : 1;
        this.url = url;
        this.imageUrl = imageUrl;
        // Must follow the sharingType assignment, because setTitle measures the title only for
        // type 3.
        this.setTitle(imageTitle);

        // For sharing type 4 with no image URL, the message text is used as the image URL.
        if (4 == this.sharingType && (this.imageUrl == null || this.imageUrl.length() == 0))
            this.imageUrl = this.text;
        this.roomType = roomType;
        this.description = description;
    }

    public Conversation(JSONObject json) throws JSONException, ParseException {
        this.fromJson(json);
    }

    /**
     * @param array Sometimes the array returned from server just contains one conversation entity,
     *              as an array
     */
    public Conversation(JSONArray array) throws JSONException, ParseException {
        // An empty array is rejected; only the first element is read and any others are ignored.
        if (array.length() == 0) {
            throw new JSONException("JSONArray length is 0");
        }
        this.fromJson(array.getJSONObject(0));
    }

    public final void fromJson(JSONObject json) throws JSONException, ParseException {
        // ConversationId, FromUser, FromUserName, Text, SentDate, SystemMessageType and CanChat
        // are required; a missing key throws JSONException.
        this.conversationId = json.getString("ConversationId");
        this.fromUser = json.getString("FromUser");
        this.fromUserName = json.getString("FromUserName");
        this.text = json.getString("Text");
        this.sentDate = json.getString("SentDate");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        this.sentAt = formatter.parse(sentDate);
        // When Members is present but not an array, optJSONArray yields null and the list stays
        // empty. When the key is absent, getJSONArray throws JSONException.
        JSONArray membersData = json.has("Members") ? json.optJSONArray("Members") : json.getJSONArray("Members");
        ArrayList<Member> arrMember = new ArrayList<>();

        if (membersData != null) {
            for (int i = 0; i < membersData.length(); i++) {
                JSONObject item = membersData.getJSONObject(i);
                arrMember.add(new Member(item));
            }
        }
        this.members = arrMember;
        this.systemMessageType = json.getString("SystemMessageType");

        if (json.isNull("GroupName")) {
            this.groupName = "";
        } else {
            this.groupName = json.getString("GroupName");
        }
        this.canChat = json.getBoolean("CanChat");
        // systemMessageType must already be set here, since isDeleted reads it.
        if (this.isDeleted()) {
            this.isRead = true; // a deleted conversation is always treated as read
        } else if (json.isNull("isRead")) {
            this.isRead = false;
        } else {
            this.isRead = json.getBoolean("isRead");
        }
        if (json.isNull("MessageId")) {
            this.messageId = null;
        } else {
            this.messageId = json.optString("MessageId");
        }
        // optInt gives 0 when SharingType is absent, and that then becomes 1.
        this.sharingType = json.optInt("SharingType");
        if (this.sharingType <= 0) {
            this.sharingType = 1;
        }
        // A present ImageFiles maps each null entry to an empty string. A missing one clears all
        // three link fields but sets imageTitle directly, bypassing setTitle, so titleLength keeps
        // its previous value.
        JSONObject imageFiles = json.optJSONObject("ImageFiles");
        if (imageFiles != null) {
            if (imageFiles.isNull("Url")) {
                this.url = "";
            } else {
                this.url = imageFiles.optString("Url");
            }
            if (imageFiles.isNull("ImageUrl")) {
                this.imageUrl = "";
            } else {
                this.imageUrl = imageFiles.optString("ImageUrl");
            }
            if (imageFiles.isNull("Title")) {
                this.setTitle("");
            } else {
                this.setTitle(imageFiles.optString("Title"));
            }
        } else {
            this.imageTitle = "";
            this.url = "";
            this.imageUrl = "";
        }
        if (json.isNull("RoomType")) {
            this.roomType = "";
        } else {
            this.roomType = json.optString("RoomType");
        }
        if (json.isNull("Description")) {
            this.description = "";
        } else {
            this.description = json.optString("Description");
        }
        if (json.isNull("Questions")) {
            this.questions = null;
        } else {
            // messageId and sentDate must be set before this point, because they are copied into
            // the TreeEvent's title and subtitle along with the IsAnswer flag.
            this.questions = new TreeEvent(json.optString("Questions"));
            this.questions.answerFlag = json.optString("IsAnswer");
            this.questions.title = this.messageId;
            this.questions.subtitle = this.sentDate;
        }
    }

    /**
     * Joins the id and the retry count with an underscore, e.g. ("abc", 2) gives "abc_2".
     */
    public static String makeKey(String conversationId, int retries) {
        return conversationId + '_' + retries;
    }

    public boolean isDeleted() {
        return "deleted".equals(this.systemMessageType);
    }

    public boolean isPurged() {
        return "purge".equals(this.systemMessageType);
    }

    public boolean isTypeTwo() {
        return 2 == this.sharingType;
    }

    public boolean isTypeThree() {
        return 3 == this.sharingType;
    }

    public boolean isTypeFive() {
        return 5 == this.sharingType;
    }

    /**
     * titleLength changes only for a non-null title on sharing type 3; otherwise it keeps its
     * previous value.
     */
    public void setTitle(String title) {
        this.imageTitle = title;
        if (title != null && 3 == this.sharingType)
            this.titleLength = FileUtils.getTextLength(title);
    }
}
