package com.fenlefen.archive.manifest;

import com.fenlefen.archive.fed.Archive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Orders archive property names: Manifest-Version, the default properties, the read-only ones,
 * each in list order, then the others alphabetically.
 */
public class ManifestEntryComparator implements Comparator<String> {
    private final List<String> order = new ArrayList<String>();

    public ManifestEntryComparator() {
        order.add("Manifest-Version");
        order.addAll(Archive.getEmptyDefaultProperties().keySet());
        order.addAll(Archive.getReadOnlyProperties());
    }

    public int compare(String a, String b) {
        int ia = order.indexOf(a);
        int ib = order.indexOf(b);
        if (ia >= 0 || ib >= 0) {
            return ia < 0 ? 1 : ib < 0 ? -1 : Integer.compare(ia, ib);
        }
        return a.compareTo(b);
    }
}
