// Stand-in for the operator's call server (call.php): a billing, sign-in and call-switching server
// that can't be had. It serves GET /call.php on a loopback port and keeps its accounts in memory.
// It places no call, and as a billing service it takes no card but one registered by test code.
package callserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Decodes each request's raw query into a map, dropping any pair that lacks '=' or a name, and
 * passes it to answer, whose plain-text reply always goes out with HTTP status 200. answer replies
 * -1 unless action matches and key is the MD5 of a fixed prefix plus username. register then
 * creates the account, while every other command needs an existing account (else 404) and, except
 * recommendgetfee, a userpwd equal to the MD5 of the stored password. answer and registerCard are
 * synchronized because the server thread and test code share the maps.
 */
public class CallServer {
    static class Account {
        String password;
        String bindtel;
        BigDecimal balance = BigDecimal.ZERO;
        String expireddate = LocalDate.now().plusYears(1).toString();
    }

    static class Card {
        String password;
        BigDecimal value;
    }

    private final HttpServer http;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Card> cards = new HashMap<>();
    private final Set<String> recommended = new HashSet<>();

    public CallServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/call.php", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A card that a test has sold: its value goes onto the balance once. */
    public synchronized void registerCard(String cardname, String cardpwd, String value) {
        Card card = new Card();
        card.password = cardpwd;
        card.value = new BigDecimal(value);
        cards.put(cardname, card);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        byte[] body = answer(q).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized String answer(Map<String, String> q) {
        String username = q.getOrDefault("username", "");
        String cmd = q.getOrDefault("cmd", "");
        if (!"jiefei".equals(q.get("action")) || !md5("astgojifei" + username).equals(q.get("key"))) return "-1";
        Account acct = accounts.get(username);
        if (cmd.equals("register")) {
            if (q.getOrDefault("air_acctname", "").isEmpty()) return "11";
            if (acct != null) return "12";
            acct = new Account();
            acct.password = q.getOrDefault("password", "");
            acct.bindtel = username;
            accounts.put(username, acct);
            return "200," + money(acct);
        }
        if (acct == null) return "404";
        boolean pwdOk = md5(acct.password).equals(q.get("userpwd"));
        switch (cmd) {
            case "userlogin":
                return pwdOk ? "200," + fields(username, acct) + "," + username : "403";
            case "changepwd":
                if (!pwdOk || !acct.password.equals(q.get("oldpwd"))) return "403";
                acct.password = q.getOrDefault("newpwd", "");
                return "200," + money(acct);
            case "pay":
                if (!pwdOk) return "403";
                Card card = cards.get(q.get("cardname"));
                if (card == null || !card.password.equals(q.get("cardpwd"))) return "404";
                cards.remove(q.get("cardname"));
                acct.balance = acct.balance.add(card.value);
                return "200," + money(acct);
            case "editbindtel":
                if (!pwdOk) return "403";
                acct.bindtel = q.getOrDefault("bindtel", "");
                return "200," + fields(username, acct);
            case "recommendgetfee":
                String tel = q.getOrDefault("tel", "");
                if (accounts.containsKey(tel)) return "2";
                if (!recommended.add(tel)) return "1";
                return "200," + money(acct);
            case "call":
                return pwdOk && q.getOrDefault("phone", "").matches("[0-9]+") ? "0," + money(acct) : "1";
            default:
                return "-1";
        }
    }

    private static String money(Account acct) {
        return acct.balance.setScale(2) + "," + acct.expireddate;
    }

    // balance, expireddate, bindtel, ratename, recommendbalance, air_gift, service, newffers, air_help, air_homepage, air_gotowap
    private String fields(String username, Account acct) {
        return money(acct) + "," + acct.bindtel + ",standard,5,10"
                + ",<p>客服电话 <a href=\"" + url() + "/service.html\">在线客服</a></p>"
                + ",<p>本月充值送话费 <a href=\"" + url() + "/newffers.html\">详情</a></p>"
                + "," + url() + "/help.html," + url() + "/download.html," + url();
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
