package app.contacts;

public class DownloadUtils {
}
