/*
 * Orders files for sorting: the two constructor ints choose whether compare uses last-modified
 * time, length, or File's own pathname ordering, and whether the date or size order is reversed.
 */
package com.zenlerio.jio.otg;

import java.io.File;
import java.util.Comparator;

/**
 * Compares two {@link File} objects.
 *
 */
public class FileComparator implements Comparator<File> {
    // 2 sorts by date, 3 by size, anything else by path
    private int sortBy;
    // 1 is descending by date, 3 is descending by size
    private int sortOrder;

    public FileComparator(int type, int sortOrder) {
        this.sortBy = type;
        this.sortOrder = sortOrder;
    }


    private int compareByDate(File f1, File f2) {
        long d1 = f1.lastModified();
        long d2 = f2.lastModified();
        return sortOrder == 1 ? compareLongs(d2, d1) : compareLongs(d1, d2);
    }

    private int compareBySize(File f1, File f2) {
        long s1 = f1.length();
        long s2 = f2.length();
        return sortOrder == 3 ? compareLongs(s2, s1) : compareLongs(s1, s2);
    }

    @Override
    public int compare(File f1, File f2) {
        switch(sortBy) {
            case 2:
                return compareByDate(f1, f2);
            case 3:
                return compareBySize(f1, f2);
            default:
                // Any sortBy other than 2 or 3 falls back to File.compareTo, which compares
                // abstract pathnames and ignores sortOrder.
                return f1.compareTo(f2);
        }
    }

    private int compareLongs(long l1, long l2) {
        // Collapses the difference to -1, 0 or 1; for example 5 and 9 give -4, so -1.
        long difference = l1 - l2;
        return (difference < 0) ? -1 : ((difference > 0) ? 1 : 0);
    }
}
