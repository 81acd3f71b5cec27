/*
 * Collects bytes written to it and sends each newline-ended line to the Android verbose log under
 * the given tag.
 */
package com.tordetix.android.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class LogOutputStream extends OutputStream {

	private String tag;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
	public LogOutputStream(String tag){
		this.tag = tag;
	}
	
	@Override
	public void write(int oneByte) {
		// each completed line is written to the log
		if(oneByte==(byte)'\n'){
			// The newline itself is not kept; bytes are decoded with the default charset.
			String line = new String(buffer.toByteArray());
			Log.v(tag,line);
			buffer = new ByteArrayOutputStream();
		}else{
			buffer.write(oneByte);
		}
	}

}
