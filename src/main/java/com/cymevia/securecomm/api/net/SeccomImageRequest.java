/*
 * Volley image request that also passes the response's "key" header to an optional listener before
 * the bitmap is decoded.
 */
package com.cymevia.securecomm.api.net;

import android.graphics.Bitmap;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

public class SeccomImageRequest extends ImageRequest {
    private final static String TAG = "SeccomImageRequest";
    private OnHeaderResponseListener headerResponseListener = null;

    public static interface OnHeaderResponseListener {
        public void onKeyResponse(String key);
    }

    public SeccomImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
    }

    public void setOnHeaderResponseListener(OnHeaderResponseListener listener) {
        headerResponseListener = listener;
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        // The value is null when the header is absent, and the listener is still called with it;
        // this happens during parsing, ahead of the bitmap listener, and only if a listener was
        // set beforehand.
        String responseHeader = response.headers.get("key");
        if (headerResponseListener != null) {
            headerResponseListener.onKeyResponse(responseHeader);
        }
        return super.parseNetworkResponse(response);
    }
}
