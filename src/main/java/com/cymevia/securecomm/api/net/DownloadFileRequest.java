package com.cymevia.securecomm.api.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * Volley request that hands the raw response body to the listener as a byte array, for file
 * downloads. Optional params are sent as the request's form params.
 */
public class DownloadFileRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> mListener;
    private final Map<String, String> mParams;
    /**
     * Headers of the last response, read on Volley's parsing thread.
     */
    public Map<String, String> responseHeaders;

    public DownloadFileRequest(int method, String url, Response.Listener<byte[]> listener,
                               Response.ErrorListener errorListener, Map<String, String> params) {
        super(method, url, errorListener);
        // Downloads are not cached, so a changed file on the server is always fetched again.
        setShouldCache(false);
        mListener = listener;
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        if (mParams != null) {
            return mParams;
        }
        return super.getParams();
    }

    @Override
    protected void deliverResponse(byte[] response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        responseHeaders = response.headers;
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
