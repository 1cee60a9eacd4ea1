/*
 * Builds and reads the JSON payloads carried in QR codes and share links. Each payload is an
 * object with an int "type" (the QR_CODE_TYPE_ constants) and a nested "content" object.
 * getFinalContent turns a payload into a link by encoding it with SecureKeyUtil and prepending a
 * fixed address. Every reader reverses that: it deletes the address pieces from the scanned text,
 * decodes the rest through SecureKeyUtil, parses it with Gson and picks out one field. No reader
 * throws; each catches any exception, prints it and returns its default.
 */
package com.cymevia.securecomm.ui2.view.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;

public class QRCodeUtil {

    /**
     * getValidQRCodeType returns this when the text cannot be decoded or parsed, or has no
     * "content"; the value 2 has no constant here.
     */
    public static final int QR_CODE_TYPE_INVALID = -1;
    public static final int QR_CODE_TYPE_ADD_CONTACT = 0;
    public static final int QR_CODE_TYPE_GROUP_INVITE = 1;
    public static final int QR_CODE_TYPE_STICKER_DETAIL = 3;
    public static final int QR_CODE_TYPE_STICKER_TASK = 4;

    private static final String TAG = "QRCodeUtil";

    /**
     * Every reader removes these five pieces wherever they appear. The HTTP schema, path and query
     * name also form the getFinalContent prefix.
     */
    private static final String QR_CODE_DETECT_LETSTALK_SCHEMA = "chatapp://www.chatapp.example/";
    private static final String QR_CODE_DETECT_HTTP_SCHEMA = "https://www.chatapp.example/";
    private static final String QR_CODE_DETECT_PATH_PREFIX = "detect.html";
    private static final String QR_CODE_DETECT_QUERY_INFO = "?info=";
    private static final String QR_CODE_DETECT_QUERY_HASHTAG = "#";

    public static String getFinalContent(String sourceContent) {
        // The link is the HTTPS address, then detect.html, then ?info= followed by the encoded
        // payload.
        String prefix = QR_CODE_DETECT_HTTP_SCHEMA + QR_CODE_DETECT_PATH_PREFIX + QR_CODE_DETECT_QUERY_INFO;
        SecureKeyUtil.getInstance();
        // getBytes uses the platform default charset, which on Android is UTF-8, matching new
        // String(bytes) in the readers.
        String content = SecureKeyUtil.encodeMessageToBase64(sourceContent.getBytes());
        return prefix + content;
    }

    public static String getShareDiscountUrl(String accountId, String discountLabel) {
        String finalContent;
        JsonObject jsonObjectRoot = new JsonObject();

        // A referral link reuses the add-contact type and puts referralCode inside content, which
        // getReferralCode reads back; the two label fields carry fixed text.
        jsonObjectRoot.addProperty("type", QR_CODE_TYPE_ADD_CONTACT);

        JsonObject jsonObjectContent = new JsonObject();
        jsonObjectContent.addProperty("account_id", accountId);
        jsonObjectContent.addProperty("installTitlel", "下載Letstalk");
        jsonObjectContent.addProperty("addTittle", "打開Letstalk");
        jsonObjectContent.addProperty("referralCode", discountLabel);

        jsonObjectRoot.add("content", jsonObjectContent);

        // Only this builder returns an encoded link; the three builders below return raw JSON
        // without calling getFinalContent.
        finalContent = getFinalContent(jsonObjectRoot.toString());
        return finalContent;
    }

    public static String getAddContactContent(String accountId, String qrCodeToken) {
        JsonObject jsonObjectRoot = new JsonObject();

        jsonObjectRoot.addProperty("type", QR_CODE_TYPE_ADD_CONTACT);

        JsonObject jsonObjectContent = new JsonObject();
        jsonObjectContent.addProperty("account_id", accountId);
        jsonObjectContent.addProperty("qrCodeToken", qrCodeToken);

        jsonObjectRoot.add("content", jsonObjectContent);

        // Example result: {"type":0,"content":{"account_id":"a1","qrCodeToken":"t9"}}, with Gson
        // keeping insertion order.
        return jsonObjectRoot.toString();
    }

    public static String getSelfInviteContent(String accountId, String qrCodeToken, String installTitlel, String addTittle) {
        JsonObject jsonObjectRoot = new JsonObject();

        jsonObjectRoot.addProperty("type", QR_CODE_TYPE_ADD_CONTACT);

        JsonObject jsonObjectContent = new JsonObject();
        jsonObjectContent.addProperty("account_id", accountId);
        jsonObjectContent.addProperty("qrCodeToken", qrCodeToken);
        jsonObjectContent.addProperty("installTitlel", installTitlel);
        jsonObjectContent.addProperty("addTittle", addTittle);

        jsonObjectRoot.add("content", jsonObjectContent);

        return jsonObjectRoot.toString();
    }

    public static String getGroupInviteContent(String qrCodeToken, String installTitlel, String addTittle) {
        JsonObject jsonObjectRoot = new JsonObject();

        // Group invites carry no account_id, so getAddContactAccountID on one falls back to "".
        jsonObjectRoot.addProperty("type", QR_CODE_TYPE_GROUP_INVITE);

        JsonObject jsonObjectContent = new JsonObject();
        jsonObjectContent.addProperty("qrCodeToken", qrCodeToken);
        jsonObjectContent.addProperty("installTitlel", installTitlel);
        jsonObjectContent.addProperty("addTittle", addTittle);

        jsonObjectRoot.add("content", jsonObjectContent);

        return jsonObjectRoot.toString();
    }

    public static int getValidQRCodeType(String content) {
        int QRCodeType = QR_CODE_TYPE_INVALID;

        try {
            // replace removes every occurrence, not only a leading one, so the markers may sit in
            // any order or position; a bare payload with no markers passes through unchanged.
            content = content.replace(QR_CODE_DETECT_LETSTALK_SCHEMA, "")
                    .replace(QR_CODE_DETECT_HTTP_SCHEMA, "")
                    .replace(QR_CODE_DETECT_PATH_PREFIX, "")
                    .replace(QR_CODE_DETECT_QUERY_INFO, "")
                    .replace(QR_CODE_DETECT_QUERY_HASHTAG, "");

            // Text that held nothing but markers is rejected without decoding, returning
            // QR_CODE_TYPE_INVALID.
            if (content.length() != 0) {
                // Example: getFinalContent(getAddContactContent("a1", "t9")) has its address
                // pieces stripped above, decodes back to that JSON, and this method returns 0.
                byte[] bytesFinal = SecureKeyUtil.getInstance().decodeMessageFromBase64(content);
                String strFinal = new String(bytesFinal);

                JsonParser jsonParser = new JsonParser();
                JsonElement jsonElement = jsonParser.parse(strFinal);
                JsonObject jsonObjectRoot = jsonElement.getAsJsonObject();

                if (jsonObjectRoot.has("content")) {
                    // Any int type is returned, even one with no constant. A payload with content
                    // but no "type" makes get return null; the resulting NullPointerException is
                    // caught and -1 comes back.
                    QRCodeType = jsonObjectRoot.get("type").getAsInt();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return QRCodeType;
    }

    public static boolean checkValidQRCodeContent(String content) {
        boolean isValid = false;

        try {
            content = content.replace(QR_CODE_DETECT_LETSTALK_SCHEMA, "")
                    .replace(QR_CODE_DETECT_HTTP_SCHEMA, "")
                    .replace(QR_CODE_DETECT_PATH_PREFIX, "")
                    .replace(QR_CODE_DETECT_QUERY_INFO, "")
                    .replace(QR_CODE_DETECT_QUERY_HASHTAG, "");

            if (content.length() != 0) {
                byte[] bytesFinal = SecureKeyUtil.getInstance().decodeMessageFromBase64(content);
                String strFinal = new String(bytesFinal);

                JsonParser jsonParser = new JsonParser();
                JsonElement jsonElement = jsonParser.parse(strFinal);
                JsonObject jsonObjectRoot = jsonElement.getAsJsonObject();

                if (jsonObjectRoot.has("content")) {
                    int type = jsonObjectRoot.get("type").getAsInt();
                    // Only types 0, 1, 3 and 4 count, so a well-formed payload of type 2 is
                    // reported invalid.
                    if (type == QR_CODE_TYPE_ADD_CONTACT
                    ||    type == QR_CODE_TYPE_GROUP_INVITE
                    ||    type == QR_CODE_TYPE_STICKER_DETAIL
                    ||    type == QR_CODE_TYPE_STICKER_TASK) {
                        isValid = true;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return isValid;
    }

    public static boolean checkValidQRCodeContent(String content, int type) {
        boolean isValid = false;
        try {
            content = content.replace(QR_CODE_DETECT_LETSTALK_SCHEMA, "")
                    .replace(QR_CODE_DETECT_HTTP_SCHEMA, "")
                    .replace(QR_CODE_DETECT_PATH_PREFIX, "")
                    .replace(QR_CODE_DETECT_QUERY_INFO, "")
                    .replace(QR_CODE_DETECT_QUERY_HASHTAG, "");

            if (content.length() != 0) {
                byte[] bytesFinal= SecureKeyUtil.getInstance().decodeMessageFromBase64(content);
                String strFinal = new String(bytesFinal);

                JsonParser jsonParser = new JsonParser();
                JsonElement jsonElement = jsonParser.parse(strFinal);
                JsonObject jsonObjectRoot = jsonElement.getAsJsonObject();

                // type is read before content is checked, so a payload lacking "type" throws and
                // yields false. Both a matching type and a "content" key are required.
                if (jsonObjectRoot.get("type").getAsInt() == type) {
                    if (jsonObjectRoot.has("content")) {
                        isValid = true;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return isValid;
    }

    public static String getAddContactAccountID(String content) {
        String accountId = "";
        try {
            content = content.replace(QR_CODE_DETECT_LETSTALK_SCHEMA, "")
                    .replace(QR_CODE_DETECT_HTTP_SCHEMA, "")
                    .replace(QR_CODE_DETECT_PATH_PREFIX, "")
                    .replace(QR_CODE_DETECT_QUERY_INFO, "")
                    .replace(QR_CODE_DETECT_QUERY_HASHTAG, "");

            // Unlike the type checks, this has no empty-text guard; whatever decoding the stripped
            // text does, any failure returns "".
            byte[] bytesFinal= SecureKeyUtil.getInstance().decodeMessageFromBase64(content);
            String strFinal = new String(bytesFinal);

            JsonParser jsonParser = new JsonParser();
            JsonElement jsonElement = jsonParser.parse(strFinal);
            JsonObject jsonObjectRoot = jsonElement.getAsJsonObject();
            JsonObject jsonObjectContent = jsonObjectRoot.get("content").getAsJsonObject();
            // A missing account_id makes get return null, and the caught NullPointerException
            // leaves "".
            accountId = jsonObjectContent.get("account_id").getAsString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accountId;
    }

    public static String getReferralCode(String content) {
        String accountId = "";
        try {
            content = content.replace(QR_CODE_DETECT_LETSTALK_SCHEMA, "")
                    .replace(QR_CODE_DETECT_HTTP_SCHEMA, "")
                    .replace(QR_CODE_DETECT_PATH_PREFIX, "")
                    .replace(QR_CODE_DETECT_QUERY_INFO, "")
                    .replace(QR_CODE_DETECT_QUERY_HASHTAG, "");

            byte[] bytesFinal= SecureKeyUtil.getInstance().decodeMessageFromBase64(content);
            String strFinal = new String(bytesFinal);

            JsonParser jsonParser = new JsonParser();
            JsonElement jsonElement = jsonParser.parse(strFinal);
            JsonObject jsonObjectRoot = jsonElement.getAsJsonObject();
            JsonObject jsonObjectContent = jsonObjectRoot.get("content").getAsJsonObject();
            // referralCode is optional: of the builders here, only getShareDiscountUrl adds it, so
            // getAddContactContent payloads return "". The variable named accountId holds the
            // referral code.
            if (jsonObjectContent.has("referralCode")) {
                accountId = jsonObjectContent.get("referralCode").getAsString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accountId;
    }

    public static String getQRCodeToken(String content) {
        String qrCodeToken = "";

        try {
            content = content.replace(QR_CODE_DETECT_LETSTALK_SCHEMA, "")
                    .replace(QR_CODE_DETECT_HTTP_SCHEMA, "")
                    .replace(QR_CODE_DETECT_PATH_PREFIX, "")
                    .replace(QR_CODE_DETECT_QUERY_INFO, "")
                    .replace(QR_CODE_DETECT_QUERY_HASHTAG, "");

            byte[] bytesFinal= SecureKeyUtil.getInstance().decodeMessageFromBase64(content);
            String strFinal = new String(bytesFinal);

            JsonParser jsonParser = new JsonParser();
            JsonElement jsonElement = jsonParser.parse(strFinal);
            JsonObject jsonObjectRoot = jsonElement.getAsJsonObject();
            JsonObject jsonObjectContent = jsonObjectRoot.get("content").getAsJsonObject();
            // Present in add-contact and group-invite payloads from the builders above, and absent
            // from getShareDiscountUrl links, which therefore return "".
            qrCodeToken = jsonObjectContent.get("qrCodeToken").getAsString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return qrCodeToken;
    }

    public static int getStickerProductId(String content) {
        // -1 means failure; none of this class's builders writes productId.
        int productId = -1;

        try {
            content = content.replace(QR_CODE_DETECT_LETSTALK_SCHEMA, "")
                    .replace(QR_CODE_DETECT_HTTP_SCHEMA, "")
                    .replace(QR_CODE_DETECT_PATH_PREFIX, "")
                    .replace(QR_CODE_DETECT_QUERY_INFO, "")
                    .replace(QR_CODE_DETECT_QUERY_HASHTAG, "");

            byte[] bytesFinal= SecureKeyUtil.getInstance().decodeMessageFromBase64(content);
            String strFinal = new String(bytesFinal);

            JsonParser jsonParser = new JsonParser();
            JsonElement jsonElement = jsonParser.parse(strFinal);
            JsonObject jsonObjectRoot = jsonElement.getAsJsonObject();
            JsonObject jsonObjectContent = jsonObjectRoot.get("content").getAsJsonObject();
            // getAsInt also accepts a numeric string such as "12"; a non-numeric value throws, and
            // -1 is returned.
            productId = jsonObjectContent.get("productId").getAsInt();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return productId;
    }
}
