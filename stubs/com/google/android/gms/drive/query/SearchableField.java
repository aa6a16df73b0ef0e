/*
 * Stand-in for the Google Drive Android API (not served): the fields a query can test.
 */
package com.google.android.gms.drive.query;

public final class SearchableField {
    public static final SearchableField TITLE = new SearchableField();

    private SearchableField() {
    }
}
