/*
 * Plain stand-in for the wallet / payment service (/wallet/… on the API gateway): it holds each account's wallet
 * state (sign-up with a TOTP secret, activation by an authenticator code, sign-in by code or backup code, the access
 * token it issued with its expiry, balances per token, fees, transactions, de-activation) so the wallet screens
 * run. Nothing real moves: a deposit is what deposit() records, a transfer moves amounts between the wallets held
 * here (or out to an address).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class WalletArea implements StandInServer.Area {

    /** Seconds a wallet access token lives. */
    public static final long TOKEN_LIFETIME_SECONDS = 600;
    /** The service's tokens: name → network, USD rate, fee inside the service, fee out to an address. */
    static final String[][] TOKENS = {{"USDT", "TRC20", "1", "0", "1"}};
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /** One account's wallet. */
    public static final class Wallet {
        public String secret = "";
        public boolean signedUp;
        public boolean active2fa;
        public final List<String> backupCodes = new ArrayList<>();
        public String accessToken = "";
        public final Map<String, BigDecimal> balances = new LinkedHashMap<>();
        public final List<JSONObject> transactions = new ArrayList<>();
    }

    private Users users;

    public static Wallet walletOf(Users.User user) {
        return (Wallet) user.data.computeIfAbsent("wallet", k -> new Wallet());
    }

    /** The 6-digit TOTP code (RFC 6238: HMAC-SHA1, 30-second steps) of a base32 secret at a time, as an
     *  authenticator app shows it. */
    public static String totp(String secret, long timeMillis) throws Exception {
        ByteBuffer key = ByteBuffer.allocate(secret.length() * 5 / 8);
        long bits = 0;
        int count = 0;
        for (char c : secret.toCharArray()) {
            bits = (bits << 5) | BASE32.indexOf(c);
            count += 5;
            if (count >= 8) {
                key.put((byte) (bits >> (count - 8)));
                count -= 8;
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.array(), "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30000).array());
        int offset = hash[hash.length - 1] & 0xf;
        int value = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);
        return String.format("%06d", value % 1000000);
    }

    /** Money arriving at the account's wallet from outside. */
    public static void deposit(Users.User user, String token, String amount, String from) throws Exception {
        Wallet wallet = walletOf(user);
        synchronized (wallet) {
            wallet.balances.merge(token, new BigDecimal(amount), BigDecimal::add);
            record(wallet, "deposit", token, amount, "0", from);
        }
    }

    private static boolean codeMatches(Wallet wallet, String code) throws Exception {
        long now = System.currentTimeMillis();
        for (long step = -1; step <= 1; step++) {
            if (totp(wallet.secret, now + step * 30000).equals(code)) {
                return true;
            }
        }
        return false;
    }

    private static String[] token(String name) {
        for (String[] token : TOKENS) {
            if (token[0].equals(name) || token[1].equals(name)) {
                return token;
            }
        }
        throw Reply.fail(400, "unknown token");
    }

    private static void record(Wallet wallet, String type, String token, String amount, String fee, String address) throws Exception {
        long now = System.currentTimeMillis();
        wallet.transactions.add(0, new JSONObject().put("id", "tx" + now + wallet.transactions.size()).put("type", type)
                .put("hash", Long.toHexString(now) + wallet.transactions.size()).put("amount", amount).put("fee", fee)
                .put("address", address).put("status", "success").put("date", new java.util.Date(now).toString())
                .put("dateTimestamp", now).put("token", token).put("subTitle", token(token)[1])
                .put("network", token(token)[1]).put("unit", token));
    }

    /** The caller's wallet, opened with the access token the wallet issued (and not expired). */
    private Wallet signedIn(Call call) {
        String authorization = call.header("Authorization");
        String jwt = authorization == null ? "" : authorization.substring(authorization.indexOf(' ') + 1);
        Users.User user = users.verifyJwt(jwt);
        if (user == null || !jwt.equals(walletOf(user).accessToken)) {
            throw Reply.fail(401, "wallet sign-in needed");
        }
        return walletOf(user);
    }

    private Reply session(Users.User user, Wallet wallet) throws Exception {
        wallet.accessToken = users.issueJwt(user, TOKEN_LIFETIME_SECONDS);
        JSONObject reply = new JSONObject().put("accessToken", wallet.accessToken);
        return Reply.json(reply);
    }

    private static Reply signUp(Wallet wallet, Users.User user) throws Exception {
        SecureRandom random = new SecureRandom();
        StringBuilder secret = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            secret.append(BASE32.charAt(random.nextInt(32)));
        }
        wallet.secret = secret.toString();
        wallet.signedUp = true;
        wallet.active2fa = false;
        for (String[] token : TOKENS) {
            wallet.balances.putIfAbsent(token[0], BigDecimal.ZERO);
        }
        return Reply.json(new JSONObject().put("secret", wallet.secret)
                .put("otpauthUrl", "otpauth://totp/SecureComm:" + user.name + "?secret=" + wallet.secret + "&issuer=SecureComm"));
    }

    @Override
    public void register(StandInServer server) {
        users = server.users;
        server.route("POST", "/wallet/signup", call -> {
            Users.User user = call.requireUser();
            return signUp(walletOf(user), user);
        });
        server.route("GET", "/wallet/user/state", call -> {
            Users.User user = call.requireUser();
            String target = call.param("target");
            Users.User of = target == null ? user : users.byName(target);
            Wallet wallet = of == null ? new Wallet() : walletOf(of);
            return Reply.json(new JSONObject().put("activePassword", !of.password.isEmpty())
                    .put("activePhone", !of.phone.isEmpty()).put("activeEmail", !of.email.isEmpty())
                    .put("active2fa", wallet.active2fa).put("alreadySignup", wallet.signedUp).put("walletSwitch", true));
        });
        server.route("POST", "/wallet/activate", call -> {
            Users.User user = call.requireUser();
            Wallet wallet = walletOf(user);
            synchronized (wallet) {
                if (!wallet.signedUp || !codeMatches(wallet, call.param("authCode"))) {
                    throw Reply.fail(400, "invalid verification code");
                }
                wallet.active2fa = true;
                wallet.backupCodes.clear();
                JSONArray codes = new JSONArray();
                SecureRandom random = new SecureRandom();
                for (int i = 0; i < 8; i++) {
                    String code = String.format("%06d", random.nextInt(1000000));
                    wallet.backupCodes.add(code);
                    codes.put(code);
                }
                Reply reply = session(user, wallet);
                return Reply.json(new JSONObject(new String(reply.body, "UTF-8")).put("backupCode", codes));
            }
        });
        server.route("POST", "/wallet/signin", call -> {
            Users.User user = call.requireUser();
            Wallet wallet = walletOf(user);
            if (!wallet.active2fa || !codeMatches(wallet, call.param("authCode"))) {
                throw Reply.fail(400, "invalid verification code");
            }
            return session(user, wallet);
        });
        server.route("POST", "/wallet/signin/backup-code", call -> {
            Users.User user = call.requireUser();
            Wallet wallet = walletOf(user);
            synchronized (wallet) {
                if (!wallet.active2fa || !wallet.backupCodes.remove(call.param("backupCode"))) {
                    throw Reply.fail(400, "invalid backup code");
                }
                return session(user, wallet);
            }
        });
        server.route("POST", "/wallet/deactivate", call -> {
            Wallet wallet = signedIn(call);
            wallet.accessToken = "";
            return signUp(wallet, call.requireUser());
        });
        server.route("GET", "/wallet/balance", call -> {
            Wallet wallet = signedIn(call);
            Users.User user = call.requireUser();
            JSONArray tokens = new JSONArray();
            BigDecimal usd = BigDecimal.ZERO;
            for (String[] token : TOKENS) {
                BigDecimal balance = wallet.balances.getOrDefault(token[0], BigDecimal.ZERO);
                BigDecimal value = balance.multiply(new BigDecimal(token[2]));
                usd = usd.add(value);
                tokens.put(new JSONObject().put("name", token[0]).put("balance", balance.toPlainString())
                        .put("usdBalance", value.toPlainString()).put("address", user.name + "-" + token[1])
                        .put("iconUrl", "").put("subTitle", token[1]).put("network", token[1]).put("rate", token[2]));
            }
            return Reply.json(new JSONObject().put("usdBalance", usd.toPlainString()).put("tokens", tokens));
        });
        server.route("GET", "/wallet/transactions", call -> {
            Wallet wallet = signedIn(call);
            String type = call.param("type") == null ? "" : call.param("type");
            String token = call.param("token");
            List<JSONObject> match = new ArrayList<>();
            for (JSONObject tx : wallet.transactions) {
                if ((type.isEmpty() || type.equals(tx.getString("type"))) && (token == null || token.isEmpty() || token.equals(tx.getString("token")))) {
                    match.add(tx);
                }
            }
            int page = Math.max(1, (int) call.paramLong("page"));
            int size = 20;
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(match.size(), page * size); i++) {
                list.put(match.get(i));
            }
            return Reply.json(new JSONObject().put("transactions", list).put("page_index", page)
                    .put("page_total", Math.max(1, (match.size() + size - 1) / size)));
        });
        server.route("GET", "/wallet/fee/(internal|external)", call -> {
            signedIn(call);
            String[] token = token(call.param("network"));
            return Reply.json(new JSONObject().put("fee", new BigDecimal(call.group(1).equals("internal") ? token[3] : token[4]))
                    .put("type", call.group(1)).put("token", token[0]));
        });
        server.route("POST", "/wallet/transaction/(internal|external)", call -> {
            Wallet wallet = signedIn(call);
            boolean internal = call.group(1).equals("internal");
            String[] token = token(call.param("token"));
            Users.User to = internal ? users.byName(call.param("address")) : null;
            if (internal && (to == null || !walletOf(to).active2fa)) {
                throw Reply.fail(400, "the receiver has no wallet");
            }
            synchronized (wallet) {
                if (!codeMatches(wallet, call.param("verifyCode"))) {
                    throw Reply.fail(400, "invalid verification code");
                }
                BigDecimal amount = new BigDecimal(call.param("amount"));
                BigDecimal fee = new BigDecimal(internal ? token[3] : token[4]);
                BigDecimal balance = wallet.balances.getOrDefault(token[0], BigDecimal.ZERO);
                // The fee comes out of the amount: the balance loses the amount, the receiver gets the rest.
                if (amount.compareTo(fee) <= 0 || amount.compareTo(balance) > 0) {
                    throw Reply.fail(400, "insufficient balance");
                }
                wallet.balances.put(token[0], balance.subtract(amount));
                record(wallet, "withdrawal", token[0], amount.toPlainString(), fee.toPlainString(), call.param("address"));
                if (internal) {
                    deposit(to, token[0], amount.subtract(fee).toPlainString(), call.requireUser().name);
                }
            }
            return Reply.json(new JSONObject().put("status", 1));
        });
    }
}
