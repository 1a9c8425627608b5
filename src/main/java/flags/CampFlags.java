package flags;

import app.logging.LogLevels;

public final class CampFlags {

    /**
     * Name of the LogLevel whose code is the given number: 0 gives "Fatal", 3 gives "Low". Any
     * other number is returned as its digits, which matches no LogLevel constant.
     */
    public static String nameOf(int level) {
        String code = String.valueOf(level);
        for (LogLevels.LogLevel value : LogLevels.LogLevel.values()) {
            if (value.code.equals(code)) {
                return value.name();
            }
        }
        return code;
    }
}
