/*
 * Stand-in for the readings server that DifferentMethods.postAReading posts to; the real one
 * cannot be reached here. It listens on 127.0.0.1, keeps every reading POSTed to
 * /secure/readings, prints each as one line, and answers GET /secure/readings with a JSON array
 * of the readings kept so far, in the order received.
 *
 * Start: java stubs/ReadingsServer.java [port]   (port 8080 when none is given)
 * Then start the app with -Dreadings.url=http://127.0.0.1:PORT/secure/readings
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ReadingsServer {

	final List<String> readings = new ArrayList<String>();
	final HttpServer server;

	public ReadingsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/secure/readings", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	void handle(HttpExchange exchange) throws IOException {
		String answer;
		if ("POST".equals(exchange.getRequestMethod())) {
			// A reading is one JSON object; line breaks are dropped so it prints as one line
			String reading = read(exchange.getRequestBody()).replaceAll("[\r\n]", "");
			synchronized (readings) {
				readings.add(reading);
			}
			System.out.println(reading);
			answer = "";
		} else {
			synchronized (readings) {
				answer = "[" + String.join(",", readings) + "]";
			}
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, n);
		}
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		ReadingsServer stand = new ReadingsServer(port);
		System.out.println("Readings server stand-in on http://127.0.0.1:" + stand.port() + "/secure/readings");
	}
}
