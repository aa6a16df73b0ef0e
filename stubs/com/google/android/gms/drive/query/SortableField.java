/*
 * Stand-in for the Google Drive Android API (not served): the fields a query can sort by.
 */
package com.google.android.gms.drive.query;

public final class SortableField {
    public static final SortableField MODIFIED_DATE = new SortableField();

    private SortableField() {
    }
}
