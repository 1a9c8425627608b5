package org.linphone.core;

/**
 * Stand-in for the native SIP core (not served): a SIP address, "Display <sip:user@domain>" or
 * "sip:user@domain" or a bare "user@domain".
 */
public class Address {
    public String displayName;
    public String username;
    public String domain;

    public Address(String username, String domain, String displayName) {
        this.username = username;
        this.domain = domain;
        this.displayName = displayName;
    }

    /** Reads an address; a missing domain becomes defaultDomain. Null for an empty text. */
    public static Address parse(String text, String defaultDomain) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        String s = text.trim();
        String display = null;
        int lt = s.indexOf('<');
        if (lt >= 0 && s.endsWith(">")) {
            display = s.substring(0, lt).trim().replace("\"", "");
            s = s.substring(lt + 1, s.length() - 1);
        }
        if (s.startsWith("sip:") || s.startsWith("sips:")) {
            s = s.substring(s.indexOf(':') + 1);
        }
        // Anything after ';' is cut off and lost, and a ':port' stays inside domain, unlike
        // Linphone's Address, which keeps URI parameters and the port apart.
        int semi = s.indexOf(';');
        if (semi >= 0) {
            s = s.substring(0, semi);
        }
        int at = s.lastIndexOf('@');
        String user = at >= 0 ? s.substring(0, at) : s;
        String host = at >= 0 ? s.substring(at + 1) : defaultDomain;
        return new Address(user, host, display == null || display.length() == 0 ? null : display);
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String asStringUriOnly() {
        return "sip:" + username + "@" + domain;
    }

    public String asString() {
        return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }

    @Override
    public String toString() {
        return asString();
    }
}
