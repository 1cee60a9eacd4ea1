package com.cymevia.securecomm.api.account.data;

/**
 * Chat key response. data is null when the server sent no key.
 */
public class NewKeyData extends DefaultData {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    /**
     * keyVer maps through KeyData.KeyVer (0 = RSA, 1 = AES); another value leaves it null.
     */
    public static class DataBean {
        private String key;
        private long keyId;
        private KeyData.KeyVer keyVer;
        private String defaultKey;

        public String getKey() {
            return key;
        }

        public long getKeyId() {
            return keyId;
        }

        public KeyData.KeyVer getKeyVer() {
            return keyVer;
        }

        public String getDefaultKey() {
            return defaultKey;
        }
    }
}
