package javax.midp.connection;

import java.io.IOException;

/**
 * What Connector.open returns. Header, method and status calls belong to HTTP; other kinds of
 * connection refuse them.
 */
public interface Connection {
	void close() throws IOException;

	default String getHeader(String name) throws IOException {
		throw new IOException("not an HTTP connection");
	}

	default void setHeader(String name, String value) throws IOException {
		throw new IOException("not an HTTP connection");
	}

	default void setMethod(String method) throws IOException {
		throw new IOException("not an HTTP connection");
	}

	default int getResponseCode() throws IOException {
		throw new IOException("not an HTTP connection");
	}
}
