/*
 * Plain stand-in for the wallet / payment service the app reaches under /wallet/… (AccountManager's wallet calls
 * through api.net.WalletRequest): nothing real moves. It holds each account's wallet: sign-up with a TOTP secret
 * (RFC 6238, as an authenticator app computes it), activation by a code, backup codes, sign-in by a code or a backup
 * code handing out an access token (a JWT the app reads "exp" from; calls that need it are refused once it has
 * expired), balances per token, fees, transfers to another wallet or an outside address, the transaction list and
 * de-activation. A balance arrives only as a deposit a test makes (deposit()).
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

    /** A token the service keeps: its network, USD rate and the fee of a transfer inside the service / outside. */
    static final class Token {
        final String name, subTitle, network, rate, internalFee, externalFee;

        Token(String name, String subTitle, String network, String rate, String internalFee, String externalFee) {
            this.name = name;
            this.subTitle = subTitle;
            this.network = network;
            this.rate = rate;
            this.internalFee = internalFee;
            this.externalFee = externalFee;
        }
    }

    static final Map<String, Token> TOKENS = new LinkedHashMap<>();

    static {
        TOKENS.put("USDT", new Token("USDT", "Tether", "TRC20", "1", "0.5", "1"));
        TOKENS.put("ETH", new Token("ETH", "Ether", "ERC20", "2000", "0.001", "0.002"));
    }

    /** One account's wallet. */
    public static final class Wallet {
        public boolean signedUp, active2fa;
        public String secret = "";
        public String accessToken = "";
        public final List<String> backupCodes = new ArrayList<>();
        public final Map<String, BigDecimal> balances = new LinkedHashMap<>();
        public final List<JSONObject> transactions = new ArrayList<>();
    }

    /** Seconds a wallet access token lives. */
    public static long accessTokenSeconds = 600;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private Users users;
    private long nextTransaction = 1;

    public static Wallet walletOf(Users.User user) {
        return (Wallet) user.data.computeIfAbsent("wallet", k -> new Wallet());
    }

    @Override
    public void register(StandInServer server) {
        users = server.users;
        server.route("POST", "/wallet/signup", call -> {
            Wallet wallet = walletOf(call.requireUser());
            synchronized (wallet) {
                wallet.signedUp = true;
                return secret(call.requireUser(), wallet);
            }
        });
        server.route("GET", "/wallet/user/state", call -> {
            Users.User user = call.requireUser();
            String target = call.param("target");
            return Reply.json(state(target == null ? user : known(users.byName(target))));
        });
        server.route("POST", "/wallet/activate", call -> {
            Wallet wallet = walletOf(call.requireUser());
            synchronized (wallet) {
                checkCode(wallet, call.param("authCode"));
                wallet.active2fa = true;
                wallet.backupCodes.clear();
                for (int i = 0; i < 8; i++) {
                    wallet.backupCodes.add(String.format("%06d", RANDOM.nextInt(1_000_000)));
                }
                return Reply.json(signIn(call.requireUser(), wallet).put("backupCode", new JSONArray(wallet.backupCodes)));
            }
        });
        server.route("POST", "/wallet/signin", call -> {
            Wallet wallet = walletOf(call.requireUser());
            synchronized (wallet) {
                checkCode(wallet, call.param("authCode"));
                return Reply.json(signIn(call.requireUser(), wallet));
            }
        });
        server.route("POST", "/wallet/signin/backup-code", call -> {
            Wallet wallet = walletOf(call.requireUser());
            synchronized (wallet) {
                if (!wallet.active2fa || !wallet.backupCodes.remove(String.valueOf(call.param("backupCode")))) {
                    throw Reply.fail(400, "invalid backup code");
                }
                return Reply.json(signIn(call.requireUser(), wallet));
            }
        });
        server.route("POST", "/wallet/deactivate", call -> {
            Users.User user = accessUser(call);
            Wallet wallet = walletOf(user);
            synchronized (wallet) {
                wallet.active2fa = false;
                wallet.accessToken = "";
                wallet.backupCodes.clear();
                return secret(user, wallet);
            }
        });
        server.route("GET", "/wallet/balance", call -> {
            Users.User user = accessUser(call);
            Wallet wallet = walletOf(user);
            synchronized (wallet) {
                JSONArray tokens = new JSONArray();
                BigDecimal usd = BigDecimal.ZERO;
                for (Token token : TOKENS.values()) {
                    BigDecimal balance = wallet.balances.getOrDefault(token.name, BigDecimal.ZERO);
                    BigDecimal tokenUsd = balance.multiply(new BigDecimal(token.rate));
                    usd = usd.add(tokenUsd);
                    tokens.put(new JSONObject().put("name", token.name).put("balance", balance.toPlainString())
                            .put("usdBalance", tokenUsd.toPlainString()).put("address", address(user, token))
                            .put("iconUrl", "").put("subTitle", token.subTitle).put("network", token.network)
                            .put("rate", token.rate));
                }
                return Reply.json(new JSONObject().put("usdBalance", usd.toPlainString()).put("tokens", tokens));
            }
        });
        server.route("GET", "/wallet/transactions", call -> {
            Wallet wallet = walletOf(accessUser(call));
            String type = call.param("type") == null ? "" : call.param("type");
            JSONArray list = new JSONArray();
            synchronized (wallet) {
                for (int i = wallet.transactions.size() - 1; i >= 0; i--) {
                    JSONObject transaction = wallet.transactions.get(i);
                    String kind = transaction.getString("type");
                    boolean in = kind.equals("deposit") || kind.equals("transferIn");
                    if ((call.param("token") == null || call.param("token").isEmpty()
                            || call.param("token").equals(transaction.getString("token")))
                            && (type.isEmpty() || type.equals("deposit") == in)) {
                        list.put(transaction);
                    }
                }
            }
            return Reply.json(new JSONObject().put("page_index", 1).put("page_total", 1).put("transactions", list));
        });
        server.route("GET", "/wallet/fee/(internal|external)", call -> {
            accessUser(call);
            Token token = token(call.param("network"));
            return Reply.json(new JSONObject().put("fee", call.group(1).equals("internal") ? token.internalFee : token.externalFee)
                    .put("type", call.group(1)).put("token", token.name));
        });
        server.route("POST", "/wallet/transaction/(internal|external)", this::transfer);
    }

    /** A deposit from outside arriving at the account's wallet (the test's part: nothing real moves). */
    public void deposit(Users.User user, String tokenName, String amount) throws Exception {
        Wallet wallet = walletOf(user);
        synchronized (wallet) {
            Token token = token(tokenName);
            wallet.balances.merge(token.name, new BigDecimal(amount), BigDecimal::add);
            record(wallet, "deposit", token, new BigDecimal(amount), BigDecimal.ZERO, "outside");
        }
    }

    /** The 6-digit TOTP code of a secret now, as an authenticator app shows it. */
    public static String code(String secret) {
        return code(secret, System.currentTimeMillis() / 30000);
    }

    private Reply transfer(Call call) throws Exception {
        Users.User user = accessUser(call);
        boolean internal = call.group(1).equals("internal");
        Token token = token(call.param("token"));
        BigDecimal amount = new BigDecimal(call.param("amount"));
        BigDecimal fee = new BigDecimal(internal ? token.internalFee : token.externalFee);
        String address = call.param("address");
        Users.User payee = internal ? users.byName(address) : null;
        if (internal && (payee == null || !walletOf(payee).active2fa)) {
            throw Reply.fail(404, "the payee has no active wallet");
        }
        Wallet wallet = walletOf(user);
        synchronized (wallet) {
            checkCode(wallet, call.param("verifyCode"));
            BigDecimal balance = wallet.balances.getOrDefault(token.name, BigDecimal.ZERO);
            if (amount.signum() <= 0 || amount.compareTo(fee) <= 0) {
                throw Reply.fail(400, "amount must exceed the fee");
            }
            if (amount.compareTo(balance) > 0) {
                throw Reply.fail(400, "insufficient balance");
            }
            wallet.balances.put(token.name, balance.subtract(amount));
            record(wallet, "withdrawal", token, amount, fee, address);
        }
        if (payee != null) {
            Wallet other = walletOf(payee);
            synchronized (other) {
                other.balances.merge(token.name, amount.subtract(fee), BigDecimal::add);
                record(other, "transferIn", token, amount.subtract(fee), BigDecimal.ZERO, user.name);
            }
        }
        return Reply.json(new JSONObject().put("status", 1));
    }

    private synchronized void record(Wallet wallet, String type, Token token, BigDecimal amount, BigDecimal fee, String address)
            throws Exception {
        long now = System.currentTimeMillis();
        long id = nextTransaction++;
        wallet.transactions.add(new JSONObject().put("id", String.valueOf(id)).put("type", type)
                .put("hash", Long.toHexString(now) + Long.toHexString(id)).put("amount", amount.toPlainString())
                .put("fee", fee.toPlainString()).put("address", address).put("status", "completed")
                .put("date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(now)))
                .put("dateTimestamp", now).put("token", token.name).put("subTitle", token.subTitle)
                .put("network", token.network).put("unit", token.name));
    }

    private JSONObject state(Users.User user) throws Exception {
        Wallet wallet = walletOf(user);
        return new JSONObject().put("activePassword", !user.password.isEmpty()).put("activePhone", !user.phone.isEmpty())
                .put("activeEmail", !user.email.isEmpty()).put("active2fa", wallet.active2fa)
                .put("alreadySignup", wallet.signedUp).put("walletSwitch", wallet.active2fa);
    }

    private static Reply secret(Users.User user, Wallet wallet) throws Exception {
        StringBuilder secret = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            secret.append(BASE32.charAt(RANDOM.nextInt(32)));
        }
        wallet.secret = secret.toString();
        return Reply.json(new JSONObject().put("secret", wallet.secret)
                .put("otpauthUrl", "otpauth://totp/Wallet:" + user.name + "?secret=" + wallet.secret + "&issuer=Wallet"));
    }

    private JSONObject signIn(Users.User user, Wallet wallet) throws Exception {
        wallet.accessToken = users.issueJwt(user, accessTokenSeconds);
        return new JSONObject().put("status", 1).put("accessToken", wallet.accessToken);
    }

    /** The account whose live wallet access token the request bears; 401 when it bears none or an expired one. */
    private Users.User accessUser(Call call) {
        String authorization = call.header("Authorization");
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        Users.User user = users.verifyJwt(token);
        if (user == null || !token.equals(walletOf(user).accessToken)) {
            throw Reply.fail(401, "wallet access token expired");
        }
        return user;
    }

    private static void checkCode(Wallet wallet, String code) {
        long now = System.currentTimeMillis() / 30000;
        for (long step = now - 1; step <= now + 1; step++) {
            if (!wallet.secret.isEmpty() && code(wallet.secret, step).equals(code)) {
                return;
            }
        }
        throw Reply.fail(400, "invalid auth code");
    }

    private static Users.User known(Users.User user) {
        if (user == null) {
            throw Reply.fail(404, "no such user");
        }
        return user;
    }

    private static Token token(String name) {
        Token token = name == null ? null : TOKENS.get(name);
        if (token == null) {
            throw Reply.fail(400, "unknown token");
        }
        return token;
    }

    private static String address(Users.User user, Token token) {
        return token.network + Long.toHexString(user.id * 7919 + token.name.hashCode()).toUpperCase();
    }

    private static String code(String secret, long step) {
        try {
            byte[] key = new byte[secret.length() * 5 / 8];
            long buffer = 0;
            int bits = 0, at = 0;
            for (char c : secret.toCharArray()) {
                buffer = (buffer << 5) | BASE32.indexOf(c);
                bits += 5;
                if (bits >= 8) {
                    key[at++] = (byte) (buffer >> (bits - 8));
                    bits -= 8;
                }
            }
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format("%06d", binary % 1_000_000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
