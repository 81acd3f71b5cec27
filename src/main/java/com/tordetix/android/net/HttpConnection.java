/*
 * Adapts a java.net HttpURLConnection to the MIDP connection interfaces, so code written against
 * those interfaces can make HTTP requests. The constructor opens the URL connection with connect
 * and read timeouts. The method and headers have to be set before anything connects. The connected
 * flag is the shared state. getHeader and getResponseCode connect on first use, and opening either
 * stream also sets the flag, after which setHeader refuses. After close, the methods that check
 * the connection throw IOException.
 */
package com.tordetix.android.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.midp.connection.Connection;
import javax.midp.connection.InputConnection;
import javax.midp.connection.OutputConnection;
import javax.midp.connection.StreamConnection;

public class HttpConnection implements Connection, InputConnection, OutputConnection, StreamConnection {
	
	protected HttpURLConnection connection;
	/**
	 * Set by any path that starts the request; setHeader reads it to reject headers sent too late.
	 */
	protected boolean connected = false;
	
	public HttpConnection(String url) throws IOException {
		this(new URL(url));
	}
	
	public HttpConnection(URL url) throws IOException {
		connection = (HttpURLConnection) url.openConnection();
		// 60000 ms is 60 seconds; a slow connect or read then ends in an IOException.
		connection.setConnectTimeout(60000);
		connection.setReadTimeout(60000);
	
	}

	@Override
	public String getHeader(String name) throws IOException {
		if(connection==null){
			throw new IOException();
		}
		
		if(!connected){
			connection.connect();
			connected = true;
		}
		
		return connection.getHeaderField(name);
	}

	@Override
	public void close() {
		if(connection!=null){
			if(connection instanceof HttpURLConnection){
				connection.disconnect();
			}
			// Dropping the reference makes later calls throw IOException instead of using a
			// disconnected connection.
			connection = null;
		}
	}

	@Override
	public void setHeader(String name, String value) throws IOException {
		// request properties can only be set before the connection is opened
		if(connection==null || connected){
			throw new IOException();
		}
		
		connection.setRequestProperty(name, value);
	}

	public InputStream openInputStream() throws IOException {
		if(connection==null){
			throw new IOException();
		}
		
		// getInputStream sends the request, so the flag is set even though connect was not called
		// here.
		connected = true;
		return connection.getInputStream();
	}

	@Override
	public void setMethod(String method) throws IOException {
		if(connection==null){
			throw new IOException();
		}
		
		// The match is case sensitive: "post" does not enable output. Other methods leave it off,
		// so a GET stays a GET.
		if(method.equals("POST")){
			connection.setDoOutput(true);
		}
		
		if(connection instanceof HttpURLConnection){
			connection.setRequestMethod(method);
		}
		
		
	}

	@Override
	public DataInputStream openDataInput() throws IOException {
		return new DataInputStream(openInputStream());
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		if(connection==null){
			throw new IOException();
		}
		
		// getOutputStream needs doOutput, which setMethod turns on only for "POST".
		connected = true;
		
		return connection.getOutputStream();
	}

	@Override
	public DataOutputStream openDataOutput() throws IOException {
		return new DataOutputStream(openOutputStream());
	}
	
	@Override
	public int getResponseCode() throws IOException {
		if(connection==null){
			throw new IOException();
		}
		
		if(!connected){
			connection.connect();
			connected = true;
		}
		
		if(connection instanceof HttpURLConnection){
			return connection.getResponseCode();
		}
		
		return -1;
	}

}
