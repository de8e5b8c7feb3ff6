package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Part of the Drive stand-in: the metadata a query or listing answered with. */
public class MetadataBuffer implements Iterable<Metadata> {
    private final List<Metadata> metadata = new ArrayList<>();

    MetadataBuffer(List<? extends DriveResource> resources) {
        for (DriveResource resource : resources) {
            metadata.add(new Metadata(resource));
        }
    }

    @Override
    public Iterator<Metadata> iterator() {
        return metadata.iterator();
    }

    public void release() {
        metadata.clear();
    }
}
