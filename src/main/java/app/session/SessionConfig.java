/*
 * HttpSessionConfig subtype that CookieSession creates with itself as the argument and stores in
 * its config.
 */
package app.session;

import app.http.HttpSessionConfig;

public class SessionConfig extends HttpSessionConfig{
    public SessionConfig(CookieSession session) {

    }

}
