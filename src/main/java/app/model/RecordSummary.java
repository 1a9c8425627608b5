/*
 * Public-field holder for one record's id, title, subtitle, summary, status and list of Member
 * items, set once by the constructor; the list is kept by reference, so later changes to it show
 * through.
 */
package app.model;

import java.util.ArrayList;

public class RecordSummary {
    public String id;
    public String title;
    public String summary;
    public String status;
    public String subtitle;
    public ArrayList<Member> items;

    public RecordSummary(String idLabel, String id, String titleLabel, String title, String subtitleLabel,
                         String subtitle, String summaryLabel, String summary, String itemsLabel, ArrayList<Member> items, ArrayList<Member> otherItems, String status) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.summary = summary;
        this.items = items;
        this.status = status;
    }
}
