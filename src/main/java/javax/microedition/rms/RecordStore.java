package javax.microedition.rms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeMap;

import javax.midp.app.AppContext;

/**
 * A record store of the MIDP record management system. Each store is one file in the folder rms
 * under the app's files directory, written again on every change. Records are numbered from 1,
 * and a store never gives a number twice.
 */
public class RecordStore {
	private final File file;

	private final TreeMap<Integer, byte[]> records = new TreeMap<Integer, byte[]>();

	private int nextId = 1;

	private boolean open = true;

	private RecordStore(File file) {
		this.file = file;
	}

	private static File fileOf(String name) throws IOException {
		File dir = new File(AppContext.context.getFilesDir(), "rms");
		dir.mkdirs();
		return new File(dir, URLEncoder.encode(name, "UTF-8"));
	}

	/**
	 * A missing store is made when create is set, and refused otherwise.
	 */
	public static RecordStore openRecordStore(String name, boolean create) throws IOException {
		RecordStore store = new RecordStore(fileOf(name));
		if (store.file.exists()) {
			store.load();
		} else if (create) {
			store.save();
		} else {
			throw new FileNotFoundException("no record store " + name);
		}
		return store;
	}

	public static void deleteRecordStore(String name) throws IOException {
		if (!fileOf(name).delete()) {
			throw new FileNotFoundException("no record store " + name);
		}
	}

	public synchronized int addRecord(byte[] data, int offset, int length) throws IOException {
		checkOpen();
		int id = nextId++;
		records.put(id, Arrays.copyOfRange(data, offset, offset + length));
		save();
		return id;
	}

	public synchronized byte[] getRecord(int id) throws IOException {
		return record(id).clone();
	}

	public synchronized void setRecord(int id, byte[] data, int offset, int length)
			throws IOException {
		record(id);
		records.put(id, Arrays.copyOfRange(data, offset, offset + length));
		save();
	}

	public synchronized void deleteRecord(int id) throws IOException {
		record(id);
		records.remove(id);
		save();
	}

	public synchronized void closeRecordStore() throws IOException {
		checkOpen();
		open = false;
	}

	/**
	 * The ids of the records there are now, in ascending order. Every caller passes null for the
	 * filter and the comparator, and neither is used.
	 */
	public synchronized RecordEnumeration enumerateRecords(Object filter, Object comparator,
			boolean keepUpdated) throws IOException {
		checkOpen();
		int[] ids = new int[records.size()];
		int i = 0;
		for (Iterator<Integer> it = records.keySet().iterator(); it.hasNext();) {
			ids[i++] = it.next();
		}
		return new RecordEnumeration(this, ids);
	}

	private byte[] record(int id) throws IOException {
		checkOpen();
		byte[] data = records.get(id);
		if (data == null) {
			throw new IOException("no record " + id);
		}
		return data;
	}

	private void checkOpen() throws IOException {
		if (!open) {
			throw new IOException("record store not open");
		}
	}

	// file: next id, record count, then id, length and bytes of each record
	private void load() throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			nextId = in.readInt();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				int id = in.readInt();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				records.put(id, data);
			}
		} finally {
			in.close();
		}
	}

	private void save() throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try {
			out.writeInt(nextId);
			out.writeInt(records.size());
			for (Iterator<Integer> it = records.keySet().iterator(); it.hasNext();) {
				int id = it.next();
				byte[] data = records.get(id);
				out.writeInt(id);
				out.writeInt(data.length);
				out.write(data);
			}
		} finally {
			out.close();
		}
	}
}
