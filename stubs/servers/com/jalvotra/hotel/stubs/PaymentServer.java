/*
 * Stand-in for the payment server at url_payment, a billing service that is not part of this
 * repository. It answers unpaid unless a test's own call to pay() has set it to authorise.
 */
package com.jalvotra.hotel.stubs;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

public class PaymentServer {

    /** The last form that was posted: token_id, price, data_order, trx_type, merchant_id, tipe. */
    public volatile Map<String, String> lastForm;

    private volatile boolean paying;
    private final HttpServer server;

    public PaymentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = BookingServer.readForm(exchange);
            lastForm = form;
            JSONObject reply = new JSONObject();
            try {
                String orderId = new JSONObject(form.get("data_order")).getString("order_id");
                if (paying) {
                    reply.put("status", "authorize");
                    reply.put("msg", new JSONObject()
                            .put("order_id", orderId)
                            .put("gross_amount", form.get("price"))
                            .put("token_id", form.get("token_id")).toString());
                } else {
                    reply.put("status", "deny");
                    reply.put("msg", "Pembayaran " + orderId + " tidak dilakukan");
                }
            } catch (JSONException | NullPointerException e) {
                throw new IOException(e);
            }
            BookingServer.answer(exchange, reply);
        });
        server.start();
    }

    /** Only a test calls this: from then on a payment is authorised. */
    public void pay() {
        paying = true;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
