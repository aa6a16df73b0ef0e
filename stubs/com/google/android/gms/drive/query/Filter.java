/*
 * Stand-in for the Google Drive Android API (not served): one field = value condition.
 */
package com.google.android.gms.drive.query;

public final class Filter {
    final SearchableField field;
    final Object value;

    Filter(SearchableField field, Object value) {
        this.field = field;
        this.value = value;
    }
}
