/*
 * Sends one text POST over an HttpURLConnection that the constructor opens with 15-second connect
 * and read timeouts. Calls must come in the chained order preparePost, withData,
 * sendAndReadString. The body is written and its stream closed before the response is read, and
 * the connection is disconnected once the whole UTF-8 response is in memory.
 */
package au.com.evrevio.iap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A plain HTTP request: new HttpRequest(url).preparePost().withData(text).sendAndReadString().
 */
public class HttpRequest {
	private HttpURLConnection connection;

	public HttpRequest(String url) throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
	}

	public HttpRequest preparePost() throws IOException {
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		return this;
	}

	public HttpRequest withData(String data) throws IOException {
		// Set before getOutputStream, because request headers can no longer change once the
		// connection is open.
		connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		out.write(data.getBytes("UTF-8"));
		out.close();
		return this;
	}

	public String sendAndReadString() throws IOException {
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) body.write(buffer, 0, read);
		in.close();
		connection.disconnect();
		return body.toString("UTF-8");
	}
}
