/*
 * An Android telecom ConnectionService that answers the system's requests to create incoming and
 * outgoing call connections. Both request paths read the integer "call_type" from the request
 * extras. When it is 1, they hand off to the shared RtcCallService instance, whose
 * getConnectionAndStartCall supplies the Connection. In every other case they return null. The
 * lifecycle and failure callbacks only write log lines.
 */
package com.cymevia.securecomm.service;

import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

import com.cymevia.securecomm.rtc.model.RtcCallService;
import com.cymevia.securecomm.ui.util.Log;

public class LetstalkConnectionService extends ConnectionService {

    private static final String TAG = LetstalkConnectionService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG , "RTC>>>ConnectionService created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG , "RTC>>>ConnectionService destroyed");
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        Log.d(TAG , "RTC>>>onCreateIncomingConnection ");

        Bundle b = request.getExtras();
        // Bundle.getInt returns 0 when the key is absent, so a request without "call_type" takes
        // the else branch and ends with null.
        if (b.getInt("call_type") == 1) { // rtc
            RtcCallService svc = RtcCallService.getSharedInstance();
            // The shared service may not exist yet; in that case no Connection is returned.
            if (svc == null) {
                Log.d(TAG , "RTC>>>onCreateIncomingConnection(), svc == null");
                return null;
            }
            // If the shared service reports an outgoing call, the incoming request gets null, so
            // no incoming call UI appears during an outgoing call.
            if (svc.isOutgoing())
                return null; // don't show incoming UI when making outgoing calls
            return svc.getConnectionAndStartCall();
        } else {
            int pseudo_call_id = b.getInt("call_type");
        }
        return null;
    }

    /**
     * The framework calls this when it could not set up an incoming connection; here it only logs.
     */
    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.d(TAG , "onCreateIncomingConnectionFailed ");
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.d(TAG , "onCreateOutgoingConnectionFailed ");
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
            ConnectionRequest request) {
        Bundle b;
        Log.d(TAG , "RTC>>>onCreateOutgoingConnection()");

        b = request.getExtras();
        // Same dispatch on "call_type" as the incoming path, but without the isOutgoing check, so
        // any call_type 1 request with a live service starts a call.
        if (b.getInt("call_type") == 1) { // rtc
            RtcCallService svc = RtcCallService.getSharedInstance();
            if (svc == null) {
                Log.d(TAG , "RTC>>>onCreateOutgoingConnection(), svc == null");
                return null;
            }
            return svc.getConnectionAndStartCall();
        } else {
            int pseudo_call_id = b.getInt("call_type");
        }
        return null;
    }
}
