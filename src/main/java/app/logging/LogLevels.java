/*
 * Declares four log severities, each carrying a string code from "0" for Fatal to "3" for Low.
 */
package app.logging;

public interface LogLevels {


    public enum LogLevel {
         Fatal("0"),
         High("1"),
         Middle("2"),
         Low("3");

        public String code;
        private LogLevel(String code) {
            this.code = code;
        }

    }

}
