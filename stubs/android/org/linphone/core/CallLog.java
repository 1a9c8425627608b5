package org.linphone.core;

/** Stand-in for the native SIP core (not served): the log entry of one call. */
public class CallLog {
    static int nextId = 1;

    public final String callId;
    public final Call.Dir dir;
    public final Address fromAddress;
    public final Address toAddress;
    /** Seconds since the epoch, as the native core gives them. */
    public final long startDate;
    public Call.Status status = Call.Status.Success;

    public CallLog(Call.Dir dir, Address fromAddress, Address toAddress) {
        synchronized (CallLog.class) {
            // Ids count up per process as call-1, call-2 and so on, whereas the native core's ids
            // are SIP Call-ID values.
            this.callId = "call-" + (nextId++);
        }
        this.dir = dir;
        this.fromAddress = fromAddress;
        this.toAddress = toAddress;
        this.startDate = System.currentTimeMillis() / 1000L;
    }

    public String getCallId() {
        return callId;
    }

    public Call.Dir getDir() {
        return dir;
    }

    public Call.Status getStatus() {
        return status;
    }

    public Address getFromAddress() {
        return fromAddress;
    }

    public Address getToAddress() {
        return toAddress;
    }

    public Address getRemoteAddress() {
        return dir == Call.Dir.Incoming ? fromAddress : toAddress;
    }

    public long getStartDate() {
        return startDate;
    }
}
