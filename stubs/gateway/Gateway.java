/*
 * Stand-in for the payment gateway, for the tests and the example: not the real gateway. It checks
 * the merchant's signature, answers signed with its own test key from stubs/keys, and leaves every
 * order unpaid until a test calls pay.
 */
package gateway;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.ralberex.unionpay.SDKConfig;

public class Gateway {

    private static final Map<String, String> amounts = new ConcurrentHashMap<>(); // orderId -> txnAmt
    private static final Map<String, String> paid = new ConcurrentHashMap<>(); // orderId -> queryId
    private static HttpServer server;

    public static void start() throws IOException {
        SDKConfig.getConfig().loadPropertiesFromSrc();
        URI uri = URI.create(SDKConfig.getConfig().getAppRequestUrl());
        server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
        server.createContext(uri.getPath(), Gateway::handle);
        server.start();
    }

    public static void stop() {
        server.stop(0);
    }

    /** Marks the order paid; returns the signed notification posted to backUrl, as a servlet's parameter map. */
    public static Map<String, String[]> pay(String orderId) throws Exception {
        String queryId = newId();
        paid.put(orderId, queryId);
        Map<String, String> fields = new HashMap<>(Map.of("orderId", orderId, "queryId", queryId, "txnAmt", amounts.get(orderId), "respCode", "00"));
        Map<String, String[]> notification = new HashMap<>();
        signed(fields).forEach((k, v) -> notification.put(k, new String[] {v}));
        return notification;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> req = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            req.put(kv[0], URLDecoder.decode(kv[1], UTF_8));
        }
        Map<String, String> rsp = new HashMap<>();
        String orderId = req.get("orderId"), txnType = req.get("txnType"), respCode = "34";
        try {
            if (!verify(req)) {
                respCode = "11";
            } else if ("01".equals(txnType)) {
                amounts.put(orderId, req.get("txnAmt"));
                rsp.put("tn", newId());
                respCode = "00";
            } else if ("00".equals(txnType) && amounts.containsKey(orderId)) {
                rsp.put("origRespCode", "05"); // 05: not paid yet
                if (paid.containsKey(orderId)) {
                    rsp.put("queryId", paid.get(orderId));
                    rsp.put("origRespCode", "00");
                }
                respCode = "00";
            } else if ("04".equals(txnType) && paid.containsValue(req.get("origQryId"))) {
                respCode = "00";
            }
            rsp.put("respCode", respCode);
            StringBuilder body = new StringBuilder();
            signed(rsp).forEach((k, v) -> body.append(body.length() == 0 ? "" : "&").append(k).append('=').append(v));
            byte[] bytes = body.toString().getBytes(UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    private static boolean verify(Map<String, String> req) {
        try (InputStream in = new FileInputStream("stubs/keys/merchant.cer")) {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(in));
            signature.update(digest(req));
            return signature.verify(Base64.getDecoder().decode(req.get("signature")));
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> signed(Map<String, String> fields) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/keys/gateway.p12")) {
            keyStore.load(in, "123456".toCharArray());
        }
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign((PrivateKey) keyStore.getKey("gateway", "123456".toCharArray()));
        signature.update(digest(fields));
        Map<String, String> signed = new TreeMap<>(fields);
        signed.put("signature", Base64.getEncoder().encodeToString(signature.sign()));
        return signed;
    }

    /** The signed text: fields but signature, sorted by key, as key=value joined by &; its SHA-1 in hex. */
    private static byte[] digest(Map<String, String> fields) throws Exception {
        StringBuilder text = new StringBuilder();
        new TreeMap<>(fields).forEach((k, v) -> {
            if (!"signature".equals(k)) {
                text.append(text.length() == 0 ? "" : "&").append(k).append('=').append(v);
            }
        });
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes(UTF_8))).getBytes(UTF_8);
    }

}
