/*
 * Holds one suggestion row. Which fields are set depends on the constructor chosen, and the rest
 * stay null, or 0 for type. The header and progress constructor leaves displayName, uId and id
 * null, the person constructors leave id and countLabel null, and the room constructor leaves uId
 * and extra null.
 */
package app.model;

/**
 * One row of the chat-member suggestion list. type tells the row apart: 1 the progress row,
 * 12 to 15 section headers (12 and 14 closed, 13 and 15 open), 5, 7, 9 and 11 rooms and groups,
 * the others people. People carry their chat id in uId, rooms their room id in id; name and
 * subtitle are the two lines shown, displayName the name a chat is opened with.
 */
public class ListItem {
    public String displayName;
    public String uId;
    public String id;
    public String name;
    public String subtitle;
    public String countLabel;
    public int type;
    public Object extra;

    /** A header or the progress row. */
    public ListItem(String name, String subtitle, int type) {
        this.name = name;
        this.subtitle = subtitle;
        this.type = type;
    }

    /** A person. */
    public ListItem(String displayName, String uId, String name, String subtitle, int type) {
        this(displayName, uId, name, subtitle, type, null);
    }

    /** A person or group, with its source entry in extra. */
    public ListItem(String displayName, String uId, String name, String subtitle, int type, Object extra) {
        this.displayName = displayName;
        this.uId = uId;
        this.name = name;
        this.subtitle = subtitle;
        this.type = type;
        this.extra = extra;
    }

    /** A chat room: its name, its members' names, and the member count label. */
    public ListItem(String name, String memberNames, int type, String roomId, String countLabel) {
        // A room opens under its own name, so displayName and name carry the same value.
        this.displayName = name;
        this.name = name;
        this.subtitle = memberNames;
        this.type = type;
        this.id = roomId;
        this.countLabel = countLabel;
    }

    /**
     * True only for 12 to 15, so the progress row (type 1) is not a header; for example, type 13
     * gives true and type 11 gives false.
     */
    public boolean isHeader() {
        return type >= 12 && type <= 15;
    }

    public int getHeaderType() {
        return type;
    }
}
