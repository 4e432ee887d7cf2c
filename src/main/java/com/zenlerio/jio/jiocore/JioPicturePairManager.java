/*
 * Keeps, in one shared instance, the state of a picture-pairing check: the picture index that is
 * expected, the index actually chosen, the target device id and the peer's advertised name.
 * selectionMatches compares the two indices. The static helpers map indices 0 to 2 onto small and
 * large drawable resources.
 */
package com.zenlerio.jio.jiocore;

import com.zenlerio.jio.jioswitch.R;

/**
 * Class to handle the pairing pictures at start of transfers to make sure connect to correct device
 */
public class JioPicturePairManager {
	private static JioPicturePairManager instance = null;

	public static final int NOT_SET = -1;
	public static final int TOTAL_PICTURE_COUNT = 3;

	private int mActualPictureIndex = NOT_SET;
	private int mExpectedPictureIndex = NOT_SET;
	private String mTargetDeviceId;
	private String mPeerAdvertisedName;

	protected JioPicturePairManager() {
	}

	/**
	 * Creates the instance on the first call and returns the same object afterwards, so state set
	 * through any reference is seen by every caller.
	 */
	public static JioPicturePairManager getInstance() {
		if (instance == null) {
			instance = new JioPicturePairManager();
		}
		return instance;
	}

	public boolean selectionMade() {
		// Returns false only when both indices are NOT_SET. For example, expected 2 with actual
		// NOT_SET gives true.
		return !((mActualPictureIndex == NOT_SET) && (mExpectedPictureIndex == NOT_SET));
	}

	/**
	 * Resets only the two indices; the target device id and the peer name are kept.
	 */
	public void clearSelection() {
		mActualPictureIndex = NOT_SET;
		mExpectedPictureIndex = NOT_SET;
	}

	public int getExpectedPictureIndex() {
		return mExpectedPictureIndex;
	}

	public void setExpectedPictureIndex(int expectedPictureIndex) {
		mExpectedPictureIndex = expectedPictureIndex;
	}

	public int getActualPictureIndex() {
		return mActualPictureIndex;
	}

	public void setActualPictureIndex(int actualPictureIndex) {
		mActualPictureIndex = actualPictureIndex;
	}

	public String getTargetDeviceId() {
		return mTargetDeviceId;
	}

	public void setTargetDeviceId(String targetDeviceId ) {
		mTargetDeviceId = targetDeviceId;
	}

	public String getPeerAdvertisedName() {
		return mPeerAdvertisedName;
	}

	public void setPeerAdvertisedName(String peerAdvertisedName) {
		mPeerAdvertisedName = peerAdvertisedName;
	}

	public boolean selectionMatches() {
		// When both indices are NOT_SET they compare equal, so this returns true with nothing
		// selected; selectionMade tells that case apart.
		return mActualPictureIndex == mExpectedPictureIndex;
	}

	/**
	 * Indices 0 to TOTAL_PICTURE_COUNT-1 map to green, white and yellow. Any other index gives 0,
	 * which Android treats as no resource.
	 */
	public static int pictureForIndex(int index) {
		int resource = 0;
		switch (index) {
		case 0:
			resource = R.drawable.picpair_green;
			break;
		case 1:
			resource = R.drawable.picpair_white;
			break;
		case 2:
			resource = R.drawable.picpair_yellow;
			break;
		default:
			resource = 0;
		}
		return resource;
	}

	/**
	 * Uses the same index order as pictureForIndex, so index i shows the same picture at both
	 * sizes.
	 */
	public static int fullPictureForIndex(int index) {
		int resource = 0;
		switch (index) {
		case 0:
			resource = R.drawable.picpair_green_big;
			break;
		case 1:
			resource = R.drawable.picpair_white_big;
			break;
		case 2:
			resource = R.drawable.picpair_yellow_big;
			break;
		default:
			resource = 0;
		}
		return resource;
	}

}
