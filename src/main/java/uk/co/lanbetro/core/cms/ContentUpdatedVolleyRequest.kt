/*
 * Sends a HEAD request to learn when a remote resource last changed and how large it is. The Date
 * and length pair goes to the success listener, and anything unusable goes to the failure
 * listener. parseNetworkResponse builds the pair or leaves it null, and deliverResponse routes a
 * null pair to the failure path.
 */
package uk.co.lanbetro.core.cms

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ContentUpdatedVolleyRequest(
    url: String,
    private val success: Response.Listener<Pair<Date,Long>>,
    private val failure: Response.ErrorListener
): Request<Pair<Date,Long>>(Method.HEAD, url, failure) {

    /**
     * Uses the HTTP date format; Locale.US keeps the English day and month names parsable whatever
     * the device locale.
     */
    private val dateFormatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)

    init {
        // Caching is off so every check reaches the server.
        setShouldCache(false)
    }

    override fun getHeaders(): MutableMap<String, String> {
        // Asks for an unencoded body so that Content-Length is not a compressed size.
        return mutableMapOf("Accept-Encoding" to "identity")
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<Pair<Date,Long>> {
        var result: Pair<Date,Long>? = null

        response?.headers?.let{ headers ->
            headers["Last-Modified"]?.let {
                try {
                    // A missing or non-numeric Content-Length becomes 0, while a missing
                    // Last-Modified leaves result null.
                    result = Pair(dateFormatter.parse(it), headers["Content-Length"]?.toLongOrNull() ?: 0)
                } catch (e: ParseException) {
                    // A null result is reported as an error on delivery
                    result = null
                }
            }
        }

        return Response.success(result, HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: Pair<Date,Long>?) {
        response?.let{
            success.onResponse(it)
        } ?: failure.onErrorResponse(VolleyError("Could not parse date"))
    }


}
