// Stand-in for the book-list server (the real one can't be had), on localhost:18080.
// It keeps the catalogue of stubs/server/books.tsv (cover, book name, author) and answers
//   /booklist?ver=V&page=P         the books of page P (PAGE_SIZE a page) as a JSON array
//   /booklist?ver=V&searchbook=Q   the books whose name or author contains Q
//   /tw/<cover>.epub, /cn/<cover>.epub   the book's placeholder file from stubs/server/epub
// and 404 for anything else. Each request's path and query is kept in requests.
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookServer {
	public static final int PAGE_SIZE = 8;
	public static final Path DIR = Path.of("stubs/server");

	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private final List<String[]> books = new ArrayList<>();
	private final HttpServer server;

	private BookServer() throws IOException {
		for (String line : Files.readAllLines(DIR.resolve("books.tsv"))) {
			books.add(line.split("\t"));
		}
		server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
		server.createContext("/", this::handle);
	}

	public static BookServer start() throws IOException {
		BookServer bookServer = new BookServer();
		bookServer.server.start();
		return bookServer;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		requests.add(uri.toString());
		byte[] body = null;
		int status = HttpURLConnection.HTTP_NOT_FOUND;
		try {
			String path = uri.getPath();
			if (path.equals("/booklist")) {
				body = list(uri.getRawQuery()).getBytes(StandardCharsets.UTF_8);
			} else if (path.matches("/(tw|cn)/[^/]+\\.epub") && isCover(path.substring(4, path.length() - 5))) {
				body = Files.readAllBytes(DIR.resolve("epub").resolve(path.substring(4)));
			}
		} catch (Exception e) {
			status = HttpURLConnection.HTTP_BAD_REQUEST;
		}
		if (body == null) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private boolean isCover(String name) {
		return books.stream().anyMatch(book -> book[0].equals(name));
	}

	private String list(String rawQuery) throws Exception {
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String search = query.get("searchbook");
		int page = search == null ? Integer.parseInt(query.get("page")) : 0;
		JSONArray result = new JSONArray();
		for (int i = 0; i < books.size(); i++) {
			String[] book = books.get(i);
			if (search == null ? i / PAGE_SIZE == page : book[1].contains(search) || book[2].contains(search)) {
				result.put(new JSONObject().put("bookname", book[1]).put("author", book[2]).put("cover", book[0]));
			}
		}
		return result.toString();
	}
}
