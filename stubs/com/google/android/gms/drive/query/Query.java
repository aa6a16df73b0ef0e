/*
 * Stand-in for the Google Drive Android API (not served): a title filter and an optional sort by
 * modified date, which is all the app asks of a query.
 */
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public final class Query {
    private final List<Filter> filters;
    private final SortOrder sortOrder;

    private Query(List<Filter> filters, SortOrder sortOrder) {
        this.filters = filters;
        this.sortOrder = sortOrder;
    }

    public boolean matches(String title) {
        // Only TITLE filters are tested, by exact equality; the Drive API applies filters on any
        // field.
        for (Filter f : filters)
            if (f.field == SearchableField.TITLE && !f.value.equals(title))
                return false;
        return true;
    }

    public boolean isSortedByModifiedDate() {
        return sortOrder != null && sortOrder.field == SortableField.MODIFIED_DATE;
    }

    public static final class Builder {
        private final List<Filter> filters = new ArrayList<Filter>();
        private SortOrder sortOrder;

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Query build() {
            return new Query(filters, sortOrder);
        }
    }
}
