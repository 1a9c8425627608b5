package com.syriza.cmp.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that exposes the account authenticator to the system.
 */
public class AuthenticationService extends Service
{
    public CMPAccountAuthenticator authenticator;

    // Returns the binder of the authenticator
    @Override
    public IBinder onBind(Intent intent)
    {
        return authenticator.getIBinder();
    }

    // Create the authenticator
    @Override
    public void onCreate()
    {
        // The system runs onCreate before onBind, so authenticator is set by the time onBind reads
        // it.
        authenticator = new CMPAccountAuthenticator(this);
    }
}
