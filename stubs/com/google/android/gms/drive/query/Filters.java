/*
 * Stand-in for the Google Drive Android API (not served): builds query filters.
 */
package com.google.android.gms.drive.query;

public final class Filters {
    private Filters() {
    }

    public static Filter eq(SearchableField field, Object value) {
        return new Filter(field, value);
    }
}
