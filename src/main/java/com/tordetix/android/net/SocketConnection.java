/*
 * Wraps one TCP socket, connected in the constructor, as a stream connection; every open call
 * hands out that socket's own streams, so closing the connection closes them all.
 */
package com.tordetix.android.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.midp.connection.StreamConnection;

/**
 * A socket:// connection: the streams of one TCP socket, opened by the constructor.
 */
public class SocketConnection implements StreamConnection {

	private final Socket socket;

	public SocketConnection(String host, int port) throws IOException {
		// The connection is made here, so an unreachable host or a refused port fails construction
		// with an IOException.
		socket = new Socket(host, port);
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	public DataInputStream openDataInput() throws IOException {
		// Each call wraps the same socket stream in a new data stream.
		return new DataInputStream(openInputStream());
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	public DataOutputStream openDataOutput() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
