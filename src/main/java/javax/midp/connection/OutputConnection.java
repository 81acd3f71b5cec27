/*
 * A connection that can be written to, either as raw bytes or as typed data.
 */
package javax.midp.connection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public interface OutputConnection extends Connection {
	OutputStream openOutputStream() throws IOException;

	DataOutputStream openDataOutput() throws IOException;
}
