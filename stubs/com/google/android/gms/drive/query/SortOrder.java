/*
 * Stand-in for the Google Drive Android API (not served): ascending order on one field.
 */
package com.google.android.gms.drive.query;

public final class SortOrder {
    final SortableField field;

    private SortOrder(SortableField field) {
        this.field = field;
    }

    public static final class Builder {
        private SortableField field;

        public Builder addSortAscending(SortableField field) {
            // Replaces any earlier field; the Drive API keeps each.
            this.field = field;
            return this;
        }

        public SortOrder build() {
            return new SortOrder(field);
        }
    }
}
