package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the report server behind the report addresses: an HTTP server on loopback that
 * keeps each report GET's address (page and query) and answers with a body computed from it,
 * "&lt;page&gt; &lt;number of fields&gt; fields". The reports reach it as an HTTP proxy: start() points
 * the JVM's http.proxyHost and http.proxyPort at it, so the code's addresses stay as they are.
 */
public class ReportServer implements HttpHandler {

	private final List<URI> reports = new ArrayList<URI>();
	private HttpServer server;

	/** Listens on a free loopback port, or on the given one, and becomes the JVM's HTTP proxy. */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	/** Stops listening; the proxy setting stays, so reports now fail to connect. */
	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The full address of each report received, oldest first. */
	public synchronized List<URI> getReports() {
		return new ArrayList<URI>(reports);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		synchronized (this) {
			reports.add(uri);
		}
		String path = uri.getPath();
		String query = uri.getRawQuery();
		String body = path.substring(path.lastIndexOf('/') + 1) + " "
				+ (query == null ? 0 : query.split("&").length) + " fields";
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
