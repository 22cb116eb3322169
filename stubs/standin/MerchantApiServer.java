/*
 * Stand-in for the merchant API behind com.obritia.data.remote.ApiEndPoint, which can't be reached
 * here. A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) serving the six endpoints
 * under /v1/merchant/ from data kept in memory, seeded from stubs/standin/merchant-api.json. Every
 * call carries the Bearer ID token of the sign-in stand-in, whose uid and claims identify the caller.
 * Statements and receipts are "sent" by writing one file per message into the folder target/outbox.
 * The card terminal stand-in records approved purchases and voids through recordPurchase/recordVoid.
 * Times come from Instant.now(): under Robolectric, System.currentTimeMillis() follows the test clock.
 */
package standin;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class MerchantApiServer {

    private static final String DATA = "stubs/standin/merchant-api.json";
    private static final File OUTBOX = new File("target/outbox");
    private static final String PATH = "/v1/merchant/";
    private static final String CLAIM = "merchant_tw_user_id";
    /** Newest first; equal dates by _id, highest first. */
    private static final Comparator<JSONObject> NEWEST_FIRST = Comparator
            .comparingLong((JSONObject t) -> t.optLong("date")).thenComparing(t -> t.optString("_id")).reversed();

    private static MerchantApiServer running;

    private final HttpServer http;
    /** tw_user_id -> {login, password, merchant_id | supervisor, account_holder_id}. */
    private final Map<String, JSONObject> twUsers = new LinkedHashMap<>();
    private final List<JSONObject> eterminals = new ArrayList<>();
    private final List<JSONObject> transactions = new ArrayList<>();
    private final Set<String> voided = new HashSet<>();
    private long lastRrn;
    private int lastId;
    private int sent;

    /**
     * Starts the server once per JVM, seeded from the data file; later calls return the running one.
     */
    public static synchronized MerchantApiServer start() throws IOException {
        if (running == null) {
            try {
                running = new MerchantApiServer(new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                throw new IOException("Unreadable " + DATA, e);
            }
        }
        return running;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/v1/";
    }

    private MerchantApiServer(JSONObject data) throws IOException, JSONException {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        JSONArray holders = data.getJSONArray("account_holders");
        for (int i = 0; i < holders.length(); i++) {
            JSONObject holder = holders.getJSONObject(i);
            Map<String, Object> twUserIds = new LinkedHashMap<>();
            JSONArray users = holder.getJSONArray("tw_users");
            for (int j = 0; j < users.length(); j++) {
                JSONObject user = users.getJSONObject(j).put("account_holder_id", holder.getString("id"));
                twUsers.put(user.getString("tw_user_id"), user);
                twUserIds.put(user.getString("tw_user_id"), user.optBoolean("supervisor"));
            }
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("name", holder.getString("name"));
            doc.put("tw_user_ids", twUserIds);
            db.collection("cr_account_holders").document(holder.getString("id")).set(doc);
        }

        JSONArray terminals = data.getJSONArray("eterminals");
        Map<String, String> merchantOfTerminal = new HashMap<>();
        for (int i = 0; i < terminals.length(); i++) {
            eterminals.add(terminals.getJSONObject(i));
            merchantOfTerminal.put(terminals.getJSONObject(i).getString("eterminal_id"), terminals.getJSONObject(i).getString("merchant_id"));
        }

        JSONArray columns = data.getJSONArray("transaction_columns");
        JSONArray rows = data.getJSONArray("transactions");
        List<JSONObject> seeded = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject t = new JSONObject();
            for (int c = 0; c < columns.length(); c++) t.put(columns.getString(c), rows.getJSONArray(i).get(c));
            t.put("date", Instant.parse(t.getString("date")).toEpochMilli());
            t.put("basic_amount", t.getDouble("basic_amount"));
            t.put("merchant_id", merchantOfTerminal.get(t.getString("terminal_id")));
            t.put("amount_sign", "+");
            lastRrn = Math.max(lastRrn, Long.parseLong(t.getString("rrn")));
            seeded.add(t);
        }
        seeded.sort(Comparator.comparingLong(t -> t.optLong("date")));
        for (JSONObject t : seeded) add(t);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            String uid = auth.createAccount(account.getString("email"), account.getString("password"));
            if (account.has("tw_user_id")) {
                auth.setCustomUserClaims(uid, Collections.singletonMap(CLAIM, account.getString("tw_user_id")));
            }
            db.collection("cr_users").document(uid).set(toMap(account.getJSONObject("profile")));
        }

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "merchant-api");
            t.setDaemon(true);
            return t;
        }));
        http.createContext(PATH, this::handle);
        http.start();
    }

    // ---- terminal support (called by the card terminal stand-in) ----

    /**
     * Records an approved purchase (amount in the currency's minor units) as the newest transaction
     * and returns its rrn.
     */
    public synchronized String recordPurchase(String merchantId, String terminalId, long amount, String currencyNumeric) {
        JSONObject t = newTransaction(merchantId, terminalId, amount, currencyNumeric, "002", "+");
        return t.optString("rrn");
    }

    /**
     * Records a void of the merchant's purchase with that rrn and amount, if it exists and is not
     * voided yet; answers whether it did.
     */
    public synchronized boolean recordVoid(String merchantId, String terminalId, String rrn, long amount, String currencyNumeric) {
        for (JSONObject t : transactions) {
            if (t.optString("merchant_id").equals(merchantId) && t.optString("rrn").equals(rrn)
                    && t.optString("service_id").equals("002") && !voided.contains(t.optString("_id"))
                    && minorUnits(t.optDouble("basic_amount"), t.optString("currency")) == amount) {
                voided.add(t.optString("_id"));
                JSONObject reversal = newTransaction(merchantId, terminalId, amount, currencyNumeric, "291", "-");
                try {
                    reversal.putOpt("masked_pan", t.opt("masked_pan"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return true;
            }
        }
        return false;
    }

    private JSONObject newTransaction(String merchantId, String terminalId, long amount, String currencyNumeric, String serviceId, String sign) {
        try {
            JSONObject t = new JSONObject()
                    .put("rrn", String.format("%012d", ++lastRrn))
                    .put("date", Instant.now().toEpochMilli())
                    .put("basic_amount", amount / Math.pow(10, fractionDigits(currencyNumeric)))
                    .put("currency", currencyNumeric)
                    .put("amount_sign", sign)
                    .put("service_id", serviceId)
                    .put("merchant_id", merchantId)
                    .put("terminal_id", terminalId);
            add(t);
            return t;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void add(JSONObject t) throws JSONException {
        lastId++;
        t.put("_id", String.format("%08d", lastId));
        t.put("transaction_id", String.format("TRX%09d", lastId));
        transactions.add(t);
        transactions.sort(NEWEST_FIRST);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Map<String, Object> caller = authorization == null || !authorization.startsWith("Bearer ") ? null
                    : FirebaseAuth.getInstance().verifyIdToken(authorization.substring("Bearer ".length()));
            String body = read(exchange.getRequestBody());
            JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            if (caller == null) throw new Refused(401, "401", "ID token missing or not valid");
            synchronized (this) {
                reply = answer(exchange.getRequestURI().getPath().substring(PATH.length()), caller, request);
            }
        } catch (Refused e) {
            status = e.status;
            reply = reply(e.respCode, e.getMessage());
        } catch (JSONException e) {
            status = 400;
            reply = reply("400", "Bad request: " + e.getMessage());
        } catch (RuntimeException | IOException e) {
            status = 500;
            reply = reply("500", e.toString());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String endpoint, Map<String, Object> caller, JSONObject request) throws JSONException, Refused, IOException {
        if (endpoint.equals("authenticate")) {
            for (JSONObject user : twUsers.values()) {
                if (user.getString("login").equals(request.optString("login"))
                        && user.getString("password").equals(request.optString("password"))) {
                    FirebaseAuth.getInstance().setCustomUserClaims((String) caller.get("uid"),
                            Collections.singletonMap(CLAIM, user.getString("tw_user_id")));
                    return reply("000", "Authentification réussie");
                }
            }
            throw new Refused(401, "01003", "Login ou mot de passe incorrect");
        }

        JSONObject user = twUsers.get(String.valueOf(caller.get(CLAIM)));
        if (user == null) throw new Refused(403, "403", "Compte non rattaché à un commerçant");
        Set<String> merchants = merchantsOf(user);

        switch (endpoint) {
            case "get-eterminal": {
                JSONArray list = new JSONArray();
                for (JSONObject e : eterminals) if (merchants.contains(e.getString("merchant_id"))) list.put(e);
                return reply("000", list);
            }
            case "get-transaction-list": {
                int pageSize = request.optInt("pageSize", Integer.MAX_VALUE);
                JSONArray list = new JSONArray();
                for (JSONObject t : select(merchants, request)) {
                    if (list.length() == pageSize) break;
                    list.put(t);
                }
                return reply("000", list);
            }
            case "get-total-transactions": {
                double total = 0;
                List<JSONObject> selected = select(merchants, request);
                for (JSONObject t : selected) total += ("-".equals(t.optString("amount_sign")) ? -1 : 1) * t.getDouble("basic_amount");
                return reply("000", new JSONObject().put("total_amount", total).put("number_of_transactions", selected.size()));
            }
            case "send-statement": {
                JSONArray contacts = request.getJSONArray("contacts");
                List<JSONObject> selected = select(merchants, request.getJSONObject("query"));
                StringBuilder text = new StringBuilder("rrn;date;merchant_id;terminal_id;service_id;amount;currency\n");
                for (JSONObject t : selected) {
                    text.append(t.getString("rrn")).append(';').append(Instant.ofEpochMilli(t.getLong("date"))).append(';')
                            .append(t.getString("merchant_id")).append(';').append(t.getString("terminal_id")).append(';')
                            .append(t.getString("service_id")).append(';').append(amount(t))
                            .append(';').append(alphabetic(t.getString("currency"))).append('\n');
                }
                List<String> to = new ArrayList<>();
                for (int i = 0; i < contacts.length(); i++) to.add(contacts.getString(i));
                send("statement", to, "Relevé des transactions (" + selected.size() + ")", text.toString());
                return reply("000", "Relevé envoyé");
            }
            case "edit-receipt": {
                JSONObject contactInfos = request.getJSONObject("contactInfos");
                for (JSONObject t : transactions) {
                    if (merchants.contains(t.getString("merchant_id")) && t.getString("rrn").equals(request.optString("rrn"))
                            && t.getString("merchant_id").equals(request.optString("merchantId"))
                            && t.getString("terminal_id").equals(request.optString("terminalId"))) {
                        List<String> to = new ArrayList<>();
                        if (!contactInfos.optString("email").isEmpty()) to.add(contactInfos.getString("email"));
                        if (!contactInfos.optString("mobile_number").isEmpty()) to.add("SMS " + contactInfos.getString("mobile_number"));
                        String text = (request.optBoolean("isDuplicata") ? "DUPLICATA\n" : "")
                                + "Commerçant: " + t.getString("merchant_id") + "\nTerminal: " + t.getString("terminal_id")
                                + "\nRRN: " + t.getString("rrn") + "\nDate: " + Instant.ofEpochMilli(t.getLong("date"))
                                + "\nService: " + t.getString("service_id") + (voided.contains(t.getString("_id")) ? " (annulée)" : "")
                                + "\nMontant: " + amount(t) + " " + alphabetic(t.getString("currency"))
                                + "\nCarte: " + t.optString("masked_pan") + "\n";
                        send("receipt", to, "Reçu de transaction " + t.getString("rrn"), text);
                        return reply("000", "Reçu envoyé");
                    }
                }
                throw new Refused(404, "404", "Transaction introuvable");
            }
            default:
                throw new Refused(404, "404", "Unknown endpoint " + endpoint);
        }
    }

    /**
     * A supervisor sees every merchant of its account holder; another tw user only its own.
     */
    private Set<String> merchantsOf(JSONObject user) throws JSONException {
        Set<String> merchants = new HashSet<>();
        if (user.optBoolean("supervisor")) {
            for (JSONObject e : eterminals) {
                if (e.getString("account_holder_id").equals(user.getString("account_holder_id"))) merchants.add(e.getString("merchant_id"));
            }
        } else {
            merchants.add(user.getString("merchant_id"));
        }
        return merchants;
    }

    /**
     * The merchants' transactions, newest first, by rrn or within [startDate, endDate]; with a
     * startAfter cursor, endDate is the cursor's date and only the ones after the cursor come.
     */
    private List<JSONObject> select(Set<String> merchants, JSONObject request) {
        String rrn = request.optString("rrn", null);
        String startAfter = request.optString("startAfter", null);
        long startDate = request.optLong("startDate", Long.MIN_VALUE);
        long endDate = request.optLong("endDate", Long.MAX_VALUE);
        List<JSONObject> selected = new ArrayList<>();
        for (JSONObject t : transactions) {
            long date = t.optLong("date");
            if (!merchants.contains(t.optString("merchant_id"))) continue;
            if (rrn != null && !rrn.equals(t.optString("rrn"))) continue;
            if (date < startDate) continue;
            if (startAfter != null ? date > endDate || date == endDate && t.optString("_id").compareTo(startAfter) >= 0 : date > endDate) continue;
            selected.add(t);
        }
        return selected;
    }

    private void send(String kind, List<String> to, String subject, String text) throws IOException {
        Files.createDirectories(OUTBOX.toPath());
        File file = new File(OUTBOX, kind + "-" + Instant.now().toEpochMilli() + "-" + (++sent) + ".txt");
        Files.write(file.toPath(), ("To: " + String.join(", ", to) + "\nSubject: " + subject + "\n\n" + text).getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject reply(String respCode, Object message) {
        try {
            return new JSONObject().put("respCode", respCode).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
        return bytes.toString(StandardCharsets.UTF_8.name());
    }

    private static Currency currency(String numeric) {
        for (Currency c : Currency.getAvailableCurrencies()) {
            if (c.getNumericCode() == Integer.parseInt(numeric)) return c;
        }
        throw new IllegalArgumentException("Unknown currency " + numeric);
    }

    private static int fractionDigits(String numeric) {
        return Math.max(0, currency(numeric).getDefaultFractionDigits());
    }

    private static String alphabetic(String numeric) {
        return currency(numeric).getCurrencyCode();
    }

    private static String amount(JSONObject t) {
        return t.optString("amount_sign") + String.format(java.util.Locale.ROOT, "%." + fractionDigits(t.optString("currency")) + "f", t.optDouble("basic_amount"));
    }

    private static long minorUnits(double amount, String numeric) {
        return Math.round(amount * Math.pow(10, fractionDigits(numeric)));
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
        }
        return map;
    }

    private static class Refused extends Exception {
        final int status;
        final String respCode;

        Refused(int status, String respCode, String message) {
            super(message);
            this.status = status;
            this.respCode = respCode;
        }
    }
}
