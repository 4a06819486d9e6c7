// Stand-in for the signature server: on loopback, it checks a purchase and sends the product's
// file from a folder, named by product id.
package com.a.a.a;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class SignatureServer {
	private final HttpServer server;

	public SignatureServer(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, File folder) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
			String[] nameValue = pair.split("=", 2);
			params.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		String productId = params.get("productId");
		File file = new File(folder, String.valueOf(productId));
		int status = 200;
		if (params.getOrDefault("signature", "").isEmpty()
				|| !params.getOrDefault("signedData", "").contains("\"productId\":\"" + productId + "\"")) {
			status = 403;
		} else if (!file.isFile()) {
			status = 404;
		}
		byte[] body = status == 200 ? Files.readAllBytes(file.toPath()) : null;
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		if (body != null) {
			out.write(body);
		}
		out.close();
	}
}
