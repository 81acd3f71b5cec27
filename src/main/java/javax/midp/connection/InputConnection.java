/*
 * A connection that can be read from, either as raw bytes or as typed data.
 */
package javax.midp.connection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public interface InputConnection extends Connection {
	InputStream openInputStream() throws IOException;

	DataInputStream openDataInput() throws IOException;
}
