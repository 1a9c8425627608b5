/*
 * Registration record built either fully or from a short form holding only id, name, code and
 * category; fromShortForm tells which constructor ran.
 */
package app.model;

import java.util.ArrayList;

public class Registration {
    public String id;
    public String name;
    public String code;
    public String description;
    public String startDate;
    public String flag;
    public String category;
    /**
     * True only after the four-argument constructor, which leaves description, startDate and flag
     * null.
     */
    public boolean fromShortForm;

    //Constructor for Full Registration
    public Registration(String id, String name, String code, String remark, String description, String startDate, String flag, String category, String note, String comment, String reference, ArrayList<Member> data) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.description = description;
        this.startDate = startDate;
        this.flag = flag;
        this.category = category;
        this.fromShortForm = false;
    }

    public boolean isFlagged() {
        // The constant goes first, so a null flag returns false instead of throwing.
        return "Y".equals(flag);
    }

    //Constructor for Short Form Registration
    public Registration(String id, String name, String code, String category) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.category = category;
        this.fromShortForm = true;
    }
}
