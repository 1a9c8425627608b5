/*
 * Keeps a file's name, local path and source URL; the constructor takes other message details too
 * but stores only these three.
 */
package app.model;

public class FileRecord {

    public FileRecord(
            String messageId, String fromUserName, String roomId, String fileName, String filePath,
            String fileType, String fileSize, String conversationId, String sentDate, String sourceUrl
            ) {

        this.fileName = fileName;
        this.filePath = filePath;
        this.fileUrl = sourceUrl;
    }

    public String fileName;
    public String filePath;
    public String fileUrl;
}
