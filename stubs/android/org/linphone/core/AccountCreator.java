package org.linphone.core;

/**
 * Stand-in for the native SIP core (not served): fills in a SIP account and creates its proxy
 * config in the core.
 */
public class AccountCreator {
    public final Core core;
    public String username;
    public String domain;
    public String password;
    public String displayName;
    public String language;
    public TransportType transport = TransportType.Udp;

    public AccountCreator(Core core) {
        this.core = core;
    }

    public void reset() {
        username = null;
        domain = null;
        password = null;
        displayName = null;
        transport = TransportType.Udp;
    }

    /**
     * These setters store any value unchecked and return nothing, whereas the library's setters
     * validate their input and return a status.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    /** Adds the account to the core as its default one; a former account of that user is replaced. */
    public ProxyConfig createProxyConfig() {
        ProxyConfig cfg = new ProxyConfig(core, new Address(username, domain, displayName), password, transport);
        core.addProxyConfig(cfg);
        core.setDefaultProxyConfig(cfg);
        return cfg;
    }
}
