/*
 * Wraps a prepared Apache HttpEntity in a Volley request. Before sending, Volley asks for the
 * content type and the body, and both come from the entity. When the server answers,
 * parseNetworkResponse packs the status code and the stored key into a new JSONObject, and
 * deliverResponse hands that object to the listener.
 */
package com.cymevia.securecomm.api.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Volley POST of a prepared multipart entity, used for uploads to a presigned form (S3 POST).
 * Such an upload answers with an empty body, so the listener gets a JSONObject holding the HTTP
 * "statusCode" (204 on success) and the object "key" the request was made for.
 */
public class MultipartRequest extends Request<JSONObject> {
    private static final String TAG = "MultipartRequest";
    private final Response.Listener<JSONObject> mListener;
    private final HttpEntity mHttpEntity;
    private final String mKey;

    public MultipartRequest(String url, Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener, HttpEntity httpEntity, String key) {
        super(Method.POST, url, errorListener);
        // Responses are not cached, so each call sends the entity again instead of being answered
        // from Volley's cache.
        setShouldCache(false);
        mListener = listener;
        mHttpEntity = httpEntity;
        mKey = key;
    }

    @Override
    public String getBodyContentType() {
        // The entity's own Content-Type is used because it names the multipart boundary that
        // separates the parts in the body.
        return mHttpEntity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The whole entity is written into memory first, so the body's size is bounded by
        // available heap.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            mHttpEntity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e(TAG + " IOException writing to ByteArrayOutputStream");
            // getBody may only throw AuthFailureError, so the IOException is logged and wrapped in
            // one with the cause kept.
            throw new AuthFailureError(TAG + " could not write multipart body", e);
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            JSONObject result = new JSONObject();
            // The response body is ignored, and only the status and key are returned, for example
            // {"statusCode":204,"key":"..."}.
            result.put("statusCode", response.statusCode);
            // If mKey is null, JSONObject.put removes the entry, so the listener's object then has
            // no "key".
            result.put("key", mKey);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
