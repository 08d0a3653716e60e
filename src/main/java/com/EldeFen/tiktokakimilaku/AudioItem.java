/*
 * Plain mutable record of one track; the cache keys its entries on url, and the list shows title.
 */
package com.EldeFen.tiktokakimilaku;

/**
 * One track of a playlist.
 */
public class AudioItem {

	public String url;
	public String title;
	public String description;
	public String trackType;

	public AudioItem(String url, String title, String description, String trackType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
