/*
 * Holds the server base addresses the app talks to and rotates among them when one fails. The
 * static block fills tables of candidate addresses and copies column 0 of the first row into the
 * public fields the rest of the app reads. The account-system, file and persistence addresses each
 * keep an index into one combined sequence: the built-in table rows first, then the entries of a
 * list passed in through a setter. The switch methods set or advance that index and wrap it back
 * to 0 past the end. All of this state is static and shared, so a setter call only affects
 * switches made after it.
 */
package com.cymevia.securecomm.ui.util;

import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;

public class ServerConstant {

    private static final String TAG = ServerConstant.class.getSimpleName();

    public static final boolean USE_ADAPTER = false;
    private static String[] serverVersion;
    public static String SERVER_VERSION;

    private static String[] serverPrivacy;
    public static String SERVER_PRIVACY;

    private static String[] serverSupport;
    public static String SERVER_SUPPORT;

    private static String[] serverUM;

    public static String SERVER_UM;

    /**
     * Two rows of four columns; the switch methods read only column 0 of the row picked by
     * LINK_NUM.
     */
    public static final String[][] serverAccountSystem;

    public static String SERVER_ACCOUNT_SYSTEM;

    public static final String[][] newServerAccountSystem;

    /**
     * A single row; getNewApiDomain always returns its first entry, whatever LINK_NUM is.
     */
    public static final String[][] apiGatewayDomain;

    /**
     * Four rows; SERVER_WEBSOCKET is read from it once at class load, and switchLink never updates
     * it.
     */
    private static String[][] serverWebSocket;

    public static String SERVER_WEBSOCKET;

    public static String HOST_S3 = "ls3.securechat.example";
    /** Root address of the Google Drive API the chat backup's Drive service is built on. */
    public static String DRIVE_ROOT_URL = com.google.api.services.drive.Drive.DEFAULT_ROOT_URL;
    /**
     * Format template with one %s; getS3Domain fills it with FILE_DOC and appends the key.
     */
    public static String SERVER_S3 = "https://ls3.securechat-cdn.example/%s/";
    private static String[] s3File;
    public static String FILE_DOC;

    private static String[][] serverS3;
    /**
     * Two rows whose column 0 ends in "file/"; getServerS3 and switchS3(String) depend on that
     * suffix.
     */
    private static String[][] serverFileS3;
    /**
     * The current file base address; switchS3 replaces it, and getS3Domain prefixes it to keys
     * that contain '@'.
     */
    public static String SERVER_FILE_S3;


    /**
     * Two rows; column 0 of the row picked by PERSISTENC_FILE_S3_NUM becomes
     * S3_PERSISTENCE_DOMAIN.
     */
    private static String[][] serverPersistencFileS3;
    public static String S3_PERSISTENCE_DOMAIN;

    /**
     * Only the first entry is ever read.
     */
    private static String[] serverPersistencNoteS3;
    public static String S3_PERSISTENCE_NOTE_DOMAIN;
    /**
     * A post file on the note domain: format with the creator id (long) and the object id.
     */
    public static String POST_URL;

    private static String[] s3AnnounceAttach;
    public static String ATTACH_DOC;

    private static String[] s3Photo;
    public static String PHOTO_DOC;

    private static String[] s3GroupPhoto;
    public static String GROUP_PHOTO_DOC;

    private static String[] apkUri;
    public static String DOWNLOAD_APK;

    public static String SIGNALING_ADDRESS;
    private static String[] signalingServer;

    private static String[] serverConferenceCall;
    public static String SERVER_CONFERENCE_CALL;

    public static String[] s3SpeedTest = {"https://file.securechat-cdn.example/test.txt", "https://file.securechat.example/test.txt"};

    /**
     * Index into rows of serverAccountSystem, then DOMAIN_LIST. With 2 rows and 3 list entries, 0
     * and 1 are rows, 2 to 4 are list entries, and 5 wraps to 0.
     */
    private static int LINK_NUM = 0;
    private static int MQTT_NUM = 0;

    /**
     * Same scheme over serverFileS3 rows, then FILE_V2_DOMAIN_LIST.
     */
    private static int S3_NUM = 0;
    /**
     * Same scheme over serverPersistencFileS3 rows, then PERSISTENCE_DOMAIN_LIST.
     */
    private static int PERSISTENC_FILE_S3_NUM = 0;

    /**
     * Extra account-system base addresses tried after the built-in rows; setDomainList replaces
     * the reference.
     */
    public static ArrayList<String> DOMAIN_LIST;
    public static ArrayList<String> FILE_V2_DOMAIN_LIST;
    public static ArrayList<String> PERSISTENCE_DOMAIN_LIST;
    /**
     * Only the first entry is read, by getOfficialWebDomain.
     */
    public static ArrayList<String> OFFICIAL_WEB_DOMAIN_LIST;

    static {
        serverVersion = new String[]{"https://releasenote.messengerapp.example/ReleaseNotes/android/v%s.html",
                "http://poc1.securechat.example/ReleaseNotes/android/v%s.html",
                "https://releasenote.messengerapp.example/ReleaseNotes/android/v%s.html",
                "http://www.messengerapp.example/ReleaseNotes/android/v%s.html"};

        serverPrivacy = new String[]{"https://www.messenger.example/privacy",
                "http://poc1.securechat.example/PrivacyPolicy.html",
                "https://releasenote.messengerapp.example/PrivacyPolicy.html",
                "https://www.messenger.example/privacy"};

        serverSupport = new String[]{"https://www.messenger.example/support?menuId=542&",
                "https://staging-portalv2.securechat.example/support?menuId=542&",
                "https://staging-portalv2.securechat.example/support?menuId=542&",
                "https://staging-portalv2.securechat.example/support?menuId=542&"};

        serverUM = new String[]{"http://portal.messengerapp.example/Service/v1/status",
                "http://poc1.securechat.example/Service/v1/status",
                "https://stagingum.securechat.example/Service/v1/status",
                "http://www.securechat.example/Service/v1/status"};

        // Like the other tables, startup picks column 0.
        SERVER_VERSION = serverVersion[0];
        SERVER_PRIVACY = serverPrivacy[0];
        SERVER_SUPPORT = serverSupport[0];
        SERVER_UM = serverUM[0];

        serverAccountSystem = new String[][]{{"https://prdelb.securechat-cdn.example", "https://pocacc1.securechat.example", "https://staging.securechat.example", "https://api.securechat.example"},
                {"https://prdelb.securechat.example", "https://pocacc1.securechat.example", "https://staging.securechat.example", "https://api.securechat.example"}};

        newServerAccountSystem = new String[][]{{"https://prdelb.securechat-cdn.example", "https://pocacc1.securechat.example", "https://staging.securechat.example", "https://api.securechat.example"},
                {"https://prdelb.securechat.example", "https://pocacc1.securechat.example", "https://stg-api-gateway.securechat.example", "https://api.securechat.example"}};

        apiGatewayDomain = new String[][]{{"https://prdelb.securechat.example", "https://pocacc1.securechat.example", "https://stg-api-gateway.securechat.example", "https://api.securechat.example"}};

        // LINK_NUM is still 0 here, because its initializer appears earlier in the class than this
        // block.
        SERVER_ACCOUNT_SYSTEM = serverAccountSystem[LINK_NUM][0];
        serverWebSocket = new String[][]{{"wss://prdelb.securechat.example/ws/api", "wss://staging.securechat.example/ws/api", "wss://staging.securechat.example/ws/api", "wss://staging.securechat.example/ws/api"},
                                        {"wss://prdelb.securechat.example/ws/api", "wss://staging.securechat.example/ws/api", "wss://staging.securechat.example/ws/api", "wss://staging.securechat.example/ws/api"},
                                        {"wss://prdelb.securechat.example/ws/api", "wss://staging.securechat.example/ws/api", "wss://staging.securechat.example/ws/api", "wss://staging.securechat.example/ws/api"},
                                        {"wss://prdelb.securechat.example/ws/api", "wss://staging.securechat.example/ws/api", "wss://staging.securechat.example/ws/api", "wss://staging.securechat.example/ws/api"}};
        SERVER_WEBSOCKET = serverWebSocket[LINK_NUM][0];

        s3File = new String[]{"letstalk_file", "letstalk_file_poc", "letstalk_file_poc", "letstalk_file"};

        FILE_DOC = s3File[0];

        serverS3 = new String[][]{{"https://file.securechat-cdn.example/", "https://filestg.securechat-cdn.example/", "https://filestg.securechat-cdn.example/", "https://filestg.securechat-cdn.example/"},
                                  {"https://file.securechat.example/", "https://filestg.securechat-cdn.example/", "https://filestg.securechat-cdn.example/", "https://filestg.securechat-cdn.example/"}};

        serverFileS3 = new String[][]{{"https://file.securechat-cdn.example/file/", "https://filestg.securechat-cdn.example/file/", "https://filestg.securechat-cdn.example/file/", "https://filestg.securechat-cdn.example/file/"},
                                      {"https://file.securechat.example/file/", "https://filestg.securechat-cdn.example/file/", "https://filestg.securechat-cdn.example/file/", "https://filestg.securechat-cdn.example/file/"}};
        // S3_NUM is 0 here, so the first row's column 0 is chosen.
        SERVER_FILE_S3 = serverFileS3[S3_NUM][0];

        serverPersistencFileS3 = new String[][]{{"https://persistence.securechat-cdn.example/", "https://persistencestg.securechat-cdn.example/", "https://persistencestg.securechat-cdn.example/", "https://persistencestg.securechat-cdn.example/"},
                {"https://fileservice.securechat.example/", "https://persistencestg.securechat-cdn.example/", "https://persistencestg.securechat-cdn.example/", "https://persistencestg.securechat-cdn.example/"}};
        S3_PERSISTENCE_DOMAIN = serverPersistencFileS3[PERSISTENC_FILE_S3_NUM][0];

        serverPersistencNoteS3 = new String[]{"https://note.securechat.example/",
                                              "https://s3-ap-northeast-1.amazonaws.com/notestg.securechat-cdn.example/",
                                              "https://s3-ap-northeast-1.amazonaws.com/notestg.securechat-cdn.example/",
                                              "https://s3-ap-northeast-1.amazonaws.com/notestg.securechat-cdn.example/"};
        S3_PERSISTENCE_NOTE_DOMAIN = serverPersistencNoteS3[0];
        // Built once from the note domain and never rebuilt. Formatting with 42 and "abc" gives
        // the note domain followed by "42/abc".
        POST_URL = S3_PERSISTENCE_NOTE_DOMAIN + "%d/%s";

        s3AnnounceAttach = new String[]{"announce_attach", "announce_attach_poc", "announce_attach_poc", "announce_attach"};
        ATTACH_DOC = s3AnnounceAttach[0];

        s3Photo = new String[]{"user_photo", "user_photo_poc", "user_photo_poc", "user_photo"};
        PHOTO_DOC = s3Photo[0];

        s3GroupPhoto = new String[]{"chatroom_photo", "chatroom_photo_poc", "chatroom_photo_poc", "chatroom_photo"};
        GROUP_PHOTO_DOC = s3GroupPhoto[0];

        apkUri = new String[]{"https://www.messenger.example/apk/App_", "https://www.messenger.example/apk/App_", "https://www.messenger.example/apk/App_", "https://www.messenger.example/apk/App_"};
        DOWNLOAD_APK = apkUri[0];

        signalingServer = new String[]{"https://signaling.securechat-cdn.example", "https://staging-singaling.securechat.example", "https://staging-singaling.securechat.example", "https://staging-singaling.securechat.example"};
        SIGNALING_ADDRESS = signalingServer[0];

        serverConferenceCall = new String[]{"https://o7tzbhskwf.securechat-cdn.example", "https://stg-jitsi.securechat-cdn.example", "https://stg-jitsi.securechat-cdn.example", "https://stg-jitsi.securechat-cdn.example"};
        SERVER_CONFERENCE_CALL = serverConferenceCall[0];

        // Starting with empty lists lets the switch methods and getOfficialWebDomain work before
        // any setter is called.
        DOMAIN_LIST = new ArrayList<>();
        FILE_V2_DOMAIN_LIST = new ArrayList<>();
        PERSISTENCE_DOMAIN_LIST = new ArrayList<>();
        OFFICIAL_WEB_DOMAIN_LIST = new ArrayList<>();
    }

    /**
     * Selects an entry of the combined sequence directly. linkNumber must not be negative, because
     * a negative index reaches domainConfig[-1]. With 2 rows and one DOMAIN_LIST entry, 2 picks
     * that entry, and 3 is past the combined size of 3, so it falls back to row 0.
     */
    public static void switchLink(int linkNumber) {
        LINK_NUM = linkNumber;
        String[][] domainConfig = serverAccountSystem;
        final int domainListSize = DOMAIN_LIST == null ? 0: DOMAIN_LIST.size();
        // Reads from a copy, so a later setDomainList call cannot change the list between the size
        // check and the get.
        ArrayList<String> domainListClone = DOMAIN_LIST == null ? new ArrayList<String>() : new ArrayList<>(DOMAIN_LIST);
        final int domainConfigSize = domainConfig.length + domainListSize;
        if (domainConfigSize <= LINK_NUM) {
            LINK_NUM = 0;
        }

        if (LINK_NUM < domainConfig.length) {
            SERVER_ACCOUNT_SYSTEM = domainConfig[LINK_NUM][0];
        } else {
            int currentLinkNumber = LINK_NUM - (domainConfig.length);
            // If the copy is shorter than the offset, it falls back to row 0 instead of reading
            // past the list.
            if (domainListClone.size() <= currentLinkNumber) {
                LINK_NUM = 0;
                SERVER_ACCOUNT_SYSTEM = domainConfig[LINK_NUM][0];
            } else {
                SERVER_ACCOUNT_SYSTEM = domainListClone.get(currentLinkNumber);
            }
        }
    }

    /**
     * Advances only when the failed url starts with the current base address. A failure reported
     * for an address that was already replaced is ignored, so several failures from one old
     * address move the index only once. url must not be null.
     */
    public static void switchLink(String url) {
        if (url.isEmpty()) {
            return;
        }

        if (!url.startsWith(SERVER_ACCOUNT_SYSTEM)) {
            return;
        }

        switchLink();
    }

    /**
     * Moves to the next entry of the combined sequence and wraps to row 0 after the last
     * DOMAIN_LIST entry. For example, with 2 rows and an empty list, the index goes 0, 1, 0.
     */
    private static void switchLink() {
        String[][] domainConfig = serverAccountSystem;
        LINK_NUM += 1;
        ArrayList<String> domainListClone = DOMAIN_LIST == null ? new ArrayList<String>() : new ArrayList<>(DOMAIN_LIST);
        final int domainConfigSize = domainConfig.length + domainListClone.size();
        if (domainConfigSize <= LINK_NUM) {
            LINK_NUM = 0;
        }

        if (LINK_NUM < domainConfig.length) {
            SERVER_ACCOUNT_SYSTEM = domainConfig[LINK_NUM][0];
        } else {
            int currentLinkNumber = LINK_NUM - (domainConfig.length);
            if (domainListClone.size() <= currentLinkNumber) {
                LINK_NUM = 0;
                SERVER_ACCOUNT_SYSTEM = domainConfig[LINK_NUM][0];
            } else {
                SERVER_ACCOUNT_SYSTEM = domainListClone.get(currentLinkNumber);
            }
        }
    }

    public static String getServerS3() {
        int position = SERVER_FILE_S3.indexOf("file/");
        if (position > 0) {
            return SERVER_FILE_S3.substring(0, position);
        }
        return "";
    }

    /**
     * Same selection as switchLink(int), but over serverFileS3 and FILE_V2_DOMAIN_LIST. linkNumber
     * must not be negative.
     */
    public static void switchS3(int linkNumber) {
        S3_NUM = linkNumber;
        final int domainListSize = FILE_V2_DOMAIN_LIST == null ? 0: FILE_V2_DOMAIN_LIST.size();
        ArrayList<String> domainListClone = FILE_V2_DOMAIN_LIST == null ? new ArrayList<String>() : new ArrayList<>(FILE_V2_DOMAIN_LIST);
        final int domainConfigSize = domainListSize + serverFileS3.length;
        if (domainConfigSize <= S3_NUM) {
            S3_NUM = 0;
        }

        if (S3_NUM < serverFileS3.length) {
            SERVER_FILE_S3 = serverFileS3[S3_NUM][0];
        } else {
            int currentLinkNumber = S3_NUM - (serverFileS3.length);
            if (domainListClone.size() <= currentLinkNumber) {
                S3_NUM = 0;
                SERVER_FILE_S3 = serverFileS3[S3_NUM][0];
            } else {
                SERVER_FILE_S3 = domainListClone.get(currentLinkNumber);
            }
        }
    }

    /**
     * The url's prefix up to and including "file/" (5 characters) must equal the current base
     * address. For example, ".../file/abc" against row 0 moves to row 1. List entries therefore
     * need to end in "file/" to match on a later failure.
     */
    public static void switchS3(String url) {
        if (url.isEmpty()) {
            return;
        }

        if (!url.contains("file/")) {
            return;
        }

        if (!url.substring(0, url.indexOf("file/") + 5).equals(SERVER_FILE_S3)) {
            return;
        }

        // Advances one step and wraps, in the same way as switchLink().
        S3_NUM += 1;
        final int domainListSize = FILE_V2_DOMAIN_LIST == null ? 0: FILE_V2_DOMAIN_LIST.size();
        ArrayList<String> domainListClone = FILE_V2_DOMAIN_LIST == null ? new ArrayList<String>() : new ArrayList<>(FILE_V2_DOMAIN_LIST);
        final int domainConfigSize = domainListSize + serverFileS3.length;
        if (domainConfigSize <= S3_NUM) {
            S3_NUM = 0;
        }

        if (S3_NUM < serverFileS3.length) {
            SERVER_FILE_S3 = serverFileS3[S3_NUM][0];
        } else {
            int currentLinkNumber = S3_NUM - (serverFileS3.length);
            if (domainListClone.size() <= currentLinkNumber) {
                S3_NUM = 0;
                SERVER_FILE_S3 = serverFileS3[S3_NUM][0];
            } else {
                SERVER_FILE_S3 = domainListClone.get(currentLinkNumber);
            }
        }
    }

    /**
     * Advances only when the failed url starts with the current persistence domain, then wraps in
     * the same way as the other switches.
     */
    public static void switchPersistencFileS3(String url) {
        if (url.isEmpty()) {
            return;
        }

        if (!url.startsWith(S3_PERSISTENCE_DOMAIN)) {
            return;
        }

        PERSISTENC_FILE_S3_NUM += 1;
        final int domainListSize = PERSISTENCE_DOMAIN_LIST == null ? 0: PERSISTENCE_DOMAIN_LIST.size();
        ArrayList<String> domainListClone = PERSISTENCE_DOMAIN_LIST == null ? new ArrayList<String>() : new ArrayList<>(PERSISTENCE_DOMAIN_LIST);
        final int domainConfigSize = domainListSize + serverPersistencFileS3.length;
        if (domainConfigSize <= PERSISTENC_FILE_S3_NUM) {
            PERSISTENC_FILE_S3_NUM = 0;
        }

        if (PERSISTENC_FILE_S3_NUM < serverPersistencFileS3.length) {
            S3_PERSISTENCE_DOMAIN = serverPersistencFileS3[PERSISTENC_FILE_S3_NUM][0];
        } else {
            int currentLinkNumber = PERSISTENC_FILE_S3_NUM - (serverPersistencFileS3.length);
            if (domainListClone.size() <= currentLinkNumber) {
                PERSISTENC_FILE_S3_NUM = 0;
                S3_PERSISTENCE_DOMAIN = serverPersistencFileS3[PERSISTENC_FILE_S3_NUM][0];
            } else {
                S3_PERSISTENCE_DOMAIN = domainListClone.get(currentLinkNumber);
            }
        }
    }

    /**
     * "abc@x" gives SERVER_FILE_S3 + "abc". A key without '@' is appended to SERVER_S3 formatted
     * with FILE_DOC. A null key gives null.
     */
    public static String getS3Domain(String key) {
        if (key != null) {
            int pos = key.indexOf("@");
            if (pos!=-1){
                return SERVER_FILE_S3+key.substring(0,pos);
            }
            return String.format(SERVER_S3, FILE_DOC) + key;
        }
        return null;
    }

    /**
     * Stores the caller's list itself; the switch methods copy it each time they read it.
     */
    public static void setDomainList(ArrayList<String> domainList) {
        DOMAIN_LIST = domainList;
    }

    public static void setFileV2DomainList(ArrayList<String> domainList) {
        FILE_V2_DOMAIN_LIST = domainList;
    }

    public static void setPersistenceDomainList(ArrayList<String> domainList) {
        PERSISTENCE_DOMAIN_LIST = domainList;
    }

    public static void setOfficialWebDomainList(ArrayList<String> domainList) {
        OFFICIAL_WEB_DOMAIN_LIST = domainList;
    }

    /**
     * OFFICIAL_WEB_DOMAIN_LIST must not be null here, because the setter stores whatever it is
     * given.
     */
    public static String getOfficialWebDomain(String defaultDomain) {
        return OFFICIAL_WEB_DOMAIN_LIST.size() > 0 ? OFFICIAL_WEB_DOMAIN_LIST.get(0) : defaultDomain;
    }

    /**
     * Steps through the combined sequence until Tools.isJwtUrl rejects the current address. If no
     * entry qualifies, the loop does not end.
     */
    public static void switchToNormalUrl() {
        while (Tools.isJwtUrl(SERVER_ACCOUNT_SYSTEM)) {
            switchLink();
        }
    }

    /**
     * The mirror of switchToNormalUrl. It needs at least one entry that Tools.isJwtUrl accepts in
     * order to stop.
     */
    public static void switchToJwtUrl() {
        while (!Tools.isJwtUrl(SERVER_ACCOUNT_SYSTEM)) {
            switchLink();
        }
    }

    public static void checkJwtToken(Object tag) {
    }

    public static String getNewApiDomain() {
        return apiGatewayDomain[0][0];
    }

    /**
     * Address of the privacy policy page.
     */
    public static String getPrivacyPolicyDomain() {
        // Fixed at class load to serverPrivacy[0]; no switch method changes it.
        return SERVER_PRIVACY;
    }
}
