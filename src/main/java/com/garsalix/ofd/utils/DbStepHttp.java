/*
 * Builds an IMsgServer2006 message from named fields, sends it by HTTP POST, and loads the reply
 * back into the same message object. Callers chain set() calls, then call send(), then read reply
 * fields with get() and check getError(), so get() only reflects the reply after send() has run.
 */
package com.garsalix.ofd.utils;

import com.alibaba.fastjson.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DbStepHttp {
	String url;
	/**
	 * A single message object serves first as the request and then holds the loaded response.
	 */
	IMsgServer2006 msgServer = new IMsgServer2006();

	public DbStepHttp(String url) {
		this.url = url;
		// Every request starts with DOCUMENTTYPE preset to HTML; callers may overwrite it through
		// set().
		msgServer.SetMsgByName("DOCUMENTTYPE", "HTML");
	}

	public DbStepHttp set(String key, String value) {
		msgServer.SetMsgByName(key, value);
		return this;
	}

	public boolean send() throws Exception {
		URL objUrl = new URL(url);
		HttpURLConnection urlConn = null;
		OutputStream outStream = null;
		InputStream in = null;
		try {
			urlConn = (HttpURLConnection) objUrl.openConnection();
			urlConn.setRequestMethod("POST");
			urlConn.setDoOutput(true);
			urlConn.setReadTimeout(60000);
			urlConn.setConnectTimeout(60000);
			urlConn.connect();

			outStream = urlConn.getOutputStream();
			// DBSTEP is set on every send, just before the message is packed into bytes.
			msgServer.SetMsgByName("DBSTEP", "DBSTEP");
			byte[] databytes = msgServer.MsgVariant();
			outStream.write(databytes);
			outStream.flush();

			in = urlConn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			copyStream(in, baos);
			byte[] packData = baos.toByteArray();
			// The message is cleared before the reply bytes are loaded, so that get() reads the
			// reply and not leftover request fields.
			msgServer.MsgTextClear();
			msgServer.MsgVariant(packData);

			// Success means the message's FError is null or empty once the reply is loaded.
			return getError() == null;
		} catch (ConnectException | FileNotFoundException e) {
			// A refused connection, or the FileNotFoundException that HttpURLConnection raises for
			// missing-resource responses, gives false; any other IOException propagates to the
			// caller.
			return false;
		} finally {
			IOUtils.close(outStream);
			IOUtils.close(in);
		}
	}

	private void copyStream(InputStream in, OutputStream os) throws IOException {
		byte[] bytes = new byte[4096];
		int len = -1;
		while ((len = in.read(bytes)) != -1) {
			os.write(bytes, 0, len);
		}
	}

	/**
	 * An empty FError is treated the same as no error and returned as null.
	 */
	public String getError() {
		String err = msgServer.FError;
		if (err == null || "".equals(err)) {
			return null;
		}
		return err;
	}

	public String get(String key) {
		return msgServer.GetMsgByName(key);
	}

}
