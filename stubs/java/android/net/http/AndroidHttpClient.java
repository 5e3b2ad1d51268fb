// Stand-in for android.net.http.AndroidHttpClient (the platform Robolectric runs lacks it): an
// Apache DefaultHttpClient with the given user agent, so requests do real HTTP. Close it after
// use.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient() {
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }

    /**
     * Releases the connections.
     */
    public void close() {
        getConnectionManager().shutdown();
    }
}
