/*
 * Opens a connection chosen by URL prefix: "file:" gives a FileConnection, "socket:" a
 * SocketConnection to the host and port parsed from the URL, and anything else an HttpConnection.
 * An HTTP URL with a leading "p" first sets proxy host and port from the app settings.
 */
package javax.connection;

import android.util.Log;

import com.tordetix.android.net.HttpConnection;
import com.tordetix.android.net.SocketConnection;
import com.tordetix.android.net.file.FileConnection;

import java.io.IOException;
import java.util.Properties;

import javax.midp.app.AppContext;
import javax.midp.connection.Connection;

public class Connector {

	public final static int READ_WRITE = 3;

	/**
	 * READ_WRITE is passed on, but the two-argument open never reads mode.
	 */
	public final static Connection open(String name) throws IOException {
		return open(name, READ_WRITE);
	}

	public final static Connection open(String strURL, int mode)
			throws IOException {
		Log.i("", "Connection.open:" + strURL);
		if (strURL.startsWith("file:"))
			return new FileConnection(strURL);
		else if (strURL.startsWith("socket:")) {
			int pos = strURL.lastIndexOf(':');
			int port = Integer.parseInt(strURL.substring(pos + 1));
			String host = strURL.substring("socket://".length(), pos);
			return new SocketConnection(host, port);
		} else {

			Properties properties = System.getProperties();
			if (strURL.startsWith("p")) {
				properties.put("proxySet", "true");
				properties.setProperty("http.proxyHost", AppContext.settings().getProperty("Proxy-Host"));
				properties.setProperty("http.proxyPort", AppContext.settings().getProperty("Proxy-Port"));
				strURL = strURL.substring(1);
			}

			return new HttpConnection(strURL);
		}

	}

	/**
	 * timeouts is not read, so this is the same as open(name, mode).
	 */
	public final static Connection open(String name, int mode, boolean timeouts)
			throws IOException {
		return open(name, mode);
	}
}
