package com.google.android.gms.drive.query;

/** Part of the Drive stand-in: newest first by creation date, the one order the code asks for. */
public class SortOrder {
    private SortOrder() {
    }

    public static class Builder {
        public Builder addSortDescending(SortableField field) {
            return this;
        }

        public SortOrder build() {
            return new SortOrder();
        }
    }
}
