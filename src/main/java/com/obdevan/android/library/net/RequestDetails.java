package com.obdevan.android.library.net;

import java.util.Date;

/**
 * When a request was made, and with which authentication token.
 */
public class RequestDetails {

    /**
     * Date is mutable. Final fixes the reference, not the time it holds.
     */
    public final Date time;
    public final String authenticationToken;

    public RequestDetails(Date time, String authenticationToken) {
        this.time = time;
        this.authenticationToken = authenticationToken;
    }
}
