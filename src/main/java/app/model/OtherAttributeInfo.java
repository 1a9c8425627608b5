/*
 * Holds one extra field kind as three strings that the constructor copies without checks; type is
 * kept as text, not parsed.
 */
package app.model;

/**
 * One kind of extra contact field a company offers (AttName, AttCode, AttType).
 */
public class OtherAttributeInfo {
    public String name;
    public String id;
    public String type;

    public OtherAttributeInfo(String name, String id, String type) {
        this.name = name;
        this.id = id;
        this.type = type;
    }
}
