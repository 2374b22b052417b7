/*
 * Each request path is resolved under the folder and answered whole in one write; close stops the
 * server with no grace period, and url builds links from the port actually bound.
 */
package com.elvovex.dj_feeling_good_remix_offline;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the remote host that serves the tracks: it serves the files of one folder over
 * HTTP on 127.0.0.1, with a Content-Type by file ending, and 404 for a missing file.
 */
public class TrackServer implements AutoCloseable {
	public static final File TRACKS = new File("stubs/tracks");

	private final HttpServer server;

	/** Port 0 takes a free port. */
	public TrackServer(File folder, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			byte[] body;
			if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
				exchange.sendResponseHeaders(200, body.length);
			} else {
				body = "<html><body>Not found</body></html>".getBytes();
				exchange.getResponseHeaders().set("Content-Type", "text/html");
				exchange.sendResponseHeaders(404, body.length);
			}
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".wav"))
			return "audio/wav";
		if (n.endsWith(".mp3"))
			return "audio/mpeg";
		if (n.endsWith(".ogg"))
			return "audio/ogg";
		if (n.endsWith(".html") || n.endsWith(".htm"))
			return "text/html";
		return "application/octet-stream";
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String url(String name) {
		return "http://127.0.0.1:" + getPort() + "/" + name;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
