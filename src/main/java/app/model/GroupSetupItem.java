/*
 * Holds one hide option as three strings copied unchanged by the constructor; selected is kept as
 * text rather than a boolean.
 */
package app.model;

/**
 * One field a partner group may hide (HideId, HideName, HideValue); selected is "Y" when hidden.
 */
public class GroupSetupItem {
    public String id;
    public String name;
    public String selected;

    public GroupSetupItem(String id, String name, String selected) {
        this.id = id;
        this.name = name;
        this.selected = selected;
    }
}
