/*
 * Stand-in for the QuickBase online service, which can't be reached here: a small server on
 * 127.0.0.1 that keeps its tables in memory and answers the XML API calls that the library sends.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves POST /db/main (API_Authenticate) and POST /db/<dbid> (API_AddRecord, API_EditRecord,
 * API_DoQuery). A table is made on its first use; record ids count from 1 in each table and are
 * also field 3.
 */
public class QuickBaseStandIn {

    /**
     * One query clause, {fid.OP.'value'}, and the AND or OR that may follow it.
     */
    private static final Pattern CLAUSE = Pattern
            .compile("\\{(\\d+)\\.(EX|XEX|CT)\\.'([^']*)'\\}\\s*(?:(AND|OR)\\s*)?");

    private final HttpServer server;

    private final String username;

    private final String password;

    private final String appToken;

    /**
     * Tickets stay valid until the server stops, whereas tickets from the QuickBase service expire
     * after a set number of hours.
     */
    private final Set<String> tickets = new HashSet<>();

    private final Map<String, List<Map<Integer, String>>> tables = new HashMap<>();

    /**
     * Port 0 takes a free port; a null appToken means the application needs none.
     */
    public QuickBaseStandIn(int port, String username, String password, String appToken)
            throws IOException {
        this.username = username;
        this.password = password;
        this.appToken = appToken;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/db/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Arguments: port, username, password and an optional app token. Serves until killed.
     */
    public static void main(String[] args) throws IOException {
        QuickBaseStandIn standIn = new QuickBaseStandIn(Integer.parseInt(args[0]), args[1],
                args[2], args.length > 3 ? args[3] : null);
        standIn.start();
        System.out.println("Serving; set qb.url=http://127.0.0.1:" + standIn.getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestHeaders().getFirst("QUICKBASE-ACTION");
        StringBuilder reply = new StringBuilder();
        String error;
        try {
            Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody()).getDocumentElement();
            synchronized (tables) {
                error = answer(action, exchange.getRequestURI().getPath().substring(4), request,
                        reply);
            }
        } catch (Exception e) {
            error = "Bad request: " + e;
            reply.setLength(0);
        }
        byte[] bytes = ("<qdbapi><action>" + escape(action) + "</action><errcode>"
                + (error == null ? 0 : 1) + "</errcode><errtext>"
                + escape(error == null ? "No error" : error) + "</errtext>" + reply + "</qdbapi>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Carries out one call and writes its reply elements; returns the error text, or null.
     */
    private String answer(String action, String dbId, Element request, StringBuilder reply) {
        if (dbId.equals("main") && "API_Authenticate".equals(action)) {
            if (!username.equals(text(request, "username"))
                    || !password.equals(text(request, "password"))) {
                return "Invalid username or password";
            }
            String ticket = UUID.randomUUID().toString();
            tickets.add(ticket);
            reply.append("<ticket>").append(ticket).append("</ticket>");
            return null;
        }
        if (!tickets.contains(text(request, "ticket"))) {
            return "Invalid ticket";
        }
        if (appToken != null && !appToken.equals(text(request, "apptoken"))) {
            return "Invalid application token";
        }
        // A dbid seen for the first time gets a new empty table here, whereas the QuickBase
        // service refuses a dbid that names no table.
        List<Map<Integer, String>> table = tables.computeIfAbsent(dbId, id -> new ArrayList<>());
        Map<Integer, String> record = new HashMap<>();
        int rid = table.size() + 1;
        switch (action) {
        case "API_AddRecord":
            table.add(record);
            break;
        case "API_EditRecord":
            rid = Integer.parseInt(text(request, "rid"));
            if (rid < 1 || rid > table.size()) {
                return "No record with rid " + rid;
            }
            record = table.get(rid - 1);
            break;
        case "API_DoQuery":
            query(table, request, reply);
            return null;
        default:
            return "Unknown action " + action;
        }
        NodeList fields = request.getElementsByTagName("field");
        for (int i = 0; i < fields.getLength(); i++) {
            Element field = (Element) fields.item(i);
            record.put(Integer.valueOf(field.getAttribute("fid")), field.getTextContent());
        }
        record.put(3, String.valueOf(rid));
        reply.append("<rid>").append(rid).append("</rid>");
        return null;
    }

    /**
     * Writes the records that match <query>, sorted by <slist>, cut by <options>, with the fields
     * of <clist>.
     */
    private static void query(List<Map<Integer, String>> table, Element request,
            StringBuilder reply) {
        String query = text(request, "query");
        matches(new HashMap<>(), query); // a query it can't read is refused on an empty table too
        List<Map<Integer, String>> rows = new ArrayList<>();
        for (Map<Integer, String> record : table) {
            if (matches(record, query)) {
                rows.add(record);
            }
        }
        int num = Integer.MAX_VALUE;
        int skip = 0;
        boolean descending = false;
        for (String option : split(text(request, "options"))) {
            if (option.startsWith("num-")) {
                num = Integer.parseInt(option.substring(4));
            } else if (option.startsWith("skp-")) {
                skip = Integer.parseInt(option.substring(4));
            } else {
                descending |= option.equals("sortorder-D");
            }
        }
        Comparator<Map<Integer, String>> order = (a, b) -> 0;
        for (String fid : split(text(request, "slist"))) {
            order = order.thenComparing(record -> record.getOrDefault(Integer.valueOf(fid), ""),
                    QuickBaseStandIn::compareValues);
        }
        rows.sort(descending ? order.reversed() : order);
        int from = Math.min(skip, rows.size());
        int to = from + Math.min(num, rows.size() - from);
        String[] clist = split(text(request, "clist"));
        for (Map<Integer, String> record : rows.subList(from, to)) {
            reply.append("<record>");
            for (String fid : clist) {
                String text = record.getOrDefault(Integer.valueOf(fid), "");
                reply.append("<f id=\"").append(fid).append("\">").append(escape(text))
                        .append("</f>");
            }
            reply.append("</record>");
        }
    }

    /**
     * Clauses joined by AND bind tighter than OR; no query matches every record.
     */
    private static boolean matches(Map<Integer, String> record, String query) {
        query = query == null ? "" : query.trim();
        Matcher clause = CLAUSE.matcher(query);
        boolean any = query.isEmpty();
        boolean all = true;
        int end = 0;
        String joiner = null;
        while (end < query.length() && clause.find(end) && clause.start() == end) {
            String value = record.getOrDefault(Integer.valueOf(clause.group(1)), "");
            String op = clause.group(2);
            // Only EX, XEX and CT are understood here, and a query with any other operator is
            // refused; the QuickBase service accepts many more, such as SW, LT and GT.
            all &= op.equals("CT") ? value.contains(clause.group(3))
                    : value.equals(clause.group(3)) == op.equals("EX");
            joiner = clause.group(4);
            if (!"AND".equals(joiner)) {
                any |= all;
                all = true;
            }
            end = clause.end();
        }
        if (end != query.length() || joiner != null) {
            throw new IllegalArgumentException("Cannot read query " + query);
        }
        return any;
    }

    /**
     * Numbers compare as numbers, other text as text.
     */
    private static int compareValues(String a, String b) {
        try {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private static String[] split(String dotted) {
        return dotted == null ? new String[0] : dotted.split("\\.");
    }

    private static String text(Element request, String name) {
        NodeList nodes = request.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;");
    }
}
