/*
 * Keeps one process-wide stack of HistoryItem entries in static fields, creating the list on the
 * first push. Pushes append to the end, while pop and current both work on the last entry.
 */
package com.weldavo.instazoom;

import com.weldavo.instazoom.adapter.MediaHolder;

import java.util.ArrayList;

public class History {
	public static ArrayList<HistoryItem> items = null;
	public static MediaHolder lastMediaHolder = null;

	public static void clear() {
		if (items != null) {
			items.clear();
		}
	}

	public static void push(int view) {
		if (items == null) {
			items = new ArrayList<HistoryItem>();
		}

		HistoryItem item = new HistoryItem(view);

		items.add(item);
	}

	public static void push(int view, String currentItemId) {
		if (items == null) {
			items = new ArrayList<HistoryItem>();
		}

		HistoryItem item = new HistoryItem(view, currentItemId);

		items.add(item);
	}

	public static HistoryItem pop() {
		if (items == null || items.isEmpty()) {
			return null;
		}

		return items.remove(items.size() - 1);
	}

	/**
	 * On an empty stack pop just returns null, so replace then acts as a plain push.
	 */
	public static void replace(int view) {
		pop();
		push(view);
	}

	public static HistoryItem current() {
		if (items == null || items.isEmpty()) {
			return null;
		}

		return items.get(items.size() - 1);
	}

	public static int count() {
		// Zero before the first push, because the list is only created there.
		if (items == null) {
			return 0;
		} else {
			return items.size();
		}
	}
}
