// Stand-in for android-async-http's AsyncHttpResponseHandler (the app was written against a
// changed copy that can't be had): the callbacks that AsyncHttpClient calls on the caller's Looper.
package com.loopj.android.http;

public class AsyncHttpResponseHandler {
    public void onSuccess(String content) {
    }

    public void onFailure(Throwable error, String content) {
    }
}
