/*
 * Plain holder for one banner's four text values, with no behaviour of its own.
 */
package app.model;

/**
 * One campaign banner. message "R" marks a banner that is only read, not pushed; imageUrl falls
 * back to title when empty, and link is what the banner opens.
 */
public class Banner {
    public String title;
    public String message;
    public String imageUrl;
    public String link;
}
