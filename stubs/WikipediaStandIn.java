/*
 * Stand-in for the Wikipedia servers, for runs and tests on a machine that cannot reach them.
 * Not part of the program: a small HTTP server on 127.0.0.1 that the viewer's JVM reaches as its
 * HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the program's own
 * http://en.wikipedia.org and http://fr.wikipedia.org URLs stay as they are.
 *
 * Start: java stubs/WikipediaStandIn.java PORT DATA_FOLDER
 *
 * DATA_FOLDER holds one folder per language (en, fr), one folder per article in it named
 * PAGEID_TITLE, and one HTML file per revision named REVID_yyyyMMddHHmmss.html. It serves:
 * - /w/api.php?action=query&prop=revisions&titles=T (or &pageids=N)&rvprop=ids&format=xml
 *   &rvlimit=N, with rvstart/rvstartid (newest end) and rvend/rvendid (oldest end), inclusive:
 *   the revision ids, newest first;
 * - /w/index.php?oldid=ID&action=render: that revision's HTML.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WikipediaStandIn {

	static File data;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		data = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/w/api.php", WikipediaStandIn::api);
		server.createContext("/w/index.php", WikipediaStandIn::render);
		server.start();
		System.out.println("Wikipedia stand-in on 127.0.0.1:" + port + " serving " + data);
	}

	/** The language of the host asked for: en.wikipedia.org gives en */
	static String language(HttpExchange exchange) {
		String host = exchange.getRequestURI().getHost();
		if (host == null)
			host = exchange.getRequestHeaders().getFirst("Host");
		return host == null ? "en" : host.split("\\.")[0];
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return params;
	}

	/** The article folder named by pageids or titles, or null */
	static File article(String language, Map<String, String> params) {
		File[] articles = new File(data, language).listFiles(File::isDirectory);
		if (articles == null)
			return null;
		for (File article : articles) {
			String[] idAndTitle = article.getName().split("_", 2);
			if (idAndTitle[0].equals(params.get("pageids")))
				return article;
			String title = params.get("titles");
			if (title != null && idAndTitle[1].replace('_', ' ').equals(title.replace('_', ' ')))
				return article;
		}
		return null;
	}

	/** The revision files of an article, newest first: each name is REVID_TIMESTAMP.html */
	static List<String[]> revisions(File article) {
		List<String[]> revisions = new ArrayList<>();
		for (String name : article.list())
			if (name.endsWith(".html"))
				revisions.add(name.substring(0, name.length() - 5).split("_"));
		revisions.sort((a, b) -> b[1].compareTo(a[1]));
		return revisions;
	}

	static void api(HttpExchange exchange) throws IOException {
		Map<String, String> params = query(exchange);
		File article = article(language(exchange), params);
		// Whatever action, prop, rvprop or format ask for, this answers only revision ids in XML,
		// unlike the MediaWiki API, which follows them.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><api><query><pages>");
		if (article == null) {
			xml.append("<page ns=\"0\" missing=\"\" />");
		} else {
			String[] idAndTitle = article.getName().split("_", 2);
			xml.append("<page pageid=\"" + idAndTitle[0] + "\" ns=\"0\" title=\"" + idAndTitle[1].replace('_', ' ').replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"><revisions>");
			// rvlimit=max fails here, because it must be a number, while the MediaWiki API accepts
			// it.
			int limit = Integer.parseInt(params.getOrDefault("rvlimit", "10"));
			int count = 0;
			for (String[] rev : revisions(article)) {
				long id = Long.parseLong(rev[0]);
				if (params.containsKey("rvstartid") && id > Long.parseLong(params.get("rvstartid")))
					continue;
				if (params.containsKey("rvendid") && id < Long.parseLong(params.get("rvendid")))
					continue;
				if (params.containsKey("rvstart") && rev[1].compareTo(params.get("rvstart")) > 0)
					continue;
				if (params.containsKey("rvend") && rev[1].compareTo(params.get("rvend")) < 0)
					continue;
				if (count++ == limit)
					break;
				xml.append("<rev revid=\"" + rev[0] + "\" />");
			}
			xml.append("</revisions></page>");
		}
		xml.append("</pages></query></api>");
		reply(exchange, 200, "text/xml; charset=utf-8", xml.toString());
	}

	static void render(HttpExchange exchange) throws IOException {
		String oldid = query(exchange).get("oldid");
		File[] articles = new File(data, language(exchange)).listFiles(File::isDirectory);
		for (File article : articles == null ? new File[0] : articles)
			for (File revision : article.listFiles())
				if (revision.getName().startsWith(oldid + "_")) {
					reply(exchange, 200, "text/html; charset=utf-8", Files.readString(revision.toPath()));
					return;
				}
		reply(exchange, 404, "text/plain", "No revision " + oldid);
	}

	static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
