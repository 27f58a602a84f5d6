/*
 * Stand-in for the app's update server (update.reader-app.example), which cannot be had here.
 * It serves the files under a folder (by default stubs/update/www) by request path, so
 * GET /app/kxx/MobileAppVersiondxb.xml returns www/app/kxx/MobileAppVersiondxb.xml.
 * The app keeps its fixed address: start the JVM with -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<port> and its requests reach this server.
 * Start: java stubs/update/UpdateServer.java [port] [folder]
 */
package update;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

	public static HttpServer start(int port, final File root) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			boolean found = file.isFile();
			byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		HttpServer server = start(port, new File(args.length > 1 ? args[1] : "stubs/update/www"));
		System.out.println("update server stand-in on 127.0.0.1:" + server.getAddress().getPort());
	}
}
