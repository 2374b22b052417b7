package com.elvovex.dj_feeling_good_remix_offline;

/**
 * One track of a playlist; file is its URL.
 */
public class AudioItem {
	/**
	 * All fields are final, so an item never changes after construction.
	 */
	public final String file;
	public final String title;
	public final String description;
	public final String trackType;

	public AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
