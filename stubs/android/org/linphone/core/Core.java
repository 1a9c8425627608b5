package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the native SIP core (not served). It keeps its state in memory: the SIP accounts
 * and their registration, the calls, the call log, the missed-call count and a log collection.
 * Each change is told to the listeners at once, on the calling thread, as the native core tells
 * them from its iterate() on the main thread; an ended call is released on a later turn.
 * <p>
 * The far end is played by the stand-in's own calls: {@link #receiveCall} delivers an incoming
 * call, and {@link #remoteRinging}, {@link #remoteAnswered} and {@link #remoteEnded} move an
 * outgoing call (or end a ringing incoming one).
 */
public class Core {
    public final ArrayList<String> logs = new ArrayList<>();
    public int registerRefreshCount;
    public final ArrayList<CoreListenerStub> listeners = new ArrayList<>();
    public final ArrayList<ProxyConfig> proxyConfigs = new ArrayList<>();
    public ProxyConfig defaultProxyConfig;
    public final ArrayList<Call> calls = new ArrayList<>();
    public final ArrayList<CallLog> callLogs = new ArrayList<>();
    public int missedCallsCount;
    public boolean networkReachable = true;
    public MediaEncryption mediaEncryption = MediaEncryption.SRTP;
    public boolean echoCancellationEnabled = true;
    /** Without a camera the core films a static picture. */
    public String videoDevice = "StaticImage: Static picture";
    public final PayloadType[] videoPayloadTypes = {new PayloadType("VP8", true), new PayloadType("H264", true)};
    public String configFile;
    public boolean started;

    public void start() {
        started = true;
        logs.add("start");
    }

    public void stop() {
        started = false;
        logs.add("stop");
    }

    public void addListener(CoreListenerStub listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CoreListenerStub listener) {
        listeners.remove(listener);
    }

    ArrayList<CoreListenerStub> listenersNow() {
        return new ArrayList<>(listeners);
    }

    // ---- accounts and registration ----

    public AccountCreator createAccountCreator(String url) {
        // The url is ignored here; the native core gives it to the creator as the account server
        // to send its requests to.
        return new AccountCreator(this);
    }

    public void loadConfigFromXml(String file) {
        // Only records the file name and notes it in logs; the native core reads the XML file into
        // its configuration.
        configFile = file;
        logs.add("loadConfigFromXml " + file);
    }

    public void addProxyConfig(ProxyConfig cfg) {
        for (ProxyConfig old : new ArrayList<>(proxyConfigs)) {
            if (old.identity.asStringUriOnly().equalsIgnoreCase(cfg.identity.asStringUriOnly())) {
                removeProxyConfig(old);
            }
        }
        proxyConfigs.add(cfg);
    }

    public void removeProxyConfig(ProxyConfig cfg) {
        proxyConfigs.remove(cfg);
        if (defaultProxyConfig == cfg) {
            defaultProxyConfig = proxyConfigs.isEmpty() ? null : proxyConfigs.get(0);
        }
        if (cfg.state == RegistrationState.Ok) {
            setRegistrationState(cfg, RegistrationState.Cleared, Reason.None, "Unregistration done");
        }
    }

    public void clearProxyConfig() {
        for (ProxyConfig cfg : new ArrayList<>(proxyConfigs)) {
            removeProxyConfig(cfg);
        }
    }

    public void setDefaultProxyConfig(ProxyConfig cfg) {
        defaultProxyConfig = cfg;
    }

    public ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public ProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new ProxyConfig[0]);
    }

    /** Registers an account: it fails without the network or without a user and password. */
    public void register(ProxyConfig cfg) {
        if (!proxyConfigs.contains(cfg)) {
            return;
        }
        setRegistrationState(cfg, RegistrationState.Progress, Reason.None, "Refreshing registration");
        if (!networkReachable) {
            setRegistrationState(cfg, RegistrationState.Failed, Reason.IOError, "io error");
        } else if (isEmpty(cfg.identity.username) || isEmpty(cfg.password)) {
            setRegistrationState(cfg, RegistrationState.Failed, Reason.Unauthorized, "Unauthorized");
        } else {
            setRegistrationState(cfg, RegistrationState.Ok, Reason.None, "Registration successful");
        }
    }

    public void setRegistrationState(ProxyConfig cfg, RegistrationState state, Reason error, String message) {
        cfg.state = state;
        cfg.error = error;
        for (CoreListenerStub listener : listenersNow()) {
            listener.onRegistrationStateChanged(this, cfg, state, message);
        }
    }

    public void refreshRegisters() {
        registerRefreshCount++;
        logs.add("refreshRegisters");
        for (ProxyConfig cfg : new ArrayList<>(proxyConfigs)) {
            if (cfg.registerEnabled) {
                register(cfg);
            }
        }
    }

    public boolean isNetworkReachable() {
        return networkReachable;
    }

    /** Losing the network drops the registrations; getting it back registers again. */
    public void setNetworkReachable(boolean reachable) {
        networkReachable = reachable;
        for (ProxyConfig cfg : new ArrayList<>(proxyConfigs)) {
            if (!reachable && cfg.state == RegistrationState.Ok) {
                setRegistrationState(cfg, RegistrationState.None, Reason.IOError, "Network unreachable");
            } else if (reachable && cfg.registerEnabled) {
                register(cfg);
            }
        }
    }

    // ---- calls ----

    public Address interpretUrl(String url) {
        return Address.parse(url, defaultProxyConfig != null ? defaultProxyConfig.getDomain() : null);
    }

    public CallParams createCallParams(Call call) {
        // Always returns fresh, empty params, ignoring the call and the core's settings. The
        // native core copies the given call's current params, or fills in defaults from its
        // settings when the call is null.
        return new CallParams();
    }

    public Call invite(String url) {
        return inviteAddressWithParams(interpretUrl(url), createCallParams(null));
    }

    /** Starts an outgoing call: OutgoingInit, then OutgoingProgress while the far end is reached. */
    public Call inviteAddressWithParams(Address to, CallParams params) {
        if (to == null) {
            return null;
        }
        Address from = defaultProxyConfig != null ? defaultProxyConfig.identity : new Address("anonymous", "anonymous.invalid", null);
        Call call = new Call(this, new CallLog(Call.Dir.Outgoing, from, to), new CallParams(), params);
        calls.add(call);
        setCallState(call, Call.State.OutgoingInit, "Starting outgoing call");
        setCallState(call, Call.State.OutgoingProgress, "Outgoing call in progress");
        return call;
    }

    /** The far end calls us: the call rings as IncomingReceived. */
    public Call receiveCall(String from, CallParams remoteParams) {
        Address to = defaultProxyConfig != null ? defaultProxyConfig.identity : null;
        CallParams params = remoteParams != null ? remoteParams : new CallParams();
        Call call = new Call(this, new CallLog(Call.Dir.Incoming, interpretUrl(from), to), params, params);
        calls.add(call);
        setCallState(call, Call.State.IncomingReceived, "Incoming call");
        return call;
    }

    /** The far end rings. */
    public void remoteRinging(Call call) {
        if (call.state == Call.State.OutgoingInit || call.state == Call.State.OutgoingProgress) {
            setCallState(call, Call.State.OutgoingRinging, "Remote ringing");
        }
    }

    /** The far end answers an outgoing call. */
    public void remoteAnswered(Call call) {
        if (call.getDir() == Call.Dir.Outgoing && !call.connected && calls.contains(call)) {
            connect(call);
        }
    }

    /**
     * The far end ends the call. Before it was answered: a ringing incoming call becomes a missed
     * call; an outgoing one fails with the reason (Declined ends it as "Call declined", others
     * give Error with the SIP message, e.g. "Busy here", "Not Found", "Request Timeout").
     */
    public void remoteEnded(Call call, Reason reason, String message) {
        if (!calls.contains(call) || call.state == Call.State.End || call.state == Call.State.Error) {
            return;
        }
        call.errorInfo.reason = reason == null ? Reason.None : reason;
        if (call.connected) {
            end(call, Call.Status.Success, Call.State.End, message == null ? "Call terminated" : message);
        } else if (call.getDir() == Call.Dir.Incoming) {
            missedCallsCount++;
            end(call, Call.Status.Missed, Call.State.End, message == null ? "Call terminated" : message);
        } else if (reason == Reason.Declined) {
            end(call, Call.Status.Declined, Call.State.End, "Call declined");
        } else {
            end(call, Call.Status.Aborted, Call.State.Error, message);
        }
    }

    public void acceptCall(Call call) {
        if (call.getDir() == Call.Dir.Incoming && !call.connected && calls.contains(call)) {
            connect(call);
        }
    }

    public void declineCall(Call call, Reason reason) {
        if (!calls.contains(call) || call.connected) {
            return;
        }
        call.errorInfo.reason = reason;
        end(call, Call.Status.Declined, Call.State.End, "Call declined");
    }

    public void terminateCall(Call call) {
        if (!calls.contains(call) || call.state == Call.State.End || call.state == Call.State.Error) {
            return;
        }
        Call.Status status = call.connected ? Call.Status.Success
                : call.getDir() == Call.Dir.Incoming ? Call.Status.Declined : Call.Status.Aborted;
        end(call, status, Call.State.End, "Call terminated");
    }

    void connect(Call call) {
        call.connected = true;
        setCallState(call, Call.State.Connected, "Connected");
        setCallState(call, Call.State.StreamsRunning, "Streams running");
    }

    /** The call ends now; like the native core, it is released on a later turn of the main loop. */
    void end(final Call call, Call.Status status, Call.State state, String message) {
        call.log.status = status;
        callLogs.add(0, call.log);
        setCallState(call, state, message);
        calls.remove(call);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setCallState(call, Call.State.Released, "Call released");
            }
        });
    }

    void setCallState(Call call, Call.State state, String message) {
        call.state = state;
        for (CoreListenerStub listener : listenersNow()) {
            listener.onCallStateChanged(this, call, state, message);
        }
    }

    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    /** The call in progress: the newest one still going, or null. */
    public Call getCurrentCall() {
        // Simply the last call in the list, since this core has no paused calls. The native core
        // returns the call that has the media focus, or null when none has.
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    public CallLog[] getCallLogs() {
        return callLogs.toArray(new CallLog[0]);
    }

    public void removeCallLog(CallLog log) {
        callLogs.remove(log);
    }

    public int getMissedCallsCount() {
        return missedCallsCount;
    }

    public void resetMissedCallsCount() {
        missedCallsCount = 0;
    }

    // ---- media ----

    public void setMediaEncryption(MediaEncryption encryption) {
        mediaEncryption = encryption;
    }

    public MediaEncryption getMediaEncryption() {
        return mediaEncryption;
    }

    public void enableEchoCancellation(boolean enable) {
        echoCancellationEnabled = enable;
    }

    public boolean echoCancellationEnabled() {
        return echoCancellationEnabled;
    }

    public String getVideoDevice() {
        return videoDevice;
    }

    /** The stand-in has no camera: it keeps filming the static picture. */
    public void reloadVideoDevices() {
        videoDevice = "StaticImage: Static picture";
        logs.add("reloadVideoDevices");
    }

    public PayloadType[] getVideoPayloadTypes() {
        return videoPayloadTypes;
    }

    /** The stand-in has no sound card to measure, so it finds no echo. */
    public void startEchoCancellerCalibration() {
        for (CoreListenerStub listener : listenersNow()) {
            listener.onEcCalibrationResult(this, EcCalibratorStatus.InProgress, 0);
        }
        for (CoreListenerStub listener : listenersNow()) {
            listener.onEcCalibrationResult(this, EcCalibratorStatus.DoneNoEcho, 0);
        }
    }

    /** Writes the log collection to a gzip file and returns its path, or null when it can't. */
    public String compressLogCollection() {
        try {
            // Writes only this core's own operation notes (start, stop, refreshRegisters and so
            // on) to a new temp file. The native core compresses the log files it collected into
            // its log collection folder.
            File file = File.createTempFile("linphone_log", ".gz");
            try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
                for (String line : logs) {
                    out.write((line + "\n").getBytes("UTF-8"));
                }
            }
            return file.getPath();
        } catch (IOException e) {
            return null;
        }
    }

    static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
