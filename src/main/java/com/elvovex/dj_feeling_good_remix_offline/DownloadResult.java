package com.elvovex.dj_feeling_good_remix_offline;

/**
 * How a download ended: the track's URL, and the downloaded file's path, null when it failed.
 */
public class DownloadResult {
	public final String url;
	/**
	 * Null only when the download failed, which is what handleDownloadResult checks.
	 */
	public final String path;

	public DownloadResult(String url, String path) {
		this.url = url;
		this.path = path;
	}
}
