/*
 * Static client for the Kazoo HTTP API. init stores the context and builds a shared two-entry
 * header array (token, content type). get, put, post and delete resolve relative paths against
 * Settings.KAZOO_HOST and go through execute, which checks the stored connectivity flag, sends
 * with a new client, and on a 401 or 403 reauthenticates once and resends. auth, synchronized on
 * the class, exchanges saved credentials for a token at v1/user_auth and rewrites the shared
 * headers; the authentication state lets execute and Response.getResult tell the login request
 * apart from others. Response wraps the reply or an exception and parses the body into JSON once.
 */
package com.tornetor.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.Settings;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.telephony.TelephonyUtils;
import com.tornetor.util.AndroidUtils;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;

/*
Description:
    KazooApi provides a wrapper for communicating with Kazoo Api.
Notes:
    static context is set by init()
*/
public class KazooApi {

    private static final String TAG = "KazooApi";
    /**
     * Shared by every request. Index 0 must be the X-Auth-Token header, because execute reads the
     * sent token from the first header of a failing request; index 1 is the JSON content type.
     * Created by init and overwritten in place by auth.
     */
    private static Header[] mHeaders;
    private static String mOSVersion = Build.VERSION.RELEASE;
    private static String mDeviceName = Build.MODEL;
    private static String mAppVersion = "";
    private static String mUserAgent = "";
    /**
     * Application context stored by init; execute, auth and Response.getResult all read it, so
     * init has to run first.
     */
    private static Context mContext;

    // AUTHENTICATED HEADER DATA
    private static final String KAZOO_CREDENTIALS = "KazooApi.kazooCredentials";
    private static final int AUTHENTICATING = 1;
    private static final int AUTHENTICATED = 2;
    private static final int UNAUTHENTICATED = 0;
    /**
     * Set to AUTHENTICATING when auth starts, then to AUTHENTICATED on a successful reply or back
     * to UNAUTHENTICATED otherwise. execute and getResult check it so the login request itself
     * does not start another login.
     */
    private static int mAuthenticationState = UNAUTHENTICATED;
    /**
     * Token last issued by v1/user_auth, empty until the first successful auth. auth compares a
     * failing request's token against it to see whether another thread has already refreshed it.
     */
    private volatile static String AUTH_TOKEN = "";
    public volatile static String mKazooCredentials = "";

    /**
     * Passing a null token makes the synchronized overload always log in again, skipping the
     * newer-token check.
     */
    public static void auth(final String accountId, final TorneTorApiService apiService) {
        auth(null, accountId, apiService); // get auth_token from server
    }

    /**
     * Runs one login. It reads the saved credentials, sends them with accountId as realm in a PUT
     * to v1/user_auth (through put and execute, so with the current headers), and on a reply whose
     * status is "success" stores auth_token and rebuilds both headers. Any other reply, including
     * an error object made from a network failure, leaves the state UNAUTHENTICATED. Holding the
     * class lock serialises concurrent refreshes.
     */
    public static synchronized void auth(final String authToken, final String accountId, final TorneTorApiService apiService) {
        // skip if the token has already been replaced since the failing request
        if (authToken != null && !authToken.equals(AUTH_TOKEN)) {
            return;
        }
        mAuthenticationState = AUTHENTICATING;

        JSONObject request = new JSONObject();
        // fetch kazooCredentials from preferences, get from server if empty
        mKazooCredentials = AndroidUtils.getFromUserPrefs(mContext, TAG, KAZOO_CREDENTIALS);
        if (mKazooCredentials.equals("")) {
            TelephonyUtils.fetchPassword(mContext, new Callback<JsonObject>() {
                @Override
                public void failure(RetrofitError error) {
                }

                @Override
                public void success(JsonObject password, retrofit.client.Response response) {
                }
            }, apiService);
        }

        // The body sent is {"data":{"credentials":…,"realm":accountId},"verb":"PUT"}.
        JSONObject data = new JSONObject();
        try {
            data.put("credentials", mKazooCredentials);
            data.put("realm", accountId);
            request.put("data", data);
            request.put("verb", "PUT");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response response = put("v1/user_auth", request);
        // For a 2xx reply getResult returns the server's JSON, so status and auth_token are read
        // from its top level.
        JSONObject result = response.getResult();
        if (result.optString("status").equals("success")) {
            AUTH_TOKEN = result.optString("auth_token");
            // The shared array is changed in place; the retry in execute calls
            // request.setHeaders(mHeaders) again to pick up the new token.
            mHeaders[0] = new BasicHeader("X-Auth-Token", AUTH_TOKEN);
            mHeaders[1] = new BasicHeader("Content-Type", "application/json");
            mAuthenticationState = AUTHENTICATED;
        } else {
            mAuthenticationState = UNAUTHENTICATED;
        }
    }

    /**
     * A reply as it may be logged: one that carries the session token gives only its status and
     * data.
     */
    public static String loggable(JSONObject reply) {
        // Example: {"status":"success","auth_token":…,"data":{…}} is logged as "success {…}",
        // without the token. A reply without auth_token is logged whole.
        return reply.has("auth_token") ? reply.optString("status") + " " + reply.opt("data") : reply.toString();
    }

    /**
     * Updates the in-memory value and persists it in user prefs under this class's tag, where the
     * next auth reads it. execute passes "" here so the next login has to obtain new credentials.
     */
    public static void setKazooCredentials(String kazooCredentials) {
        KazooApi.mKazooCredentials = kazooCredentials;
        AndroidUtils.saveToUserPrefs(Application.getContext(), TAG, KAZOO_CREDENTIALS, KazooApi.mKazooCredentials);
    }

    /**
     * Must run before any request. It builds the user agent used by getNewHttpClient, keeps the
     * context, and creates the header array with whatever token is current (empty at first).
     */
    public static void init(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mAppVersion = info.versionName + "(" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Logger.getInstance().logI(TAG, e.toString());
        }
        mUserAgent = "Mozilla/5.0 (Linux; U; Android " + mOSVersion + "; en-us; " + mDeviceName + ") AppleWebKit/534";

        mContext = context;

        mHeaders = new Header[]{new BasicHeader("X-Auth-Token", AUTH_TOKEN),
                new BasicHeader("Content-Type", "application/json")};
    }

    /**
     * Relative paths get the Kazoo host prepended with exactly one slash: "v1/user_auth" and
     * "/v1/user_auth" both become KAZOO_HOST + "/v1/user_auth". Full http or https URLs pass
     * through unchanged.
     */
    public static String getUrl(String url) {
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            return Settings.KAZOO_HOST + ((url.startsWith("/")) ? url : "/" + url);
        }
        return url;
    }

    /**
     * Wraps the object's toString() as a UTF-8 body, so a JSONObject is sent as its JSON text.
     * Returns null only if the encoding is rejected.
     */
    public static HttpEntity getEntity(Object object) {
        StringEntity entity = null;
        try {
            entity = new StringEntity(object.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.getInstance().logE(TAG, e.toString());
        }
        return entity;
    }

    /**
     * Creates a new client on every call, and execute releases it when done. Debug builds assemble
     * a DefaultHttpClient with a thread-safe connection manager, the app user agent, HTTP/1.1,
     * UTF-8 and schemes on ports 80 and 443, falling back to a default client if that setup
     * throws. Other builds use AndroidHttpClient with the same user agent.
     */
    private static HttpClient getNewHttpClient() {
        HttpClient httpClient = null;
        if (Settings.DEBUG) {
            try {
                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

                BasicHttpParams params = new BasicHttpParams();

                HttpProtocolParams.setUserAgent(params, mUserAgent);
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, "UTF-8");

                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sf, 443));

                ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
                httpClient = new DefaultHttpClient(ccm, params);
            } catch (Exception e) {
                httpClient = new DefaultHttpClient();
            }
        } else {
            httpClient = AndroidHttpClient.newInstance(mUserAgent);
        }
        return httpClient;
    }

    /**
     * Sends one request and returns a Response rather than throwing. When offline, and on any
     * failure while sending, the Response holds the exception instead of a reply. A 401 or 403
     * leads to at most one reauthentication and one resend. The elapsed milliseconds and the
     * loggable reply are logged before the client is released.
     */
    public static Response execute(final HttpRequestBase request) {
        // Uses the flag NetworkChangeReceiver stored, which counts as connected until a change
        // broadcast has been saved.
        if (!NetworkChangeReceiver.isConnected(mContext)) {
            return new Response(new Exception("An internet connection is required"));
        }
        Long t1 = System.nanoTime();
        HttpClient httpClient = getNewHttpClient();
        BasicHttpContext localContext = new BasicHttpContext();

        Response response;
        try {
            // Set right before sending so the request carries the latest shared token.
            request.setHeaders(mHeaders);

            response = new Response(httpClient.execute(request, localContext));

            // 401 indicates bad auth_token
            // 403 indicates incorrect credentials/forbidden user
            if (response.getCode() == 401 || response.getCode() == 403) {
                // A 401/403 to auth's own user_auth request (this thread holds the class lock)
                // means the stored credentials failed; clearing them makes the next auth fetch new ones.
                if (mAuthenticationState == AUTHENTICATING && Thread.holdsLock(KazooApi.class)) {
                    setKazooCredentials("");
                } else {
                    // The token this request sent (header 0) lets auth return early if another
                    // thread already refreshed it. The realm is the domain from the session's user
                    // settings.
                    auth(request.getAllHeaders()[0].getValue(),
                            ((Application) mContext.getApplicationContext()).getSession().getUserComponent().userSettings().getDomain(),
                            ((Application) mContext.getApplicationContext()).getComponent().torneTorApiService());
                    request.setHeaders(mHeaders);
                    // Only one resend: its reply is returned as it is, even if it is again a 401
                    // or 403.
                    response = new KazooApi.Response(httpClient.execute(request, localContext));
                }
            }
        } catch (Exception e) {
            response = new Response(e);
            Logger.getInstance().logE(TAG, e.toString());
        }
        Long t2 = System.nanoTime();
        // Calling getResult here reads and caches the body, so callers later get the parsed JSON
        // without reading the stream again.
        Logger.getInstance().logI(TAG, "--> " + ((t2 - t1) / 1000000) + "ms, " + loggable(response.getResult()));
        // AndroidHttpClient is closed here; other clients have their connection manager shut down.
        if (httpClient instanceof AndroidHttpClient) {
            ((AndroidHttpClient) httpClient).close();
        } else {
            httpClient.getConnectionManager().shutdown();
        }
        return response;
    }

    public static Response get(String url) {
        url = getUrl(url);
        Logger.getInstance().logI(TAG, "GET " + url);
        return execute(new HttpGet(url));
    }

    public static Response put(String url, Object object) {
        url = getUrl(url);
        // the body is not logged since it may carry credentials
        Logger.getInstance().logI(TAG, "PUT " + url);
        final HttpPut put = new HttpPut(url);
        put.setEntity(getEntity(object));
        return execute(put);
    }

    public static Response post(String url, Object object) {
        url = getUrl(url);
        // Unlike put, post logs the body text along with the URL.
        Logger.getInstance().logI(TAG, "POST " + url + " " + object);
        final HttpPost post = new HttpPost(url);
        post.setEntity(getEntity(object));
        return execute(post);
    }

    public static Response delete(String url) {
        url = getUrl(url);
        Logger.getInstance().logI(TAG, "DELETE " + url);
        return execute(new HttpDelete(url));
    }

    public static Response fetchCallFlow(final String accountId, final String callFlowId) {
        return get("v1/accounts/" + accountId + "/callflows/" + callFlowId + "/");
    }

    public static Response setCallFlow(final JSONObject data, final String accountId, final String callFlowId) {
        return post("v1/accounts/" + accountId + "/callflows/" + callFlowId + "/", data);
    }

    public static Response fetchForwardingNumbers(final String accountId, final String ownerId) {
        // Asks only for devices of type cellphone owned by ownerId.
        return get("v1/accounts/" + accountId + "/devices" + "?filter_owner_id=" + ownerId + "&filter_device_type=cellphone");
    }

    public static Response fetchDeviceByName(final String accountId, final String ownerId, final String deviceName) {
        return get("v1/accounts/" + accountId + "/devices?filter_owner_id=" + ownerId + "&filter_name=" + deviceName);
    }

    public static Response getDevice(final String accountId, final String deviceId) {
        return get("v1/accounts/" + accountId + "/devices/" + deviceId);
    }

    public static Response setDevice(final String accountId, final String deviceId, final JSONObject data) {
        return post("v1/accounts/" + accountId + "/devices/" + deviceId, data);
    }

    /**
     * Holds either the HTTP reply or the exception that took its place. getCode and getHeaders
     * need the HTTP form, while getResult handles both and caches its JSON in mResult.
     */
    public static class Response {
        private HttpResponse mResponse;
        private JSONObject mResult;
        private Exception mException;

        public Response(HttpResponse response) {
            mResponse = response;
        }

        public Response(Exception exception) {
            mException = exception;
        }

        public int getCode() {
            return mResponse.getStatusLine().getStatusCode();
        }

        public Header[] getHeaders() {
            return mResponse.getAllHeaders();
        }

        /**
         * Copies the stream in 1 KB chunks, closes it even when reading fails, and decodes the
         * bytes with the platform default charset.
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
         * Builds the JSON once and returns the same object on later calls, because the first call
         * consumes the body stream.
         */
        public JSONObject getResult() {
            if (mResult != null) {
                return mResult;
            }
            if (mResponse != null) {
                int code = mResponse.getStatusLine().getStatusCode();
                Header contentEncoding = mResponse.getFirstHeader("Content-Encoding");
                String streamContent = "";
                // A body that cannot be read leaves streamContent empty instead of failing the
                // call.
                try {
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        streamContent = streamToString(new GZIPInputStream(mResponse.getEntity().getContent()));
                    } else {
                        streamContent = streamToString(mResponse.getEntity().getContent());
                    }
                } catch (Exception e) {
                }

                // 2xx and 3xx bodies are parsed as JSON, and non-JSON text is wrapped: a 200 with
                // body OK yields {"success":"OK"}. Every other code falls through to the error
                // handling below.
                switch (code / 100) {
                    case 2:
                    case 3:
                        // 2xx and 3xx indicate a valid response
                        try {
                            mResult = new JSONObject(streamContent);
                            return mResult;
                        } catch (JSONException e) {
                            mResult = new JSONObject();
                            try {
                                mResult.put("success", streamContent);
                            } catch (JSONException ex) {
                            }
                            return mResult;
                        }
                }

                // 401 indicates bad auth_token, request new auth_token
                // 403 indicates incorrect credentials/forbidden user, request new auth_token
                // invoke handler if not trying to authenticate
                if ((code == 401 || code == 403) && mAuthenticationState != AUTHENTICATING
                        && ((Application) mContext.getApplicationContext()).getSession().getState() != UserSession.State.LOGGED_OUT) {
                    // This overload passes a null token, so auth logs in unconditionally. Nothing
                    // happens while the session is logged out.
                    auth(((Application) mContext.getApplicationContext()).getSession().getUserComponent().userSettings().getDomain(),
                            ((Application) mContext.getApplicationContext()).getComponent().torneTorApiService());
                }

                // Error shape is {"code":…, "error":…}. error starts as the reason phrase and is
                // replaced by the parsed body when the content type mentions JSON, or by the raw
                // text otherwise. Example: a 404 with a text/plain body "gone" gives
                // {"code":404,"error":"gone"}, while a JSON body that fails to parse leaves the
                // reason phrase.
                mResult = new JSONObject();
                try {
                    mResult.put("code", code);
                    mResult.put("error", mResponse.getStatusLine().getReasonPhrase());
                    if (mResponse.getEntity().getContentType().getValue().contains("application/json")) {
                        try {
                            mResult.put("error", new JSONObject(streamContent));
                        } catch (JSONException e) {
                        }
                    } else {
                        mResult.put("error", streamContent);
                    }
                } catch (Exception e) {
                }
                // A missing entity or Content-Type stops the filling early, keeping whatever was
                // already put.
                return mResult;

            } else if (mException != null) {

                // An exception-backed response becomes {"error": message}, which has no "status",
                // so auth treats it as a failed login.
                mResult = new JSONObject();
                try {
                    mResult.put("error", mException.getMessage());
                } catch (JSONException e) {
                    Logger.getInstance().logE(TAG, e.toString());
                }
                return mResult;
            }
            // Reached only when neither field is set; this object is not cached.
            return new JSONObject();
        }
    }
}
