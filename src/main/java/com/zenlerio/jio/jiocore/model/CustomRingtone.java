package com.zenlerio.jio.jiocore.model;

import java.io.Serializable;

/**
 * A custom ringtone that a contact uses: the audio file, its media store uri and its size as a
 * decimal string. JioAudioManager collects them; the audio selection screen lists them.
 */
public class CustomRingtone extends TransferItem implements Serializable {
	private String filePath;
	private String uri;
	private String size;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getIconUrl() {
		return getThumbnailPath();
	}
}
