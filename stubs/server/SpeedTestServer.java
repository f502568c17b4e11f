// Stand-in for the speed-test services that can't be reached here (server lists, test images,
// upload script, result saving): a small HTTP server on port 80 of 127.0.0.1. The host names that
// the code names reach it through the hosts file beside it.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeedTestServer {

	private static final Pattern IMAGE = Pattern.compile(".*/random(\\d+)\\.jpg");

	private static HttpServer server;

	/** Query values of the last saved result. */
	private static Map<String, String> lastResult;

	/** Start the server unless it is running already; false when another process holds the port. */
	public static synchronized boolean start() throws IOException {
		if (server != null) return true;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException e) {
			return false;
		}
		server.createContext("/", SpeedTestServer::handle);
		server.start();
		return true;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static synchronized Map<String, String> lastResult() {
		return lastResult;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		Matcher image = IMAGE.matcher(path);
		if (path.startsWith("/Servers.svc/json/")) {
			send(exchange, 200, Files.readAllBytes(Paths.get("stubs", "servers.json")));
		} else if (image.matches()) {
			int n = Integer.parseInt(image.group(1));
			byte[] data = new byte[100000 * n * n];
			new Random().nextBytes(data);
			send(exchange, 200, data);
		} else if (path.matches(".*/upload\\.\\w+")) {
			System.out.println("SpeedTestServer: upload of " + body.length + " bytes");
			send(exchange, 200, new byte[0]);
		} else if (path.equals("/saveSpeedtest.aspx")) {
			Map<String, String> result = new HashMap<String, String>();
			for (String pair : exchange.getRequestURI().getQuery().split("&")) {
				String[] keyValue = pair.split("=", 2);
				result.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
			}
			synchronized (SpeedTestServer.class) {
				lastResult = result;
			}
			System.out.println("SpeedTestServer: saved result dl=" + result.get("dl") + " ul=" + result.get("ul")
					+ " serverID=" + result.get("serverID") + " pingTime=" + result.get("pingTime"));
			send(exchange, 200, new byte[0]);
		} else {
			send(exchange, path.equals("/") ? 200 : 404, new byte[0]);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
