/*
 * Walks a fixed array of record ids captured from a store, returning each id, or its record's
 * bytes read from that store, in turn. destroy drops the array, after which no elements remain.
 */
package javax.microedition.rms;

import java.io.IOException;

/**
 * Walks the record ids a store had when the enumeration was made.
 */
public class RecordEnumeration {
	private final RecordStore store;

	private int[] ids;

	private int next;

	RecordEnumeration(RecordStore store, int[] ids) {
		this.store = store;
		this.ids = ids;
	}

	public boolean hasNextElement() {
		return ids != null && next < ids.length;
	}

	/**
	 * Throws instead of returning a sentinel once the ids are used up or after destroy.
	 */
	public int nextRecordId() throws IOException {
		if (!hasNextElement()) {
			throw new IOException("no more records");
		}
		return ids[next++];
	}

	public byte[] nextRecord() throws IOException {
		return store.getRecord(nextRecordId());
	}

	public void destroy() {
		ids = null;
	}
}
