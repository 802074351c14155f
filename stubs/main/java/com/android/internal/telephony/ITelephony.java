// Stand-in for the platform's hidden com.android.internal.telephony.ITelephony, for compiling
// OutgoingCallReceiver only: the host's own interface is the one loaded at run time.
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();
}
