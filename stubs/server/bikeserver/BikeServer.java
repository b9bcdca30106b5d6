// Stand-in for the bike-share server (not to be had here): a small HTTP server on 127.0.0.1 that
// serves the stations of a data file (stubs/stations.csv), read again at each request:
//   GET    /api/checkdb.php?c=CITY&v=SECONDS  the station database (SQLite) if v is older than the data file, else 302
//   GET    /api?json&c=CITY                   the states: [{"id":1,"available":5,"free":10}, ...]
//   POST   /api/alert.php?c=CITY&s=ID&r=REGID records an alert; DELETE removes it; unknown station: 404
// Unknown city: 404. The app's URLs name http://bikes.example: point the JVM's http.proxyHost and
// http.proxyPort at this server.
package bikeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BikeServer {

    public static final String CITY = "nancy";

    private final HttpServer server;
    private final File stationsFile;
    private final Map<Long, Set<String>> alerts = new HashMap<>();

    public BikeServer(File stationsFile) throws IOException {
        this.stationsFile = stationsFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The registration ids holding an alert on the station. */
    public synchronized Set<String> alerts(long stationId) {
        return new HashSet<>(alerts.getOrDefault(stationId, Set.of()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            List<String[]> stations = readStations();
            if (!CITY.equals(query.get("c"))) {
                send(exchange, 404, new byte[0]);
            } else if (path.equals("/api/checkdb.php")) {
                long version = Long.parseLong(query.getOrDefault("v", "0"));
                if (version < stationsFile.lastModified() / 1000) {
                    send(exchange, 200, database(stations));
                } else {
                    send(exchange, 302, new byte[0]);
                }
            } else if (path.equals("/api") && query.containsKey("json")) {
                StringBuilder json = new StringBuilder("[");
                for (String[] station : stations) {
                    json.append(json.length() > 1 ? "," : "").append(String.format(
                            "{\"id\":%s,\"available\":%s,\"free\":%s}", station[0], station[4], station[5]));
                }
                send(exchange, 200, json.append("]").toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/alert.php")) {
                send(exchange, alert(exchange.getRequestMethod(), stations, query), new byte[0]);
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized int alert(String method, List<String[]> stations, Map<String, String> query) {
        String registrationId = query.get("r");
        String station = query.get("s");
        if (registrationId == null || registrationId.isEmpty()) {
            return 400;
        }
        if (station == null || stations.stream().noneMatch(s -> s[0].equals(station))) {
            return 404;
        }
        Set<String> ids = alerts.computeIfAbsent(Long.valueOf(station), k -> new HashSet<>());
        if (method.equals("POST")) {
            ids.add(registrationId);
        } else if (method.equals("DELETE")) {
            ids.remove(registrationId);
        } else {
            return 405;
        }
        return 200;
    }

    /** The data file's stations: id, name, latitude, longitude, available bikes, free places. */
    private List<String[]> readStations() throws IOException {
        List<String[]> stations = new ArrayList<>();
        for (String line : Files.readAllLines(stationsFile.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                stations.add(line.split(";"));
            }
        }
        return stations;
    }

    /** A SQLite file with the STATION table that the app's StationDao reads. */
    private static byte[] database(List<String[]> stations) throws Exception {
        File file = File.createTempFile("stations", ".db");
        try {
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath())) {
                connection.createStatement().execute("CREATE TABLE STATION (_id INTEGER PRIMARY KEY, NAME TEXT, "
                        + "LATITUDE REAL, LONGITUDE REAL, AVAILABLE_BIKES INTEGER NOT NULL, FREE_PLACES INTEGER NOT NULL)");
                PreparedStatement insert = connection.prepareStatement("INSERT INTO STATION VALUES (?, ?, ?, ?, ?, ?)");
                for (String[] station : stations) {
                    insert.setLong(1, Long.parseLong(station[0]));
                    insert.setString(2, station[1]);
                    insert.setDouble(3, Double.parseDouble(station[2]));
                    insert.setDouble(4, Double.parseDouble(station[3]));
                    insert.setInt(5, Integer.parseInt(station[4]));
                    insert.setInt(6, Integer.parseInt(station[5]));
                    insert.executeUpdate();
                }
            }
            return Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                String[] pair = part.split("=", 2);
                query.put(pair[0], pair.length > 1 ? java.net.URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
