package com.zenlerio.jio.wifi;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, date or size; the direction only matters for date and size.
 */
public class FileOrderComparator implements Comparator<File> {
	// sort mode: 2 sorts by date, 3 by size, anything else by name
	private int mSortMode;

	// sort direction: 1 puts the most recent first when sorting by date, 3 the largest first when sorting by size
	private int mDirection;

	// constructor saves the sort mode and direction
	public FileOrderComparator(int mode, int direction) {
		mSortMode = mode;
		mDirection = direction;
	}

	// this method is called for each pair of files
	@Override
	public int compare(File first, File second) {
		switch (mSortMode) {
		case 2:
			return byTime(first, second);

		case 3:
			return bySize(first, second);

		default:
			// Any mode other than 2 or 3 uses the path order of File.compareTo and ignores the
			// direction.
			return first.compareTo(second);
		}
	}

	// get time from files
	private int byTime(File first, File second) {
		final long firstDate = first.lastModified();
		final long secondDate = second.lastModified();

		// Any direction other than 1 sorts oldest first.
		if (mDirection == 1) {
			// most recent first
			return compareLongs(secondDate, firstDate);
		} else {
			// least recent first
			return compareLongs(firstDate, secondDate);
		}
	}

	// compare file sizes
	private int bySize(File first, File second) {
		final long firstSize = first.length();
		final long secondSize = second.length();

		// Any direction other than 3 sorts smallest first.
		if (mDirection == 3) {
			// largest first
			return compareLongs(secondSize, firstSize);
		} else {
			// smallest first
			return compareLongs(firstSize, secondSize);
		}
	}

	// helper to compare two long values
	private int compareLongs(long first, long second) {
		// Only the sign of the difference is returned, e.g. sizes 10 and 4 give 6, so 1.
		final long difference = first - second;
		if (difference < 0)
			return -1;
		if (difference > 0)
			return 1;

		return 0;
	}
}
