package javax.midp.connection;

/**
 * A connection with streams both ways.
 */
public interface StreamConnection extends InputConnection, OutputConnection {
}
