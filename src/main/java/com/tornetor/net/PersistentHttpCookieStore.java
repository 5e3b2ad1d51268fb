/*
 * A cookie store that persists its cookies. Lookups go to an in-memory platform store; each added
 * or removed cookie is also written to or deleted from one SharedPreferences file, keyed by host
 * and cookie name. At construction every saved entry is read back into memory, and entries that
 * fail to parse are deleted. Every public method is synchronized on the instance, so writes to
 * memory and to disk for one cookie happen together.
 */
package com.tornetor.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cookie store that keeps its cookies in SharedPreferences, so they last across restarts. Matching
 * is left to the platform's in-memory store, which this one fills at start and mirrors on disk.
 */
public class PersistentHttpCookieStore implements CookieStore {
    private static final String PREFS = "PersistentHttpCookieStore";

    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;

    public PersistentHttpCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Each saved value is a JSON string written by add(); a value of another type fails the
        // cast below and is deleted like unparsable JSON.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject((String) entry.getValue());
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                cookie.setSecure(json.optBoolean("secure"));
                // A missing maxAge becomes -1, which HttpCookie treats as a cookie with no set
                // lifetime rather than one that has already expired.
                cookie.setMaxAge(json.optLong("maxAge", -1));
                store.add(new URI(json.getString("uri")), cookie);
            } catch (Exception e) {
                // An entry that no longer reads is dropped.
                prefs.edit().remove(entry.getKey()).apply();
            }
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        // The disk key is host plus name, so a cookie named sessionid from host h is stored under
        // "h|sessionid"; an expired cookie deletes that key instead of writing it.
        String key = uri.getHost() + "|" + cookie.getName();
        if (cookie.hasExpired()) {
            prefs.edit().remove(key).apply();
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("uri", new URI(uri.getScheme(), uri.getAuthority(), null, null, null).toString());
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("secure", cookie.getSecure());
            json.put("maxAge", cookie.getMaxAge());
            // apply() writes in the background, so the in-memory store is already updated when
            // this returns.
            prefs.edit().putString(key, json.toString()).apply();
        } catch (JSONException | java.net.URISyntaxException e) {
            // Kept in memory only.
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return store.getURIs();
    }

    /**
     * The saved entry is deleted under the same host-and-name key that add() used, whether or not
     * the in-memory store held the cookie.
     */
    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        prefs.edit().remove(uri.getHost() + "|" + cookie.getName()).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public synchronized boolean removeAll() {
        // Clears the whole preferences file, including any entries that were never loaded into
        // memory.
        prefs.edit().clear().apply();
        return store.removeAll();
    }
}
