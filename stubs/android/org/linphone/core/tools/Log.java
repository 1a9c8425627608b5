package org.linphone.core.tools;

/** Stand-in for the native SIP core's logger (not served): writes to the Android log. */
public class Log {
    static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Writes straight to android.util.Log, not through the core's logging service.
     */
    public static void i(Object... parts) {
        android.util.Log.i("Linphone", join(parts));
    }

    public static void w(Object... parts) {
        android.util.Log.w("Linphone", join(parts));
    }

    public static void e(Object... parts) {
        android.util.Log.e("Linphone", join(parts));
    }

    public static void d(Object... parts) {
        android.util.Log.d("Linphone", join(parts));
    }
}
