package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

/** Part of the Drive stand-in: filters that all must match, and an optional sort order. */
public class Query {
    private final List<Filter> filters;
    private final SortOrder sortOrder;

    private Query(Builder builder) {
        filters = new ArrayList<>(builder.filters);
        sortOrder = builder.sortOrder;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<>();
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
            return new Query(this);
        }
    }
}
