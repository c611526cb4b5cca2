// Stand-in for the YouTube Data API v3, which cannot be reached here: a small HTTP server on
// loopback that answers the search for related videos from catalogue.tsv beside it, and serves
// thumbnail.png for every video's thumbnail URL.
// Alone: java stubs/youtube-api/youtube/YouTubeApiStandIn.java [port] [catalogue]
package youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YouTubeApiStandIn {
    private final HttpServer server;
    private final List<String[]> catalogue;
    private final byte[] thumbnail;

    public YouTubeApiStandIn(Path catalogueFile, int port) throws IOException {
        catalogue = read(catalogueFile);
        thumbnail = Files.readAllBytes(catalogueFile.resolveSibling("thumbnail.png"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/youtube/v3/search", this::search);
        // Every thumbnail path gets the same PNG bytes whatever the video id, unlike YouTube,
        // which serves a separate image for each video.
        server.createContext("/vi/", exchange -> reply(exchange, 200, "image/png", thumbnail));
        server.start();
    }

    /** Rows of a catalogue or playlist file: videoId, title, publishedAt, description. */
    public static List<String[]> read(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                rows.add(Arrays.copyOf(line.split("\t"), 4));
            }
        }
        return rows;
    }

    public String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/youtube/v3/";
    }

    public String thumbnailUrl(String videoId) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/vi/" + videoId + "/mqdefault.png";
    }

    public void stop() {
        server.stop(0);
    }

    private static Set<String> words(String title) {
        return new HashSet<>(Arrays.asList(title.toLowerCase().split("[^\\p{L}\\p{N}]+")));
    }

    /** The catalogue's other videos whose titles share words with the given one's, most first. */
    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        String videoId = query.getOrDefault("relatedToVideoId", "");
        int maxResults = Integer.parseInt(query.getOrDefault("maxResults", "5"));
        Set<String> titleWords = new HashSet<>();
        for (String[] row : catalogue) {
            if (row[0].equals(videoId)) {
                titleWords = words(row[1]);
            }
        }
        Map<String[], Integer> shared = new HashMap<>();
        for (String[] row : catalogue) {
            Set<String> common = words(row[1]);
            common.retainAll(titleWords);
            if (!row[0].equals(videoId) && !common.isEmpty()) {
                shared.put(row, common.size());
            }
        }
        List<String[]> related = new ArrayList<>(shared.keySet());
        related.sort(Comparator.comparing((String[] row) -> -shared.get(row)).thenComparing(catalogue::indexOf));
        StringBuilder json = new StringBuilder("{\"kind\":\"youtube#searchListResponse\",\"items\":[");
        // Each item holds only title, publishedAt, description and a medium thumbnail, where
        // YouTube's snippet also carries channel fields and default and high thumbnails.
        for (String[] row : related.subList(0, Math.min(maxResults, related.size()))) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append("{\"id\":{\"kind\":\"youtube#video\",\"videoId\":").append(quote(row[0]))
                    .append("},\"snippet\":{\"title\":").append(quote(row[1]))
                    .append(",\"publishedAt\":").append(quote(row[2]))
                    .append(",\"description\":").append(quote(row[3]))
                    .append(",\"thumbnails\":{\"medium\":{\"url\":").append(quote(thumbnailUrl(row[0])))
                    .append("}}}}");
        }
        reply(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            quoted.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return quoted.append('"').toString();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path catalogue = Paths.get(args.length > 1 ? args[1] : "stubs/youtube-api/catalogue.tsv");
        System.out.println("YouTube Data API stand-in: " + new YouTubeApiStandIn(catalogue, port).root());
    }
}
