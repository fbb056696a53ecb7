/*
 * Stand-in for the payment gateway's HTTP services, written from the SDK's callers (app/network/PaymentApi.java and
 * the code that calls it). One JDK HttpServer on 127.0.0.1 answers every PaymentApi path and a bank page per payment;
 * merchants (client code, AES key and IV), pay mode mappings, fee slabs, donations, card BINs and brands, registered
 * UPI ids and merchant keys come from stubs/gateway/gateway-data.json (read from the working directory); transactions
 * and payments are kept in memory. In-process: GatewayStub.start(port), url(), stop(); or run main with a port.
 */
package gateway;

import com.google.gson.*;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.*;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class GatewayStub {

    /** An answer other than 200, with its JSON body. */
    private static final class Fail extends RuntimeException {
        final int code;
        final JsonObject body;

        Fail(int code, JsonObject body) {
            this.code = code;
            this.body = body;
        }
    }

    private static final Gson GSON = new Gson();
    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, JsonObject> txns = new HashMap<>();     // clientTxnId -> transaction
    private final Map<String, JsonObject> payments = new HashMap<>(); // sabpaisaTxnId -> payment attempt
    private long ids = System.currentTimeMillis() / 1000;

    private GatewayStub(int port) throws IOException {
        data = JsonParser.parseString(Files.readString(Paths.get("stubs/gateway/gateway-data.json"))).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static GatewayStub start(int port) throws IOException {
        return new GatewayStub(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Gateway stub at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), UTF_8), out;
        String type = "application/json";
        int code = 200;
        try {
            switch (path) {
                case "/SabPaisa/sabPaisaInit": out = init(form(body, true)).toString(); break;
                case "/SabPaisa/getPaymodeDetails": out = details(form(ex.getRequestURI().getRawQuery(), true)).toString(); break;
                case "/SabPaisa/REST/card/confirmCardTransaction":
                case "/SabPaisa/REST/nb/confirmNbTransaction":
                case "/SabPaisa/REST/cash/confirmCashTransaction":
                case "/SabPaisa/REST/wallet/walletRequest":
                case "/SabPaisa/REST/upi/upItransaction":
                case "/SabPaisa/REST/BQR/confirmBqr":
                case "/SabPaisa/rest/intent/confirmintentupi": out = confirm(path, json(body)).toString(); break;
                case "/": // the stage client at the merchant's stage URL setting; "/upi/intent/" is the epUrl of confirmintentupi
                case "/upi/intent/": out = intent(json(body)).toString(); break;
                case "/getByBinCode/": out = bin(str(json(body), "cardNumber")).toString(); break;
                case "/getCardBrands/": out = obj("cardBrands", data.get("cardBrands")).toString(); break;
                case "/VPA_VALIDATION/vpa/validate": out = obj("valid", vpaKnown(str(json(body), "vpa"))).toString(); break;
                case "/merchant": out = merchant(body).toString(); break;
                case "/SPTxtnEnquiry/getTxnStatusByClientxnId": out = status(json(body)).toString(); break;
                case "/SabPaisa/pgActionTrack": out = track(json(body)).toString(); break;
                default:
                    String[] p = path.split("/");
                    if (p.length < 3 || p.length > 4 || !p[1].equals("bank")) throw fail(404, "No service at " + path);
                    if (p.length == 3) {
                        out = bankPage(payment(p[2]));
                        type = "text/html";
                    } else {
                        ex.getResponseHeaders().add("Location", finish(payment(p[2]), p[3]));
                        code = 302;
                        out = "";
                    }
            }
        } catch (Fail f) {
            code = f.code;
            out = f.body.toString();
        } catch (RuntimeException e) {
            code = 400;
            out = obj("errorMessage", "Bad request: " + e).toString();
        }
        byte[] bytes = out.getBytes(UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    // sabPaisaInit: the encrypted key=value request that PaymentHelper.buildPaymentParams makes becomes a transaction.
    private JsonObject init(Map<String, String> form) {
        JsonObject c = client(form.get("clientCode"));
        Map<String, String> p;
        try {
            p = form(aes(Cipher.DECRYPT_MODE, form.get("encData"), c), false);
        } catch (RuntimeException e) {
            throw fail(400, "encData could not be decrypted");
        }
        String id = p.getOrDefault("clientTxnId", "");
        if (!str(c, "clientCode").equals(p.get("clientCode"))) throw fail(400, "Client code mismatch");
        if (id.isEmpty()) throw fail(400, "clientTxnId missing");
        if (!(Double.parseDouble(p.get("amount")) > 0)) throw fail(400, "Invalid amount");
        if (!p.getOrDefault("callbackUrl", "").matches("https?://.+")) throw fail(400, "callbackUrl missing");
        if (txns.containsKey(id) && str(txns.get(id), "status").equals("SUCCESS")) throw fail(400, "Transaction already paid");
        JsonObject t = GSON.toJsonTree(p).getAsJsonObject();
        t.addProperty("status", "INITIATED");
        t.add("events", new JsonArray());
        txns.put(id, t);
        return obj("clientCode", p.get("clientCode"), "clientTxnId", id, "status", "INITIATED");
    }

    // getPaymodeDetails: the transaction as PaymentDetailsModel, with the client's active mappings.
    private JsonObject details(Map<String, String> query) {
        JsonObject t = txn(query.get("clientCode"), query.get("clientTxnId"), 404), c = client(str(t, "clientCode"));
        JsonObject d = obj("clientId", c.get("clientId"), "clientCode", c.get("clientCode"), "clientName", c.get("clientName"),
                "clientTxnid", str(t, "clientTxnId"), "payerName", str(t, "payerName"), "payerEmail", str(t, "payerEmail"),
                "payerMobNumber", str(t, "payerMobile"), "requestAmount", num(t, "amount"), "donationAmount", 0.0,
                "donationSelectedIndex", new int[0]);
        if (!str(t, "amountType").isEmpty()) d.addProperty("amountType", str(t, "amountType"));
        for (String k : new String[] {"roundOffFlag", "isVpaVerify", "donationFlag", "donationList"}) d.add(k, c.get(k));
        JsonArray mappings = new JsonArray();
        for (JsonElement e : c.getAsJsonArray("activeMapping")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            m.add("feeList", slabs(m));
            m.add("clientId", c.get("clientId"));
            m.add("clientCode", c.get("clientCode"));
            m.add("priority", m.get("id"));
            m.addProperty("imageUrl", "");
            m.addProperty("active", true);
            m.addProperty("selectedAndroid", false);
            m.getAsJsonObject("paymode").addProperty("active", true);
            m.getAsJsonObject("paymode").addProperty("performanceFlag", false);
            mappings.add(m);
        }
        d.add("activeMapping", mappings);
        return d;
    }

    // The payment confirmations: check the transaction and mapping, record the payment, point at its bank page.
    private JsonObject confirm(String path, JsonObject r) {
        JsonObject t = txn(str(r, "clientCode"), str(r, "clientTxnId"), 400), c = client(str(t, "clientCode"));
        if (str(t, "status").equals("SUCCESS")) throw fail(400, "Transaction already paid");
        double amount = num(t, "amount");
        if (Math.abs(num(r, "requestAmount") - amount) > 0.001) throw fail(400, "Amount does not match the transaction");
        JsonObject m = mapping(c, r.has("payMode") ? str(r.getAsJsonObject("payMode"), "paymodeId") : "",
                r.has("endPoint") ? str(r.getAsJsonObject("endPoint"), "bankId") : "");
        if (m == null) throw fail(400, "Pay mode not available for this merchant");
        JsonObject slab = null;
        for (JsonElement e : slabs(m)) {
            JsonObject s = e.getAsJsonObject();
            if (amount >= num(s, "slabFloor") && amount <= num(s, "slabCeiling")) slab = s;
        }
        if (slab == null) throw fail(400, "Amount not allowed for this pay mode");
        String card = path.contains("/card/") ? card(r.getAsJsonObject("cardBean"), c) : null;
        if (path.contains("/upi/") && !vpaKnown(str(r, "udf1"))) throw fail(400, "UPI id not registered");
        double paid = num(r, "paidAmount");
        if (!(paid > 0)) { // the net banking screen sends none: amount, fees forwarded to the payer and donation
            double fee = !str(m, "feeForward").equalsIgnoreCase("Yes") ? 0
                    : charge(slab, "convcharges", "convchargesType", "isTaxApplicableConvcharges", amount)
                    + charge(slab, "endPointcharge", "endPointchargesTypes", "isTaxApplicableEndpointcharges", amount);
            paid = cents(amount + fee + num(r, "donationAmount"));
            if (c.get("roundOffFlag").getAsBoolean()) paid = Math.ceil(paid);
        }
        JsonObject a = payment(t, paid, m, path.contains("/BQR/"));
        if (card != null) a.addProperty("card", card);
        JsonObject out = obj("bankUrl", url() + "bank/" + str(a, "sabpaisaTxnId"), "sabpaisaTxnId", str(a, "sabpaisaTxnId"),
                "clientTxnId", str(t, "clientTxnId"), "clientCode", str(t, "clientCode"), "clientName", c.get("clientName"),
                "txnAmount", paid, "bankName", str(a, "bankName"));
        if (path.contains("/intent/")) {
            out.addProperty("epUrl", url() + "upi/intent");
            out.add("mid", c.get("mid"));
            for (int i = 1; i <= 10; i++) out.addProperty("udf" + i, str(t, "udf" + i));
        }
        return out;
    }

    /** Decrypts and checks the card bean; answers the masked card number. */
    private String card(JsonObject bean, JsonObject c) {
        if (bean == null) throw fail(400, "Card details missing");
        String[] f = new String[5], keys = {"cardNumber", "cardHolderName", "cvv", "expiryMonth", "expiryYear"};
        try {
            for (int i = 0; i < 5; i++) f[i] = aes(Cipher.DECRYPT_MODE, str(bean, keys[i]), c).trim();
        } catch (RuntimeException e) {
            throw fail(400, "Card details could not be read");
        }
        int sum = 0; // Luhn check digit
        for (int i = 0; i < f[0].length(); i++) {
            int d = (f[0].charAt(f[0].length() - 1 - i) - '0') * (i % 2 + 1);
            sum += d > 9 ? d - 9 : d;
        }
        if (!f[0].matches("\\d{12,19}") || sum % 10 != 0) throw fail(400, "Invalid card number");
        if (f[1].isEmpty()) throw fail(400, "Card holder name missing");
        if (!f[2].matches("\\d{3,4}")) throw fail(400, "Invalid CVV");
        if (!f[3].matches("0?[1-9]|1[0-2]") || !f[4].matches("\\d\\d|\\d{4}")) throw fail(400, "Invalid expiry date");
        int year = Integer.parseInt(f[4]) + (f[4].length() == 2 ? 2000 : 0);
        if (YearMonth.of(year, Integer.parseInt(f[3])).isBefore(YearMonth.now())) throw fail(400, "Card expired");
        if (bin(f[0]).has("detail")) throw fail(400, "Card not supported");
        return "XXXXXXXXXXXX" + f[0].substring(f[0].length() - 4);
    }

    /** A fee of a slab: fixed or a percentage of the amount, plus GST where it applies, rounded up to cents. */
    private static double charge(JsonObject slab, String value, String type, String taxed, double amount) {
        double fee = cents(str(slab, type).equalsIgnoreCase("percentage") ? amount * num(slab, value) / 100 : num(slab, value));
        if (slab.get(taxed).getAsBoolean()) {
            fee += str(slab, "gstType").equalsIgnoreCase("percentage") ? fee * num(slab, "gst") / 100 : num(slab, "gst");
        }
        return cents(fee);
    }

    private JsonObject payment(JsonObject t, double paid, JsonObject m, boolean qr) {
        String id = "SP" + ++ids;
        JsonObject a = obj("sabpaisaTxnId", id, "clientTxnId", str(t, "clientTxnId"), "paidAmount", paid, "status", "PENDING",
                "paymentMode", str(m.getAsJsonObject("paymode"), "paymodeName"),
                "bankName", str(m.getAsJsonObject("endpoint"), "bankName"), "qr", qr);
        payments.put(id, a);
        t.addProperty("sabpaisaTxnId", id);
        t.addProperty("paidAmount", paid);
        return a;
    }

    private JsonObject payment(String id) {
        if (!payments.containsKey(id)) throw fail(404, "No payment " + id);
        return payments.get(id);
    }

    // The bank page of a payment; a QR payment's page shows the QR image of its UPI link.
    private String bankPage(JsonObject a) {
        JsonObject t = txns.get(str(a, "clientTxnId")), c = client(str(t, "clientCode"));
        String link = url() + "bank/" + str(a, "sabpaisaTxnId") + "/";
        String qr = !a.get("qr").getAsBoolean() ? "" : "<img alt=\"QR\" src=\"data:image/png;base64," + qr(upiLink(c, t, a, "01")) + "\"/>";
        return "<html><body><h3>" + str(a, "bankName") + "</h3><p>" + str(c, "clientName") + ": INR " + amount(num(a, "paidAmount"))
                + " by " + str(a, "paymentMode") + " " + str(a, "card") + "</p>" + qr + "<p><a id=\"pay\" href=\"" + link
                + "SUCCESS\">Pay</a> <a id=\"decline\" href=\"" + link + "FAILED\">Decline</a></p></body></html>";
    }

    private static String qr(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < m.getWidth(); x++) {
                for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            return Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The payer's choice on the bank page: recorded, then the browser goes to the callback URL with the encrypted reply.
    private String finish(JsonObject a, String result) {
        if (!result.equals("SUCCESS") && !result.equals("FAILED")) throw fail(404, "No such action");
        JsonObject t = txns.get(str(a, "clientTxnId"));
        if (str(a, "status").equals("PENDING")) {
            boolean ok = result.equals("SUCCESS") && !str(t, "status").equals("SUCCESS"); // one success per transaction
            a.addProperty("status", ok ? "SUCCESS" : "FAILED");
            a.addProperty("bankTxnId", "BK" + ++ids);
            a.addProperty("transDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            a.addProperty("sabpaisaMessage", ok ? "Transaction Successful" : "Transaction Failed");
            a.addProperty("bankMessage", ok ? "Approved" : "Declined");
            a.addProperty("responseCode", ok ? "0000" : "0300");
            for (String k : new String[] {"status", "sabpaisaTxnId", "paidAmount", "sabpaisaMessage"}) t.add(k, a.get(k));
        }
        StringBuilder s = new StringBuilder();
        for (String k : ("payerName payerEmail payerMobile clientTxnId payerAddress amount clientCode bankTxnId paidAmount "
                + "paymentMode bankName status sabpaisaTxnId sabpaisaMessage bankMessage transDate responseCode udf1 udf2 udf3 "
                + "udf4 udf5 udf6 udf7 udf8 udf9 udf10 udf11 udf12 udf13 udf14 udf15 udf16 udf17 udf18 udf19 udf20 amountType").split(" ")) {
            String v = str(a.has(k) ? a : t, k).replaceAll("[=&\"\\\\]", "");
            if (!v.isEmpty()) s.append(s.length() > 0 ? "&" : "").append(k).append('=').append(v);
        }
        String callback = str(t, "callbackUrl"), enc = aes(Cipher.ENCRYPT_MODE, s.toString(), client(str(t, "clientCode")));
        return callback + (callback.contains("?") ? "&" : "?") + "encResponse=" + enc.replace("+", "%2B");
    }

    // requestIntentUpi: a upi://pay link for each of the client's apps, its parameters where the two UPI screens read them.
    private JsonObject intent(JsonObject r) {
        JsonObject t = txns.get(str(r, "clientTxnId")), a = payments.get(str(r, "sabpaisaTxnId")), out = new JsonObject();
        if (t == null) throw fail(404, "Unknown transaction");
        JsonObject c = client(str(t, "clientCode")), m = mapping(c, "15", null);
        boolean confirmed = a != null && str(a, "clientTxnId").equals(str(t, "clientTxnId"));
        if (m == null) throw fail(400, "UPI intent not available for this merchant");
        if (!confirmed) a = payment(t, num(r, "txnAmount") > 0 ? num(r, "txnAmount") : num(t, "amount"), m, false);
        for (JsonElement app : c.getAsJsonArray("upiApps")) out.addProperty(app.getAsString(), upiLink(c, t, a, "04"));
        return out;
    }

    /** One order for every answer: app/upi/UpiPaymentFragment reads pa pn mc tr _ am cu; app/checkout's reads up to tn at 8. */
    private static String upiLink(JsonObject c, JsonObject t, JsonObject a, String mode) {
        String pa = "pa=" + str(c, "vpa"), pn = "pn=" + enc(str(c, "clientName")), mc = "mc=" + str(c, "mcc"), md = "mode=" + mode;
        String tr = "tr=" + str(a, "sabpaisaTxnId"), am = "am=" + amount(num(a, "paidAmount")), cu = "cu=INR";
        String tn = "tn=" + enc("Payment " + str(t, "clientTxnId"));
        return "upi://pay?" + String.join("&", pa, pn, mc, tr, md, am, cu, "tid=" + enc(str(t, "clientTxnId")), tn);
    }

    private JsonObject bin(String cardNumber) {
        String bin = cardNumber.replaceAll("\\D", "") + "xxxxxx";
        for (JsonElement e : data.getAsJsonArray("bins")) {
            JsonObject b = e.getAsJsonObject();
            if (bin.substring(0, 6).compareTo(str(b, "from")) >= 0 && bin.substring(0, 6).compareTo(str(b, "to")) <= 0) {
                return obj("card_Brand", b.get("card_Brand"), "card_Brand_Code", b.get("card_Brand_Code"), "card_Type_Code", b.get("card_Type_Code"));
            }
        }
        return obj("card_Brand", "", "detail", "Not found."); // a brand, so that CardPaymentFragment reads the detail
    }

    private boolean vpaKnown(String vpa) {
        return data.getAsJsonArray("vpas").contains(new JsonPrimitive(vpa.trim().toLowerCase(Locale.ROOT)));
    }

    private JsonObject merchant(String multipart) {
        Map<String, String> parts = new HashMap<>();
        Matcher m = Pattern.compile("name=\"([^\"]+)\"[^\\n]*\\n(?:[^\\r\\n]+\\r?\\n)*\\r?\\n(.*?)\\r?\\n--", Pattern.DOTALL).matcher(multipart);
        while (m.find()) parts.put(m.group(1), m.group(2));
        if (data.getAsJsonArray("merchants").contains(GSON.toJsonTree(parts))) {
            return obj("status", "SUCCESS", "message", "Merchant " + parts.get("merchantid") + " initialised");
        }
        throw new Fail(401, obj("status", "FAILED", "message", "Invalid merchant id or secret key"));
    }

    private JsonObject status(JsonObject r) {
        JsonObject t = txn(str(r, "clientCode"), str(r, "clientTxnId"), 404);
        return obj("clientCode", str(t, "clientCode"), "clientTxnId", str(t, "clientTxnId"), "sabpaisaTxnId", str(t, "sabpaisaTxnId"),
                "status", str(t, "status"), "paidAmount", str(t, "paidAmount"), "sabpaisaMessage", str(t, "sabpaisaMessage"));
    }

    private JsonObject track(JsonObject r) {
        txn(str(r, "clientCode"), str(r, "clientTxnId"), 404).getAsJsonArray("events").add(str(r, "action"));
        return obj("status", "RECORDED");
    }

    private JsonObject txn(String clientCode, String clientTxnId, int code) {
        JsonObject t = txns.get(clientTxnId);
        if (t == null || !str(t, "clientCode").equals(clientCode)) throw fail(code, "Unknown transaction " + clientTxnId);
        return t;
    }

    private JsonObject client(String clientCode) {
        for (JsonElement e : data.getAsJsonArray("clients")) if (str(e.getAsJsonObject(), "clientCode").equals(clientCode)) return e.getAsJsonObject();
        throw fail(400, "Unknown client code " + clientCode);
    }

    /** The client's mapping with this pay mode id and bank id (any bank for null). */
    private static JsonObject mapping(JsonObject c, String paymodeId, String bankId) {
        for (JsonElement e : c.getAsJsonArray("activeMapping")) {
            JsonObject m = e.getAsJsonObject();
            if (str(m.getAsJsonObject("paymode"), "paymodeId").equals(paymodeId)
                    && (bankId == null || str(m.getAsJsonObject("endpoint"), "bankId").equals(bankId))) return m;
        }
        return null;
    }

    private JsonArray slabs(JsonObject mapping) {
        return data.getAsJsonObject("feeLists").getAsJsonArray(str(mapping, "feeList")).deepCopy();
    }

    /** AES/CBC/PKCS5 with the client's key and IV as UTF-8 bytes and standard Base64, as PaymentHelper does it. */
    private static String aes(int mode, String text, JsonObject c) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(str(c, "authKey").getBytes(UTF_8), "AES"), new IvParameterSpec(str(c, "authIV").getBytes(UTF_8)));
            return mode == Cipher.ENCRYPT_MODE ? Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(UTF_8)))
                    : new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The pairs of a key=value&... string, URL-decoded or (the decrypted request) as they stand. */
    private static Map<String, String> form(String s, boolean decode) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : (s == null ? "" : s).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) m.put(decode ? URLDecoder.decode(kv[0], UTF_8) : kv[0], decode ? URLDecoder.decode(kv[1], UTF_8) : kv[1]);
        }
        return m;
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static Fail fail(int code, String message) {
        return new Fail(code, obj("errorMessage", message));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double num(JsonObject o, String key) {
        return str(o, key).isEmpty() ? 0 : Double.parseDouble(str(o, key));
    }

    private static double cents(double v) {
        return Math.ceil(Math.round(v * 10000) / 100.0) / 100.0;
    }

    private static String amount(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, UTF_8).replace("+", "%20");
    }
}
