/*
 * Stand-in for the gateway server (gateway.tvsite.example), which can't be had here: it answers
 * GET /show_message.php?msg=KEY with the message that it holds for KEY, and 404 for any other key.
 * Requests reach it through the JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=PORT).
 * Run: java stubs/GatewayStub.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class GatewayStub {
	public static final Map<String, String> MESSAGES = Map.of(
			"lecteur.video.insuffisant.atv",
			"Aucun lecteur vidéo ne peut lire ce flux. Installez un lecteur compatible, par exemple VLC.",
			"lecteur.free.multiposte.atv",
			"Ce flux Freebox demande le multiposte : installez un lecteur compatible, par exemple VLC.");

	public static HttpServer start(int _port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", _port), 0);
		server.createContext("/show_message.php", exchange -> {
			String szQuery = exchange.getRequestURI().getRawQuery();
			String szMessage = szQuery != null && szQuery.startsWith("msg=") ? MESSAGES.get(szQuery.substring(4)) : null;
			byte[] body = (szMessage != null ? szMessage : "Message inconnu").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(szMessage != null ? 200 : 404, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}
}
