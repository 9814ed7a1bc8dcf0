/*
 * Replacement for the hotel's booking server, which is not part of this repository: it answers
 * getrequestkey on 127.0.0.1 as the payment screen expects, with its own settings below.
 */
package com.jalvotra.hotel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BookingServer {

    public static final String KEYID = "hotel-app-key";
    public static final String MERCHANT_ID = "M-7001";
    public static final String DEV_CLIENT_KEY = "dev-client-7001";
    public static final String PROD_CLIENT_KEY = "prod-client-7001";

    /** The bookings that were registered, by booking code: the form that was posted. */
    public final Map<String, Map<String, String>> bookings = new ConcurrentHashMap<>();

    private final AtomicInteger sequence = new AtomicInteger();
    private final HttpServer server;

    public BookingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/getrequestkey", exchange -> {
            Map<String, String> form = readForm(exchange);
            JSONObject reply = new JSONObject();
            try {
                reply.put("status", "failed");
                if (!KEYID.equals(form.get("keyid"))) {
                    reply.put("msg", "keyid tidak dikenal");
                } else if (!isBooking(form.get("dataorder"))) {
                    reply.put("msg", "dataorder bukan data booking");
                } else {
                    String kodeBooking = "BK" + Long.toString(System.currentTimeMillis(), 36).toUpperCase()
                            + sequence.incrementAndGet();
                    bookings.put(kodeBooking, form);
                    reply.put("status", "success");
                    reply.put("msg", new JSONObject()
                            .put("merchant_id", MERCHANT_ID)
                            .put("dev_client_key", DEV_CLIENT_KEY)
                            .put("prod_client_key", PROD_CLIENT_KEY)
                            .put("kode_booking", kodeBooking).toString());
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            answer(exchange, reply);
        });
        server.start();
    }

    /** The URL that url_service takes: getrequestkey is appended to it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A booking names who books, the stay and the room type, and a whole positive total. */
    private static boolean isBooking(String dataorder) {
        try {
            JSONObject booking = new JSONObject(dataorder);
            for (String field : new String[] {"nama_pemesan", "tgl_checkin", "tgl_checkout", "kode_jenis"}) {
                if (booking.optString(field).isEmpty()) {
                    return false;
                }
            }
            return Long.parseLong(booking.getString("grandtotal")) > 0;
        } catch (JSONException | NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void answer(HttpExchange exchange, JSONObject reply) throws IOException {
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
