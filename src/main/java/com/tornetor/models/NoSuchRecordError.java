/*
 * Checked exception naming the record type and id that were not found.
 */
package com.tornetor.models;

public class NoSuchRecordError extends Exception {
    public NoSuchRecordError(String idType, String id) {
        super("No such record for type=" + idType + " with id=" + id);
    }
}
