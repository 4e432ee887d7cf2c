/*
 * Orders File objects by one of three keys chosen with sortBy: 2 compares last-modified times, 3
 * compares lengths, and any other value falls back to File.compareTo on the paths. sortOrder sets
 * the direction only for the key that checks its own value.
 */
package com.zenlerio.jio.jiocore.support;

import java.io.File;
import java.util.Comparator;

/**
 * Compares two File objects according to the sort order specified.
 */
public class FileComparator implements Comparator<File> {

    private int sortBy;
    private int sortOrder;

    public FileComparator(int sortBy, int sortOrder) {
        this.sortBy = sortBy;
        this.sortOrder = sortOrder;
    }

    private int compareByModified(File f1, File f2) {
        long m1 = f1.lastModified();
        long m2 = f2.lastModified();
        // descending order
        if (sortOrder == 1) {
            // Only sortOrder 1 reverses the time comparison; every other value sorts oldest first.
            return compareLongs(m2, m1);
        } else {
            return compareLongs(m1, m2);
        }
    }

    private int compareBySize(File f1, File f2) {
        long c1 = f1.length();
        long c2 = f2.length();
        // descending order
        if (sortOrder == 3) {
            // Only sortOrder 3 reverses the size comparison, so no single sortOrder value makes
            // both time and size descend.
            return compareLongs(c2, c1);
        } else {
            return compareLongs(c1, c2);
        }
    }

    @Override
    public int compare(File f1, File f2) {
        int value = 0;
        switch (sortBy) {
            case 2: // by last modified
                value = compareByModified(f1, f2);
                break;
            case 3: // by size
                value = compareBySize(f1, f2);
                break;
            default: // by name
                value = f1.compareTo(f2);
                break;
        }
        return value;
    }

    /**
     * Collapses the difference to -1, 0 or 1; for example, 500 and 200 give 1 and 200 and 500 give
     * -1.
     */
    private int compareLongs(long l1, long l2) {
        long comp = l1 - l2;
        if (comp < 0) {
            return -1;
        } else if (comp > 0) {
            return 1;
        }
        return 0;
    }
}
