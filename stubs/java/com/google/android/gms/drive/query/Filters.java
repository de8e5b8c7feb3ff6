package com.google.android.gms.drive.query;

import com.google.android.gms.drive.DriveId;

/** Part of the Drive stand-in: the query conditions the code uses. */
public class Filters {
    /** A title that contains the text. */
    public static Filter contains(SearchableField field, final String text) {
        return metadata -> metadata.getTitle().contains(text);
    }

    /** A title equal to the text. */
    public static Filter eq(SearchableField field, final String text) {
        return metadata -> metadata.getTitle().equals(text);
    }

    /** A resource whose parent is that folder. */
    public static Filter in(SearchableField field, final DriveId folderId) {
        return metadata -> metadata.hasParent(folderId);
    }
}
