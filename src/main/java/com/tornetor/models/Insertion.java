/*
 * Describes one column value for an insert: the column name, the SQL placeholder text and the
 * value to bind. The static factories pull a value out of a JSONObject, by default under a key
 * equal to the column name, and convert it into a form the database accepts. Missing keys produce
 * type defaults rather than errors, so one incomplete server blob still yields a full set of
 * insertions.
 */
package com.tornetor.models;

import com.tornetor.util.ISO8601;

import org.json.JSONException;
import org.json.JSONObject;

public class Insertion {

    public String column;
    public String substitution;
    public Object value;

    public Insertion(String column, Object value) {
        this.column = column;
        // Defaults to a plain "?" placeholder, so the value is bound as a parameter.
        this.substitution = "?";
        this.value = value;
    }

    public Insertion(String column, String substitution, Object value) {
        this.column = column;
        this.substitution = substitution;
        this.value = value;
    }

    public static Insertion getInt(String column, JSONObject blob) {
        return Insertion.getInt(column, blob, column);
    }

    public static Insertion getInt(String column, JSONObject blob, String key) {
        // optInt gives 0 when the key is missing or not numeric.
        return new Insertion(column, blob.optInt(key));
    }

    public static Insertion getBoolean(String column, JSONObject blob) {
        return Insertion.getBoolean(column, blob, column);
    }

    public static Insertion getBoolean(String column, JSONObject blob, String key) {
        // Booleans are stored as 1 or 0; a missing key becomes 0.
        return new Insertion(column, blob.optBoolean(key) ? 1 : 0);
    }

    public static Insertion getString(String column, JSONObject blob) {
        return Insertion.getString(column, blob, column);
    }

    public static Insertion getString(String column, JSONObject blob, String key) {
        // A missing key yields an empty string rather than null.
        return new Insertion(column, blob.optString(key));
    }

    public static Insertion getDate(String column, JSONObject blob) {
        return Insertion.getDate(column, blob, column);
    }

    /**
     * The value is null when the key is absent or holds JSON null. Otherwise the string is passed
     * through ISO8601.normalize before it is stored.
     */
    public static Insertion getDate(String column, JSONObject blob, String key) {
        String date = null;
        if (blob.has(key)) {
            if (!blob.isNull(key))
                date = blob.optString(key);
        }

        return new Insertion(column, "?", ISO8601.normalize(date));
    }

    public static Insertion getJSON(String column, JSONObject blob) {
        return Insertion.getJSON(column, blob, column);
    }

    /**
     * Stores the value as JSON text, so a nested object becomes its serialised string. A missing
     * key makes get throw, and the value becomes an empty string.
     */
    public static Insertion getJSON(String column, JSONObject blob, String key) {
        try {
            return new Insertion(column, blob.get(key).toString());
        } catch (JSONException e) {
            return new Insertion(column, "");
        }
    }

}
