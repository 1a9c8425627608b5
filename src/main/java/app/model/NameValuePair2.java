/*
 * Mutable holder pairing one string name with one string value.
 */
package app.model;

public class NameValuePair2 {
    public String name;
    public String value;

    public NameValuePair2(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
