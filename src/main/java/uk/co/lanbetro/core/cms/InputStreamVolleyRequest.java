/*
 * Wraps a Volley request whose result is the raw response body as a byte array, passed unchanged
 * to the listener given at construction, with caching turned off for each request.
 */
package uk.co.lanbetro.core.cms;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * Used to download files from a URL.
 *
 * Creates a {@link Response} with the file's contents as a byte array.
 */
public class InputStreamVolleyRequest extends Request<byte[]>
{
    private final Response.Listener<byte[]> mListener;
    private Map<String, String> mParams;

    public InputStreamVolleyRequest(int method, String url, Response.Listener<byte[]> listener,
            Response.ErrorListener errorListener)
    {
        super(method, url, errorListener);
        setShouldCache(false);
        this.mListener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response)
    {
        // Takes the body bytes as they arrived, with no decoding, so binary files come through
        // intact.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response)
    {
        mListener.onResponse(response);
    }
}
