/*
 * Holds one history entry: a view value plus optional id and name strings. Both constructors leave
 * these null, except the item id given to the second constructor.
 */
package com.weldavo.instazoom;

public class HistoryItem {
	public int view;
	public String currentItemId = null;
	public String currentUserId = null;
	public String currentUsername = null;
	public String currentHashtag = null;

	public HistoryItem(int view) {
		this.view = view;
		this.currentItemId = null;
		this.currentUserId = null;
		this.currentUsername = null;
		this.currentHashtag = null;
	}

	public HistoryItem(int view, String currentItemId) {
		this.view = view;
		this.currentItemId = currentItemId;
		this.currentUserId = null;
		this.currentUsername = null;
		this.currentHashtag = null;
	}

}
