/*
 * Checks that records survive closing and reopening a store and that opening without create is
 * refused for a store that is missing or has been deleted. Record ids start at 1 and keep rising
 * after a delete. setUp creates a PipActivity before each test.
 */
package javax.microedition.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.tordetix.android.PipActivity;
import com.tordetix.android.PortTestRunner;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(PortTestRunner.class)
public class RecordStoreTest {

	@Before
	public void setUp() {
		Robolectric.buildActivity(PipActivity.class).create();
	}

	@Test
	public void recordsOutliveTheStoreBeingClosed() throws IOException {
		RecordStore store = RecordStore.openRecordStore("save", true);
		// Only offset 1, length 2 of the array is stored, so record 1 holds {1, 2}.
		assertEquals(1, store.addRecord(new byte[] {9, 1, 2, 3}, 1, 2));
		assertEquals(2, store.addRecord(new byte[] {7}, 0, 1));
		store.closeRecordStore();

		store = RecordStore.openRecordStore("save", false);
		// With no filter and no comparator, the test expects record 1 first; nextRecordId moves
		// past it, so nextRecord returns record 2, which is {7}.
		RecordEnumeration records = store.enumerateRecords(null, null, false);
		assertEquals(1, records.nextRecordId());
		assertArrayEquals(new byte[] {7}, records.nextRecord());
		assertFalse(records.hasNextElement());
		records.destroy();
		assertArrayEquals(new byte[] {1, 2}, store.getRecord(1));

		store.setRecord(1, new byte[] {5, 6, 7}, 0, 3);
		store.deleteRecord(2);
		// Deleting record 2 does not free its id, so the next add gets 3; a zero-length record is
		// accepted.
		assertEquals(3, store.addRecord(new byte[0], 0, 0));
		store.closeRecordStore();

		store = RecordStore.openRecordStore("save", false);
		assertArrayEquals(new byte[] {5, 6, 7}, store.getRecord(1));
		// Reading a deleted record fails with an IOException.
		try {
			store.getRecord(2);
			fail("a deleted record is read");
		} catch (IOException expected) {
		}
		store.closeRecordStore();
	}

	@Test
	public void aMissingStoreIsRefusedWithoutCreate() throws IOException {
		try {
			RecordStore.openRecordStore("none", false);
			fail("a missing store opened");
		} catch (IOException expected) {
		}
		RecordStore.openRecordStore("gone", true).closeRecordStore();
		RecordStore.deleteRecordStore("gone");
		try {
			RecordStore.openRecordStore("gone", false);
			fail("a deleted store opened");
		} catch (IOException expected) {
		}
	}
}
