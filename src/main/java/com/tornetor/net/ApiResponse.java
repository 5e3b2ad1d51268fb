/*
 * Turns one server outcome into a status code, a JSON body, a reason string, an optional
 * user-facing message and a map of cookies. The input can be a Retrofit error, a Retrofit response
 * with its body text, an Apache HttpResponse (with or without a parsed body) or a bare exception.
 * Each constructor reads the status first, since the status class (2xx, 4xx, other) decides where
 * the reason comes from. Unreadable or non-JSON bodies become an empty JSONObject, so getJson
 * never returns null. Only the Retrofit error constructor fills the user message.
 */
package com.tornetor.net;

import com.tornetor.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ApiResponse {
    public static final String TAG = "ApiResponse";

    private int mCode;
    private JSONObject mJson;
    private String mReason;
    /**
     * Set only by the RetrofitError constructor; every other constructor leaves it null.
     */
    private String mUserMessage;
    /**
     * Cookie name to value; null when built from an exception or from a RetrofitError that carries
     * no response.
     */
    private HashMap<String, String> mCookies;

    /**
     * Fills code, JSON, reason, cookies and user message from a failed Retrofit call, which may or
     * may not carry an HTTP response.
     */
    public ApiResponse(RetrofitError error) {
        Response r = error.getResponse();

        // Starts empty so a missing or unreadable body ends up as an empty JSON object after the
        // parse below.
        String json = "";
        try {
            json = error.getBody().toString();

        } catch (RuntimeException ex) {
            //no content
        }

        try {
            // With no response there is no status; 400 is used so the 4xx branch below chooses the
            // reason.
            mCode = r.getStatus();

        } catch (NullPointerException e) {
            //unknown response code
            mCode = 400; //bad request
        }

        try {
            mJson = new JSONObject(json);

        } catch (JSONException e) {
            Logger.getInstance().handleException(TAG, e);
            mJson = new JSONObject();
        }

        // Integer division groups status classes, e.g. 204 / 100 is 2. This branch calls r only
        // when a status was actually read, so r is non-null here.
        if (mCode / 100 == 2) {
            mReason = r.getReason();

        } else if (mCode / 100 == 4) {
            // 4xx reason precedence: a non-empty "error", then "message" even if empty, then the
            // RetrofitError message. For example, {"error":"","message":"Bad PIN"} gives "Bad
            // PIN".
            if (mJson.has("error") && !mJson.optString("error").isEmpty()) {
                mReason = mJson.optString("error");
            } else {
                if (mJson.has("message")) {
                    mReason = mJson.optString("message");
                } else {
                    mReason = error.getMessage();
                }
            }

        } else {
            // Other codes take "message" (empty if absent) as the reason; the warning shows
            // devMessage, or the numeric code when devMessage is missing.
            mReason = mJson.optString("message");
            Logger.getInstance().logW(TAG, "API Error: " + mJson.optString("devMessage", String.valueOf(mCode)));
        }

        // Cookies are left null when the error has no response.
        if (r != null) {
            mCookies = extractCookies(r.getHeaders());
        }

        // The user message comes only from a non-empty "message"; otherwise the fixed fallback
        // below is used.
        if (mJson.has("message") && !mJson.optString("message").isEmpty()) {
            mUserMessage = mJson.optString("message");
        }

        if (mUserMessage == null) {
            mUserMessage = "Unknown Error";
        }
    }

    /**
     * Takes a body that was already read as text; the response is required here, so status, reason
     * and cookies always come from it. No user message is set.
     */
    public ApiResponse(Response response, String json) {
        mCode = response.getStatus();

        try {
            mJson = new JSONObject(json);

        } catch (JSONException e) {
            Logger.getInstance().handleException(TAG, e);
            mJson = new JSONObject();
        }

        if (mCode / 100 == 2) {
            mReason = response.getReason();

        } else {
            mReason = mJson.optString("message");
            Logger.getInstance().logW(TAG, "API Error: " + mJson.optString("devMessage", String.valueOf(mCode)));
        }

        mCookies = extractCookies(response.getHeaders());
    }

    /**
     * Reads the body itself (unzipping it when gzip-encoded), so the entity stream is consumed by
     * this constructor.
     */
    public ApiResponse(HttpResponse response) {
        mCode = response.getStatusLine().getStatusCode();
        mJson = getJsonFromResponse(response);
        if (mCode / 100 == 2) {
            mReason = response.getStatusLine().getReasonPhrase();
        } else {
            mReason = mJson.optString("message");
            Logger.getInstance().logW(TAG, mJson.optString("devMessage", "API Error: " + mCode));
        }
        mCookies = extractCookies(response);
    }

    /**
     * Used when the caller has already parsed the body; json is kept as given and the entity is
     * not read.
     */
    public ApiResponse(HttpResponse response, JSONObject json) {
        mCode = response.getStatusLine().getStatusCode();
        mJson = json;
        if (mCode / 100 == 2) {
            mReason = response.getStatusLine().getReasonPhrase();
        } else {
            mReason = mJson.optString("message");
            Logger.getInstance().logW(TAG, mJson.optString("devMessage", "API Error: " + mCode));
        }
        mCookies = extractCookies(response);
    }

    /**
     * Used when there is no reply at all: fixed code 400, the exception message as reason, an
     * empty JSON object and no cookies.
     */
    public ApiResponse(final Exception e) {
        mCode = 400; //bad request
        mReason = e.getMessage();
        mJson = new JSONObject();
    }

    /**
     * Copies the stream in 1 KB chunks until read returns -1 and closes it even when reading
     * fails. The bytes are decoded with the platform default charset.
     */
    private static String streamToString(InputStream is) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            for (int n; (n = is.read(buffer)) != -1; ) {
                os.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return new String(os.toByteArray());
    }

    /**
     * Unzips when Content-Encoding is gzip, in any letter case. Any read or parse failure yields
     * an empty object instead of an exception.
     */
    private static JSONObject getJsonFromResponse(HttpResponse response) {
        String streamContent;
        Header contentEncoding = response.getFirstHeader("Content-Encoding");
        try {
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                streamContent = streamToString(new GZIPInputStream(response.getEntity().getContent()));
            } else {
                streamContent = streamToString(response.getEntity().getContent());
            }
            return new JSONObject(streamContent);

        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Each Set-Cookie header is split on ';' and every segment that splits on '=' into exactly two
     * parts is stored, attributes included. Later duplicates overwrite earlier ones. Example:
     * "sid=abc; Path=/" gives sid→abc and " Path"→"/", while "a=b=c" is dropped.
     */
    private HashMap<String, String> extractCookies(final HttpResponse response) {
        HashMap<String, String> cookies = new HashMap<>();

        Header[] headers = response.getHeaders("Set-Cookie");

        for (Header header : headers) {
            final String value = header.getValue();
            for (String v : value.split(";")) {
                String[] kv = v.split("=");
                if (kv.length == 2) {
                    cookies.put(kv[0], kv[1]);
                }
            }
        }

        return cookies;
    }

    /**
     * Header names match only in these two exact spellings. When several headers set the same
     * cookie name, the last one wins.
     */
    private HashMap<String, String> extractCookies(final List<retrofit.client.Header> headers) {
        HashMap<String, String> cookies = new HashMap<>();

        List<retrofit.client.Header> set_cookies = new ArrayList<>();
        for (retrofit.client.Header header : headers) {
            if (header.getName().equals("Set-Cookie") || header.getName().equals("set-cookie")) {
                set_cookies.add(header);
            }
        }
        for (retrofit.client.Header header : set_cookies) {
            final String value = header.getValue();
            // only the first name=value pair of each cookie header is used
            String[] kv = value.split(";")[0].split("=");
            if (kv.length == 2) {
                cookies.put(kv[0], kv[1]);
            }
        }

        return cookies;
    }

    public int getCode() {
        return mCode;
    }

    public String getReason() {
        return mReason;
    }

    public String getUserMessage() {
        return mUserMessage;
    }

    public JSONObject getJson() {
        return mJson;
    }

    public HashMap<String, String> getCookies() {
        return mCookies;
    }
}
