package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/** Part of the Drive stand-in: a query condition on a resource's metadata. */
public interface Filter {
    boolean matches(Metadata metadata);
}
