/*
 * Sends a HEAD request to the CMS and turns the response headers into a single Date for the
 * listener, without reading a body. The request carries a bearer token and, when the theme defines
 * one, an API version header. Caching is off, so each check reaches the server.
 */
package uk.co.lanbetro.core.cms;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import uk.co.lanbetro.core.theme.Theme;

/**
 * Used to query the CMS API for the last-modified date of a given {@link uk.co.lanbetro.core.model.ContentTheme}
 */
public class LastUpdatedVolleyRequest extends Request<Date>
{
    private final Response.Listener<Date> mListener;
    private final String         mAuthToken;

    public LastUpdatedVolleyRequest(String url, String authToken, JSONObject requestBody,
            Response.Listener<Date> listener, Response.ErrorListener errorListener)
    {
        super(Method.HEAD, url, errorListener);
        setShouldCache(false);
        this.mListener = listener;
        this.mAuthToken = authToken;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", String.format("Bearer %s", mAuthToken));
        // An empty or missing theme value leaves the X-Api-Version header out instead of sending a
        // blank one.
        String apiVersion = Theme.getInstance().getString("modules.updater.api_version");
        if (apiVersion != null && !apiVersion.equals(""))
        {
            headers.put("X-Api-Version", apiVersion);
        }
        return headers;
    }

    @Override
    protected Response<Date> parseNetworkResponse(NetworkResponse response)
    {
        // Headers are tried in order: X-Last-Modified, then Last-Modified, then the server's Date
        // header. If all are absent, the null falls through to the current time.
        String dateHeader = response.headers.get("X-Last-Modified");
        if (dateHeader == null)
        {
            dateHeader = response.headers.get("Last-Modified");
            if (dateHeader == null)
            {
                dateHeader = response.headers.get("Date");
            }
        }
        Date lastModifiedDate = dateFromHeaderValue(dateHeader);
        return Response.success(lastModifiedDate, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Date response)
    {
        mListener.onResponse(response);
    }

    private Date dateFromHeaderValue(String headerValue)
    {
        if (headerValue == null)
        {
            return new Date();
        }
        Date date;
        // Expects the HTTP date form: day name, day, month name, year, time and zone. Locale.US
        // lets the English day and month names parse whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        try
        {
            date = format.parse(headerValue);
        }
        catch (ParseException e)
        {
            // An unparseable value also yields the current time, so this method never returns
            // null.
            date = new Date();
        }
        return date;
    }

    @Override
    public String getBodyContentType()
    {
        return "application/json";
    }
}
