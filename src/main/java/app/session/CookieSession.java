package app.session;

import app.net.RetryPolicy;

/** Client session. This keeps cookies between requests. */
public class CookieSession extends app.http.HttpSession{
    static {
        //this is globally set for managing cookies.
        if(java.net.CookieHandler.getDefault() == null) {
            // Installs a cookie manager only if none is set, so an existing process-wide handler
            // is kept.
            java.net.CookieHandler.setDefault(new java.net.CookieManager());
        }
    }

    public CookieSession(){
        super(new RetryPolicy(2), "");

        // Built after super() so the config can be given this session.
        config = new SessionConfig(this);

    }

}
