/*
 * A serializable bean of meeting room fields with two null-safe checks on its string codes.
 */
package parcel;

/**
 * A team (PelroNia) meeting room as the team APIs return it. roomType "2" is a video room, and
 * meetingNow "Y" marks a meeting in progress.
 */
public class MeetingRoom implements java.io.Serializable {
    public String meetingNow;
    public String accountId;
    public String createDate;
    public String createName;
    public String dialNumber;
    public String roomId;
    public String roomType;
    public String teamId;
    public String teamName;
    public int teamPeopleCount;
    public String isTempTeam;
    public String conversationId;

    public boolean isActive() {
        // Case-insensitive: "y" also counts as active, while null does not.
        return "Y".equalsIgnoreCase(meetingNow);
    }

    public boolean isVideo() {
        // An exact match; any other roomType, including null, is not video.
        return "2".equals(roomType);
    }
}
