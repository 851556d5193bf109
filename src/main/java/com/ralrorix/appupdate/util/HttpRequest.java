/*
 * Fetches a URL with a plain HTTP GET and returns the whole response body decoded as UTF-8 text.
 */
package com.ralrorix.appupdate.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {

	/**
	 * GET 请求，返回 UTF-8 文本；请求失败时抛出异常
	 */
	public static String get(String url) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			// Runs even when getInputStream throws, so the connection is released on failed
			// requests too.
			conn.disconnect();
		}
	}
}
