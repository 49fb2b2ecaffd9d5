/*
 * Holds one cached JSON string under a key with a timestamp, and orders entries by that time so
 * that older entries sort first.
 */
package app.model;

public class CacheEntry implements Comparable<CacheEntry> {

	private String key;
	private String json;
	private long time;

	public CacheEntry() {
	}

	@Override
	public int compareTo(CacheEntry another) {

		// Never returns 0; two entries with equal times give -1 whichever side compares.
		return time > another.time ? 1 : -1;
	}

	public String getJson() {
		// Returns "" while json is null.
		return json == null ? "" : json;
	}

	public String getKey() {
		return key;
	}

	public long getTime() {
		return time;
	}

	public void setJson(String josn) {
		this.json = josn;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public CacheEntry(String key, String josn) {
		// The entry is stamped with the current time in milliseconds.
		this.time = System.currentTimeMillis();
		this.key = key;
		this.json = josn;
	}
}
