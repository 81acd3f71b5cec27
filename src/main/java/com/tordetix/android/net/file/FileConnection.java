/*
 * Opens read-only streams on a local file, and each open makes a fresh FileInputStream on the
 * path.
 */
package com.tordetix.android.net.file;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.midp.connection.InputConnection;

/**
 * A file:// connection, read only: the path follows the scheme.
 */
public class FileConnection implements InputConnection {

	private final String path;

	public FileConnection(String url) {
		path = url.substring("file://".length());
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return new FileInputStream(path);
	}

	@Override
	public DataInputStream openDataInput() throws IOException {
		return new DataInputStream(openInputStream());
	}

	@Override
	public void close() {
	}
}
