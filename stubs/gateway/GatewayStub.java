/*
 * Stand-in for the payment gateway's HTTP services, written from the SDK's callers (app/network/PaymentApi.java and
 * the code that calls it), not from the gateway itself. One JDK HttpServer on 127.0.0.1 answers every PaymentApi path
 * plus its own bank page; the merchants (client code, AES key and IV), pay mode mappings with fee slabs and donations,
 * card BIN ranges and brands, registered UPI ids and merchant keys come from stubs/gateway/gateway-data.json, read from
 * the working directory. Transactions and payment attempts are kept in memory. Start it in-process with
 * GatewayStub.start(port), or from the command line: GatewayStub PORT. The answer shapes are listed in the README.
 */
package gateway;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class GatewayStub {

    /** An answer other than 200: the status code and the JSON body. */
    private static final class Fail extends RuntimeException {
        final int code;
        final JsonObject body;

        Fail(int code, String message) {
            this(code, obj("errorMessage", message));
        }

        Fail(int code, JsonObject body) {
            super(body.toString());
            this.code = code;
            this.body = body;
        }
    }

    private static final Gson GSON = new Gson();
    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, JsonObject> txns = new HashMap<>();     // clientTxnId -> transaction
    private final Map<String, JsonObject> attempts = new HashMap<>(); // sabpaisaTxnId -> payment attempt
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() / 1000);

    private GatewayStub(int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/gateway/gateway-data.json")), UTF_8))
                .getAsJsonObject();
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
        GatewayStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Gateway stub listening on " + stub.url());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        int code = 200;
        String type = "application/json";
        String out;
        try {
            switch (path) {
                case "/SabPaisa/sabPaisaInit": out = init(form(body)).toString(); break;
                case "/SabPaisa/getPaymodeDetails": out = details(form(ex.getRequestURI().getRawQuery())).toString(); break;
                case "/SabPaisa/REST/card/confirmCardTransaction":
                case "/SabPaisa/REST/nb/confirmNbTransaction":
                case "/SabPaisa/REST/cash/confirmCashTransaction":
                case "/SabPaisa/REST/wallet/walletRequest":
                case "/SabPaisa/REST/upi/upItransaction":
                case "/SabPaisa/REST/BQR/confirmBqr":
                case "/SabPaisa/rest/intent/confirmintentupi": out = confirm(path, json(body)).toString(); break;
                case "/":
                case "/upi/intent":
                case "/upi/intent/": out = intent(json(body)).toString(); break;
                case "/getByBinCode/": out = bin(str(json(body), "cardNumber")).toString(); break;
                case "/getCardBrands/": out = obj("cardBrands", data.get("cardBrands")).toString(); break;
                case "/VPA_VALIDATION/vpa/validate": out = obj("valid", vpaKnown(str(json(body), "vpa"))).toString(); break;
                case "/merchant": out = merchant(body).toString(); break;
                case "/SPTxtnEnquiry/getTxnStatusByClientxnId": out = status(json(body)).toString(); break;
                case "/SabPaisa/pgActionTrack": out = track(json(body)).toString(); break;
                default:
                    String[] parts = path.split("/");
                    if (parts.length == 3 && parts[1].equals("bank")) {
                        out = bankPage(attempt(parts[2]));
                        type = "text/html";
                    } else if (parts.length == 4 && parts[1].equals("bank")) {
                        ex.getResponseHeaders().add("Location", finish(attempt(parts[2]), parts[3]));
                        code = 302;
                        out = "";
                    } else {
                        throw new Fail(404, "No service at " + path);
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

    // sabPaisaInit: the encrypted key=value request of PaymentHelper.buildPaymentParams becomes a transaction.
    private JsonObject init(Map<String, String> form) {
        JsonObject client = client(form.get("clientCode"));
        Map<String, String> p;
        try {
            p = form(aes(Cipher.DECRYPT_MODE, form.get("encData"), client), false);
        } catch (Exception e) {
            throw new Fail(400, "encData could not be decrypted");
        }
        String id = p.get("clientTxnId");
        if (!client.get("clientCode").getAsString().equals(p.get("clientCode"))) throw new Fail(400, "Client code mismatch");
        if (id == null || id.isEmpty()) throw new Fail(400, "clientTxnId missing");
        if (!(Double.parseDouble(p.get("amount")) > 0)) throw new Fail(400, "Invalid amount");
        String callback = p.get("callbackUrl");
        if (callback == null || !callback.matches("https?://.+")) throw new Fail(400, "callbackUrl missing");
        JsonObject old = txns.get(id);
        if (old != null && "SUCCESS".equals(str(old, "status"))) throw new Fail(400, "Transaction already paid");
        JsonObject t = new JsonObject();
        p.forEach(t::addProperty);
        t.addProperty("status", "INITIATED");
        t.add("events", new JsonArray());
        txns.put(id, t);
        return obj("clientCode", p.get("clientCode"), "clientTxnId", id, "status", "INITIATED");
    }

    // getPaymodeDetails: the transaction as PaymentDetailsModel with the client's active mappings.
    private JsonObject details(Map<String, String> query) {
        JsonObject t = txn(query.get("clientCode"), query.get("clientTxnId"), 404);
        JsonObject c = client(str(t, "clientCode"));
        JsonObject d = obj("clientId", c.get("clientId"), "clientCode", c.get("clientCode"), "clientName", c.get("clientName"),
                "clientTxnid", str(t, "clientTxnId"), "payerName", str(t, "payerName"), "payerEmail", str(t, "payerEmail"),
                "payerMobNumber", str(t, "payerMobile"), "requestAmount", num(t, "amount"), "donationAmount", 0.0);
        if (!str(t, "amountType").isEmpty()) d.addProperty("amountType", str(t, "amountType"));
        for (String k : new String[] {"roundOffFlag", "isVpaVerify", "donationFlag", "donationList"}) d.add(k, c.get(k));
        d.add("donationSelectedIndex", new JsonArray());
        JsonArray mappings = new JsonArray();
        for (JsonElement e : c.getAsJsonArray("activeMapping")) mappings.add(mapping(c, e.getAsJsonObject()));
        d.add("activeMapping", mappings);
        return d;
    }

    private JsonObject mapping(JsonObject client, JsonObject m) {
        JsonObject a = m.deepCopy();
        a.add("feeList", data.getAsJsonObject("feeLists").get(m.get("feeList").getAsString()).deepCopy());
        a.add("clientId", client.get("clientId"));
        a.add("clientCode", client.get("clientCode"));
        a.add("priority", m.get("id"));
        a.addProperty("imageUrl", "");
        a.addProperty("active", true);
        a.addProperty("selectedAndroid", false);
        a.getAsJsonObject("paymode").addProperty("active", true);
        a.getAsJsonObject("paymode").addProperty("performanceFlag", false);
        return a;
    }

    // The payment confirmations: check the transaction and mapping, record the attempt, point at its bank page.
    private JsonObject confirm(String path, JsonObject r) {
        JsonObject t = txn(str(r, "clientCode"), str(r, "clientTxnId"), 400);
        JsonObject c = client(str(t, "clientCode"));
        if ("SUCCESS".equals(str(t, "status"))) throw new Fail(400, "Transaction already paid");
        double amount = num(t, "amount");
        if (Math.abs(num(r, "requestAmount") - amount) > 0.001) throw new Fail(400, "Amount does not match the transaction");
        JsonObject m = null;
        for (JsonElement e : c.getAsJsonArray("activeMapping")) {
            JsonObject o = e.getAsJsonObject();
            if (r.has("payMode") && r.has("endPoint")
                    && o.getAsJsonObject("paymode").get("paymodeId").equals(r.getAsJsonObject("payMode").get("paymodeId"))
                    && o.getAsJsonObject("endpoint").get("bankId").equals(r.getAsJsonObject("endPoint").get("bankId"))) m = o;
        }
        if (m == null) throw new Fail(400, "Pay mode not available for this merchant");
        JsonObject slab = null;
        for (JsonElement e : data.getAsJsonObject("feeLists").getAsJsonArray(m.get("feeList").getAsString())) {
            if (amount >= num(e.getAsJsonObject(), "slabFloor") && amount <= num(e.getAsJsonObject(), "slabCeiling")) slab = e.getAsJsonObject();
        }
        if (slab == null) throw new Fail(400, "Amount not allowed for this pay mode");
        String card = null;
        if (path.contains("/card/")) card = card(r.getAsJsonObject("cardBean"), c);
        if (path.contains("/upi/") && !vpaKnown(str(r, "udf1"))) throw new Fail(400, "UPI id not registered");
        double paid = num(r, "paidAmount");
        if (!(paid > 0)) {
            double fee = "Yes".equalsIgnoreCase(str(m, "feeForward"))
                    ? charge(slab, "convcharges", "convchargesType", "isTaxApplicableConvcharges", amount)
                    + charge(slab, "endPointcharge", "endPointchargesTypes", "isTaxApplicableEndpointcharges", amount) : 0;
            paid = cents(amount + fee + num(r, "donationAmount"));
            if (c.get("roundOffFlag").getAsBoolean()) paid = Math.ceil(paid);
        }
        JsonObject a = attempt(t, paid, str(m.getAsJsonObject("paymode"), "paymodeName"), str(m.getAsJsonObject("endpoint"), "bankName"));
        a.addProperty("qr", path.contains("/BQR/"));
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
    private String card(JsonObject bean, JsonObject client) {
        if (bean == null) throw new Fail(400, "Card details missing");
        String[] f = new String[5];
        String[] keys = {"cardNumber", "cardHolderName", "cvv", "expiryMonth", "expiryYear"};
        try {
            for (int i = 0; i < 5; i++) f[i] = aes(Cipher.DECRYPT_MODE, str(bean, keys[i]), client).trim();
        } catch (Exception e) {
            throw new Fail(400, "Card details could not be read");
        }
        int sum = 0;
        for (int i = 0; i < f[0].length(); i++) {
            int d = f[0].charAt(f[0].length() - 1 - i) - '0';
            sum += i % 2 == 0 ? d : (d * 2 > 9 ? d * 2 - 9 : d * 2);
        }
        if (!f[0].matches("\\d{12,19}") || sum % 10 != 0) throw new Fail(400, "Invalid card number");
        if (f[1].isEmpty()) throw new Fail(400, "Card holder name missing");
        if (!f[2].matches("\\d{3,4}")) throw new Fail(400, "Invalid CVV");
        if (!f[3].matches("\\d{1,2}") || !f[4].matches("\\d{2}|\\d{4}") || Integer.parseInt(f[3]) < 1 || Integer.parseInt(f[3]) > 12) {
            throw new Fail(400, "Invalid expiry date");
        }
        int year = Integer.parseInt(f[4]) + (f[4].length() == 2 ? 2000 : 0);
        if (YearMonth.of(year, Integer.parseInt(f[3])).isBefore(YearMonth.now())) throw new Fail(400, "Card expired");
        if (bin(f[0]).has("detail")) throw new Fail(400, "Card not supported");
        return "XXXXXXXXXXXX" + f[0].substring(f[0].length() - 4);
    }

    /** A fee part of a slab: fixed or a percentage of the amount, plus GST when it applies, rounded up to cents. */
    private static double charge(JsonObject slab, String value, String type, String taxed, double amount) {
        double v = num(slab, value);
        double fee = cents("percentage".equalsIgnoreCase(str(slab, type)) ? amount * v / 100 : v);
        if (slab.get(taxed).getAsBoolean()) {
            fee += "percentage".equalsIgnoreCase(str(slab, "gstType")) ? fee * num(slab, "gst") / 100 : num(slab, "gst");
        }
        return cents(fee);
    }

    private JsonObject attempt(JsonObject t, double paid, String mode, String bank) {
        String id = "SP" + ids.incrementAndGet();
        JsonObject a = obj("sabpaisaTxnId", id, "clientTxnId", str(t, "clientTxnId"), "paidAmount", paid,
                "paymentMode", mode, "bankName", bank, "status", "PENDING");
        attempts.put(id, a);
        t.addProperty("sabpaisaTxnId", id);
        t.addProperty("paidAmount", paid);
        return a;
    }

    private JsonObject attempt(String id) {
        JsonObject a = attempts.get(id);
        if (a == null) throw new Fail(404, "No payment " + id);
        return a;
    }

    // The bank page of an attempt; a QR attempt also shows the QR image of its UPI link.
    private String bankPage(JsonObject a) {
        JsonObject t = txns.get(str(a, "clientTxnId"));
        JsonObject c = client(str(t, "clientCode"));
        String link = url() + "bank/" + str(a, "sabpaisaTxnId") + "/";
        StringBuilder h = new StringBuilder("<html><body><h3>").append(str(a, "bankName")).append("</h3><p>")
                .append(str(c, "clientName")).append(": INR ").append(amount(num(a, "paidAmount"))).append(" by ")
                .append(str(a, "paymentMode")).append(a.has("card") ? " " + str(a, "card") : "").append("</p>");
        if (a.get("qr").getAsBoolean()) {
            h.append("<img alt=\"QR\" src=\"data:image/png;base64,").append(qr(upiLink(c, t, a, false, "01"))).append("\"/>");
        }
        return h.append("<p><a id=\"pay\" href=\"").append(link).append("SUCCESS\">Pay</a> <a id=\"decline\" href=\"")
                .append(link).append("FAILED\">Decline</a></p></body></html>").toString();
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

    // The payer's choice on the bank page: records it and sends the browser to the merchant's callback URL.
    private String finish(JsonObject a, String result) {
        if (!result.equals("SUCCESS") && !result.equals("FAILED")) throw new Fail(404, "No such action");
        JsonObject t = txns.get(str(a, "clientTxnId"));
        if (str(a, "status").equals("PENDING")) {
            if ("SUCCESS".equals(str(t, "status"))) result = "FAILED";
            a.addProperty("status", result);
            a.addProperty("bankTxnId", "BK" + ids.incrementAndGet());
            a.addProperty("transDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            t.addProperty("status", result);
            t.addProperty("sabpaisaTxnId", str(a, "sabpaisaTxnId"));
            t.addProperty("paidAmount", num(a, "paidAmount"));
        }
        boolean ok = str(a, "status").equals("SUCCESS");
        Map<String, String> reply = new LinkedHashMap<>();
        for (String k : new String[] {"payerName", "payerEmail", "payerMobile", "clientTxnId", "payerAddress", "amount", "clientCode"}) {
            reply.put(k, str(t, k));
        }
        for (String k : new String[] {"bankTxnId", "paidAmount", "paymentMode", "bankName", "status", "sabpaisaTxnId"}) {
            reply.put(k, str(a, k));
        }
        reply.put("sabpaisaMessage", ok ? "Transaction Successful" : "Transaction Failed");
        reply.put("bankMessage", ok ? "Approved" : "Declined by payer");
        reply.put("transDate", str(a, "transDate"));
        reply.put("responseCode", ok ? "0000" : "0300");
        for (int i = 1; i <= 20; i++) reply.put("udf" + i, str(t, "udf" + i));
        reply.put("amountType", str(t, "amountType"));
        StringBuilder s = new StringBuilder();
        reply.forEach((k, v) -> {
            if (!v.isEmpty()) s.append(s.length() > 0 ? "&" : "").append(k).append('=').append(v.replaceAll("[=&\"\\\\]", ""));
        });
        String callback = str(t, "callbackUrl");
        String enc = aes(Cipher.ENCRYPT_MODE, s.toString(), client(str(t, "clientCode")));
        return callback + (callback.contains("?") ? "&" : "?") + "encResponse=" + enc.replace("+", "%2B");
    }

    // requestIntentUpi: upi://pay links for the client's apps, in the parameter order the two UPI screens read.
    private JsonObject intent(JsonObject r) {
        JsonObject t = txns.get(str(r, "clientTxnId"));
        if (t == null) throw new Fail(404, "Unknown transaction");
        JsonObject c = client(str(t, "clientCode"));
        JsonObject a = attempts.get(str(r, "sabpaisaTxnId"));
        boolean confirmed = a != null && str(a, "clientTxnId").equals(str(t, "clientTxnId"));
        if (!confirmed) {
            double paid = r.has("txnAmount") ? num(r, "txnAmount") : num(t, "amount");
            JsonObject m = null;
            for (JsonElement e : c.getAsJsonArray("activeMapping")) {
                if (e.getAsJsonObject().getAsJsonObject("paymode").get("paymodeId").getAsInt() == 15) m = e.getAsJsonObject();
            }
            if (m == null) throw new Fail(400, "UPI intent not available for this merchant");
            a = attempt(t, paid > 0 ? paid : num(t, "amount"), "UPI Intent", str(m.getAsJsonObject("endpoint"), "bankName"));
            a.addProperty("qr", false);
        }
        JsonObject out = new JsonObject();
        String link = upiLink(c, t, a, confirmed, "04");
        for (JsonElement app : c.getAsJsonArray("upiApps")) out.addProperty(app.getAsString(), link);
        return out;
    }

    private String upiLink(JsonObject c, JsonObject t, JsonObject a, boolean confirmed, String upiMode) {
        String pa = "pa=" + str(c, "vpa"), pn = "pn=" + enc(str(c, "clientName")), mc = "mc=" + str(c, "mcc");
        String tr = "tr=" + str(a, "sabpaisaTxnId"), am = "am=" + amount(num(a, "paidAmount")), cu = "cu=INR", mode = "mode=" + upiMode;
        String tn = "tn=" + enc("Payment " + str(t, "clientTxnId"));
        return "upi://pay?" + String.join("&", confirmed
                ? new String[] {pa, pn, mc, tr, mode, am, cu, tn}
                : new String[] {pa, pn, mode, am, tr, cu, mc, "tid=" + enc(str(t, "clientTxnId")), tn});
    }

    private JsonObject bin(String cardNumber) {
        String number = cardNumber == null ? "" : cardNumber.replaceAll("\\D", "");
        if (number.length() >= 6) {
            String bin = number.substring(0, 6);
            for (JsonElement e : data.getAsJsonArray("bins")) {
                JsonObject b = e.getAsJsonObject();
                if (bin.compareTo(str(b, "from")) >= 0 && bin.compareTo(str(b, "to")) <= 0) {
                    return obj("card_Brand", b.get("card_Brand"), "card_Brand_Code", b.get("card_Brand_Code"),
                            "card_Type_Code", b.get("card_Type_Code"));
                }
            }
        }
        return obj("card_Brand", "", "detail", "Not found.");
    }

    private boolean vpaKnown(String vpa) {
        for (JsonElement e : data.getAsJsonArray("vpas")) if (e.getAsString().equalsIgnoreCase(vpa.trim())) return true;
        return false;
    }

    private JsonObject merchant(String multipart) {
        Map<String, String> parts = new HashMap<>();
        Matcher m = Pattern.compile("name=\"([^\"]+)\"[^\\n]*\\n(?:[^\\r\\n]+\\r?\\n)*\\r?\\n(.*?)\\r?\\n--", Pattern.DOTALL).matcher(multipart);
        while (m.find()) parts.put(m.group(1), m.group(2));
        for (JsonElement e : data.getAsJsonArray("merchants")) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, "merchantid").equals(parts.get("merchantid")) && str(o, "secretkey").equals(parts.get("secretkey"))) {
                return obj("status", "SUCCESS", "message", "Merchant " + parts.get("merchantid") + " initialised");
            }
        }
        throw new Fail(401, obj("status", "FAILED", "message", "Invalid merchant id or secret key"));
    }

    private JsonObject status(JsonObject r) {
        JsonObject t = txn(str(r, "clientCode"), str(r, "clientTxnId"), 404);
        String s = str(t, "status");
        return obj("clientCode", str(t, "clientCode"), "clientTxnId", str(t, "clientTxnId"), "sabpaisaTxnId", str(t, "sabpaisaTxnId"),
                "status", s, "paidAmount", str(t, "paidAmount"), "sabpaisaMessage",
                s.equals("SUCCESS") ? "Transaction Successful" : s.equals("FAILED") ? "Transaction Failed" : "Transaction not completed");
    }

    private JsonObject track(JsonObject r) {
        JsonObject t = txn(str(r, "clientCode"), str(r, "clientTxnId"), 404);
        t.getAsJsonArray("events").add(str(r, "action"));
        return obj("status", "RECORDED");
    }

    private JsonObject txn(String clientCode, String clientTxnId, int code) {
        JsonObject t = clientTxnId == null ? null : txns.get(clientTxnId);
        if (t == null || !str(t, "clientCode").equals(clientCode)) throw new Fail(code, "Unknown transaction " + clientTxnId);
        return t;
    }

    private JsonObject client(String clientCode) {
        for (JsonElement e : data.getAsJsonArray("clients")) {
            if (str(e.getAsJsonObject(), "clientCode").equals(clientCode)) return e.getAsJsonObject();
        }
        throw new Fail(400, "Unknown client code " + clientCode);
    }

    /** AES/CBC/PKCS5 with the client's key and IV as UTF-8 bytes and standard Base64, as PaymentHelper does it. */
    private static String aes(int mode, String text, JsonObject client) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(str(client, "authKey").getBytes(UTF_8), "AES"),
                    new IvParameterSpec(str(client, "authIV").getBytes(UTF_8)));
            return mode == Cipher.ENCRYPT_MODE
                    ? Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(UTF_8)))
                    : new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Map<String, String> form(String s) {
        return form(s, true);
    }

    /** The pairs of a key=value&... string, URL-decoded or (the decrypted request) as they stand. */
    private static Map<String, String> form(String s, boolean decode) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String pair : s.split("&")) {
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

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double num(JsonObject o, String key) {
        String s = str(o, key);
        return s.isEmpty() ? 0 : Double.parseDouble(s);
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
