package org.linphone.core;

/**
 * Stand-in for the native SIP core (not served): a SIP account. done() applies the edits; with
 * registration enabled the core registers it (Progress, then Ok or Failed).
 */
public class ProxyConfig {
    public final Core core;
    public final Address identity;
    public final String password;
    public TransportType transport;
    public AVPFMode avpfMode = AVPFMode.Default;
    public boolean pushNotificationAllowed = true;
    public boolean registerEnabled;
    public RegistrationState state = RegistrationState.None;
    public Reason error = Reason.None;

    public ProxyConfig(Core core, Address identity, String password, TransportType transport) {
        this.core = core;
        this.identity = identity;
        this.password = password;
        this.transport = transport;
    }

    /**
     * edit() does nothing here, so the setters change fields at once; in the core, edit() opens a
     * change that done() then commits.
     */
    public void edit() {
    }

    public void done() {
        if (registerEnabled) {
            core.register(this);
        } else if (state == RegistrationState.Ok) {
            core.setRegistrationState(this, RegistrationState.Cleared, Reason.None, "Unregistration done");
        }
    }

    public void setAvpfMode(AVPFMode mode) {
        avpfMode = mode;
    }

    public void setPushNotificationAllowed(boolean allowed) {
        pushNotificationAllowed = allowed;
    }

    public void enableRegister(boolean enable) {
        registerEnabled = enable;
    }

    public boolean registerEnabled() {
        return registerEnabled;
    }

    public RegistrationState getState() {
        return state;
    }

    public Reason getError() {
        return error;
    }

    public Address getIdentityAddress() {
        return identity;
    }

    public String getDomain() {
        return identity.getDomain();
    }
}
