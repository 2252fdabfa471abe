package com.app.melnyks;

// One entry of the lesson feed: an item's title and enclosure url, or the channel's title and description
public class Model {

	/**
	 * Fields are package-private and set directly by EpisodeHandler; the getters are the public
	 * access.
	 */
	String itemtitle, itemenclouserurl, chaneltitle, chaneldesc;
	boolean IN_DOWNLODING, IN_DOWNLOADED;

	public String getitemtitle() {
		return itemtitle;
	}

	public String getitemenclouserurl() {
		return itemenclouserurl;
	}

	public String gettchaneltitle() {
		return chaneltitle;
	}

	public String getchaneldesc() {
		return chaneldesc;
	}
}
