/*
 * Wraps a private Volley request queue for talking to a content server. authorize posts the
 * instance and key to the auth URL and stores the returned token, and later download and
 * last-updated requests send that token with them. Every operation is asynchronous and reports
 * back through one of the three listener interfaces; network failures carry a user-facing message
 * from volleyErrorToString. Language downloads need loadISOLanguageConversion to have filled the
 * two-letter to three-letter code map first. Requests built before authorize succeeds send the
 * token held at that moment, which starts as null.
 */
package uk.co.lanbetro.core.cms;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.utils.AssetReader;

public class RemoteBundleDownloader {

    /**
     * success is true only when a token was parsed from the response; volleyError is set only when
     * the request itself failed on the network or server side.
     */
    public interface AuthorizeListener {
        public void authorizeCompleted(boolean success, String errorMessage, VolleyError volleyError);
    }

    /**
     * result is null on every failure path; the language lookups can report null for all three
     * arguments when no code mapping or URL is available.
     */
    public interface DownloadListener {
        public void dataDownloaded(JSONObject result, String errorMessage, VolleyError volleyError);
    }

    public interface DataLastUpdatedListener {
        public void dataLastUpdated(Date lastUpdated, String errorMessage, VolleyError volleyError);
    }

    private final String mAppKey;
    private final String mAppInstance;
    private final String mAuthUrl;
    private final String mDownloadUrl;
    private final String mLocalisationBaseUrl;
    /**
     * Assigned only by a successful authorize response and read when each request is built, so
     * requests already queued keep the token they were created with.
     */
    private String mAuthToken;
    /**
     * Stays null until loadISOLanguageConversion parses the asset, and is then replaced as a
     * whole.
     */
    private Map<String, String> mLanguageMap;

    private final RequestQueue mRequestQueue;

    public RemoteBundleDownloader(String appInstance, String appKey, String authURL, String downloadUrl, String localisationUrl) {
        mAppInstance = appInstance;
        mAppKey = appKey;
        mAuthUrl = authURL;
        mDownloadUrl = downloadUrl;
        mLocalisationBaseUrl = localisationUrl;

        // NoCache makes every request go to the network. Starting the queue here lets requests
        // added later be dispatched straight away.
        mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
    }

    /**
     * A failure to build the body is reported synchronously, before any request is queued.
     */
    public void authorize(final AuthorizeListener listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("instance", mAppInstance);
            jsonObject.put("key", mAppKey);
        } catch (JSONException e) {
            listener.authorizeCompleted(false, "Could not create JSON request object", null);
            e.printStackTrace();
            return;
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, mAuthUrl, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String token;
                        if (response == null) {
                            listener.authorizeCompleted(false, "No response for auth request", null);
                        } else {
                            try {
                                // Expects a body shaped like {"data":{"token":...}}. A missing or
                                // mistyped key raises JSONException, which reports failure and
                                // leaves the stored token unchanged.
                                JSONObject dataObject = response.getJSONObject("data");
                                token = dataObject.getString("token");
                                mAuthToken = token;
                                listener.authorizeCompleted(true, null, null);
                            } catch (JSONException e) {
                                listener.authorizeCompleted(false, "Unexpected response - could not get token", null);
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.authorizeCompleted(false, volleyErrorToString(error), error);
                    }
                });
        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Sends the current mAuthToken with the request and delivers either the parsed Date or an
     * error message to the listener.
     */
    public void checkForWhenLastUpdated(final String updatedUrl, final DataLastUpdatedListener listener) {
        LastUpdatedVolleyRequest request = new LastUpdatedVolleyRequest(updatedUrl, mAuthToken, null, new Response.Listener<Date>() {
            @Override
            public void onResponse(Date date) {
                listener.dataLastUpdated(date, null, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.dataLastUpdated(null, volleyErrorToString(error), error);
            }
        });

        mRequestQueue.add(request);
    }

    /**
     * Only no-connection and timeout errors get specific wording. Every other VolleyError,
     * including HTTP error statuses, gets the generic server message.
     */
    private String volleyErrorToString(VolleyError volleyError) {
        String message;
        if (volleyError instanceof NoConnectionError) {
            message = "You appear to have no Internet connection. Without a connection you can't download resources for offline or first use. Please connect to mobile data or Wi-Fi and try again.";
        } else if (volleyError instanceof TimeoutError) {
            message = "Your Internet connection appears to be very slow. Please try again when you have a better connection.";
        } else {
            message = "There was a problem communicating with the server.";
        }
        return message;
    }

    public void checkForWhenDataLastUpdated(DataLastUpdatedListener listener) {
        checkForWhenLastUpdated(mDownloadUrl, listener);
    }

    /**
     * The body is {"user": getUserGuid()}. With org.json, putting a null value leaves the key out,
     * so a null id yields an empty object.
     */
    public void download(String downloadUrl, final DownloadListener listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user", getUserGuid());
        } catch (JSONException e) {
            listener.dataDownloaded(null, "Could not construct JSON object", null);
            e.printStackTrace();
            return;
        }


        // Unlike simpleDownload, this request carries the stored auth token and is sent as a POST.
        AuthorizedJsonObjectRequest jsonObjectRequest = new AuthorizedJsonObjectRequest(mAuthToken, Request.Method.POST, downloadUrl, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.dataDownloaded(response, null, null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.dataDownloaded(null, volleyErrorToString(error), error);
                    }
                });
        mRequestQueue.add(jsonObjectRequest);
    }

    private String getUserGuid() {
        return null;
    }

    /**
     * A plain GET with no body and no token, used through simpleDownloadData for the default
     * download URL.
     */
    public void simpleDownload(String downloadUrl, final DownloadListener listener) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, downloadUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.dataDownloaded(response, null, null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.dataDownloaded(null, volleyErrorToString(error), error);
                    }
                });
        mRequestQueue.add(jsonObjectRequest);
    }

    public void downloadData(DownloadListener listener) {
        download(mDownloadUrl, listener);
    }

    public void simpleDownloadData(DownloadListener listener) {
        simpleDownload(mDownloadUrl, listener);
    }

    /**
     * Returns nulls in both cases where no three-letter code is found: when the map was never
     * loaded and when the code is absent from it. Because errorMessage is then null, callers can
     * tell this apart from a network failure.
     */
    public void downloadLanguageWithISO6391Code(String code, DownloadListener listener) {
        if (mLanguageMap == null) {
            listener.dataDownloaded(null, null, null);
            return;
        }
        String iso3Code = mLanguageMap.get(code);
        if (iso3Code == null) {
            listener.dataDownloaded(null, null, null);
        } else {
            downloadLanguageWithISO6392Code(iso3Code, listener);
        }
    }

    public void downloadLanguageWithISO6392Code(String iso3, DownloadListener listener) {
        try {
            // The code is resolved relative to the base URL. A base ending in /strings/ gives
            // /strings/fra, while a base ending in /strings replaces its last segment and gives
            // /fra.
            URL myURL = new URL(new URL(mLocalisationBaseUrl), iso3);
            download(myURL.toString(), listener);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            listener.dataDownloaded(null, null, null);
        }
    }

    /**
     * Each top-level key in languages.json maps to the string stored under it. The map field is
     * assigned only after the whole loop succeeds, so a parse error keeps whatever map was loaded
     * before, or null.
     */
    public void loadISOLanguageConversion(Context context) {
        String languageJson = AssetReader.readFileAsString(context, "languages.json");

        try {
            JSONObject jsonObject = new JSONObject(languageJson);
            Map<String, String> tempMap = new HashMap<String, String>();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.getString(key);
                tempMap.put(key, value);
            }
            mLanguageMap = tempMap;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
