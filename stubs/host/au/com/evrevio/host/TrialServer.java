package au.com.evrevio.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for the trial server (checkPro5Days), which can't be had here. It always refuses: every
 * POST is answered with an expired trial and no pro purchase. It listens on loopback only; the app
 * reaches it through the http.proxyHost and http.proxyPort settings.
 * Runs on its own as: java TrialServer.java [port]
 */
public class TrialServer {
	static final String REFUSAL = "{\"success\":1,\"data\":{\"is_expired\":true,\"is_pro\":false}}";

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			while (in.read() != -1) {
			}
			byte[] body = REFUSAL.getBytes("UTF-8");
			int status = "POST".equals(exchange.getRequestMethod()) ? 200 : 405;
			exchange.sendResponseHeaders(status, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return server;
	}

	/** Points HttpURLConnection at the server through the proxy settings. */
	public static void useAsProxy(HttpServer server) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Trial server stand-in on 127.0.0.1:" + server.getAddress().getPort());
	}
}
