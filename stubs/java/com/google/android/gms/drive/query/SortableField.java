package com.google.android.gms.drive.query;

/** Part of the Drive stand-in: the fields a query sorts on. */
public final class SortableField {
    public static final SortableField CREATED_DATE = new SortableField();

    private SortableField() {
    }
}
