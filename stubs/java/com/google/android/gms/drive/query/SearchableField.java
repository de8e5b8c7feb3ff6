package com.google.android.gms.drive.query;

/** Part of the Drive stand-in: the fields a query filters on. */
public final class SearchableField {
    public static final SearchableField TITLE = new SearchableField();
    public static final SearchableField PARENTS = new SearchableField();

    private SearchableField() {
    }
}
