package org.linphone.core;

/**
 * Stand-in for the native SIP core (not served): one call. Its state is changed by the Core (the
 * local side's invite, accept, decline and terminate, and the stand-in's far-end events).
 */
public class Call {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Error, End, Released
    }

    public enum Dir {
        Outgoing, Incoming
    }

    public enum Status {
        Success, Aborted, Missed, Declined
    }

    public final Core core;
    public final CallLog log;
    public final CallParams remoteParams;
    public final CallParams currentParams;
    public final ErrorInfo errorInfo = new ErrorInfo();
    public State state = State.Idle;
    public boolean connected;

    public Call(Core core, CallLog log, CallParams remoteParams, CallParams currentParams) {
        this.core = core;
        this.log = log;
        this.remoteParams = remoteParams;
        this.currentParams = currentParams;
    }

    public Core getCore() {
        return core;
    }

    public State getState() {
        return state;
    }

    public Dir getDir() {
        return log.dir;
    }

    public Address getRemoteAddress() {
        return log.getRemoteAddress();
    }

    public CallLog getCallLog() {
        return log;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public CallParams getRemoteParams() {
        return remoteParams;
    }

    public CallParams getCurrentParams() {
        return currentParams;
    }
}
