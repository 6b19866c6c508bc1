package com.elletra.tools;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * File upload as multipart/form-data.
 */
public class HttpURLConnectionUtils {

	/**
	 * Posts the file as the single part "file" and returns the reply body (UTF-8), or "-5" on any
	 * failure or a status other than 200.
	 */
	public static String upload(String url, File file) {
		String boundary = "----elletra" + System.currentTimeMillis();
		String name = file.getName();
		String type = name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg")
				? "image/jpeg" : "application/octet-stream";
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
					+ "Content-Type: " + type + "\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.flush();
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "-5";
			}
			return WebUtitle.read(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return "-5";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
