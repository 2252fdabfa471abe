/*
 * LessonServer: a small stand-in for the Melnyks lesson server (lessons.example, www.lessons.example),
 * which can't be had here. It serves the files of a folder at their paths, for GET and POST. Paths under
 * /amember/premium_audio/ need basic auth for the one member it is given, and get 401 with a Basic
 * challenge otherwise; a missing file gets 404.
 *
 * Start it by hand from the project's root (port 80 needs root):
 *   java stubs/LessonServer.java stubs/lessons member secret
 * and point the two host names at 127.0.0.1, as stubs/hosts does for the tests' JVM.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class LessonServer {

	public static void main(String[] args) throws Exception {
		final File folder = new File(args[0]);
		final String authorization = "Basic "
				+ Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
		int port = args.length > 3 ? Integer.parseInt(args[3]) : 80;

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(folder, path);
			if (path.startsWith("/amember/premium_audio/")
					&& !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"members\"");
				exchange.sendResponseHeaders(401, -1);
			} else if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
			}
			exchange.close();
		});
		server.start();
		System.out.println("LessonServer: serving " + folder + " on port " + port);
	}
}
