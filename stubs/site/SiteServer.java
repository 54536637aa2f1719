/*
 * Stand-in for the app's web site, which cannot be had here: an HTTPS server on this machine's
 * loopback, on a free port, that answers POST /a1_save_settings.php with 200 and keeps the fields
 * it received; any other request gets 404. Its key is the self-signed localhost certificate that
 * the build makes (system property site.keystore, with the trust store's password).
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {

	// the fields of the last settings post, by name
	public final Map<String, String> saved_settings = new ConcurrentHashMap<>();

	private final HttpsServer server;

	public SiteServer() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore key_store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("site.keystore"))) {
			key_store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(key_store, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 404;
		if ("POST".equals(exchange.getRequestMethod()) && "/a1_save_settings.php".equals(exchange.getRequestURI().getPath())) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String field : body.split("&")) {
				String[] name_value = field.split("=", 2);
				saved_settings.put(URLDecoder.decode(name_value[0], StandardCharsets.UTF_8),
						name_value.length > 1 ? URLDecoder.decode(name_value[1], StandardCharsets.UTF_8) : "");
			}
			status = 200;
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
