/*
 * Passes every success and failure of a request straight to the wrapped handler, unchanged. The
 * Context is held weakly. Both fields are protected, so a class that extends this one can reach
 * the context and the wrapped handler when it overrides either callback.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;

/**
 * Wraps the handler of a request whose failure may mean the server no longer knows the device.
 */
public class UnauthorizedHandler extends TextHttpResponseHandler {
    /**
     * Weak so that a request still in flight does not keep the Context from being collected; get()
     * returns null once it has been.
     */
    protected WeakReference<Context> contextHolder;
    protected TextHttpResponseHandler handler;

    public UnauthorizedHandler(Context context, TextHttpResponseHandler handler) {
        this.contextHolder = new WeakReference<Context>(context);
        this.handler = handler;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        handler.onSuccess(statusCode, headers, responseString);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        handler.onFailure(statusCode, headers, responseString, throwable);
    }
}
