/*
 * Provides the app's cryptographic helpers: AES-CBC encryption of text with keys given as raw
 * bytes or hex, RSA-2048 key generation, encryption and Base64 key import and export, hex digests,
 * and a reversible block shuffle for storing a private key string. Callers reach it through the
 * lazily created singleton, whose constructor registers the Bouncy Castle provider before any key
 * generator is requested by name. Long text is RSA-encrypted as a JSON array of Base64 chunks and
 * rebuilt by concatenating the decrypted chunks. The safe-box methods derive an AES key and IV by
 * hashing slices of a caller key together with the SHA-1 of a fixed constant, then hex-decode both
 * for the byte-array AES overloads.
 */
package com.cymevia.securecomm.ui.util;

import android.os.Build;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SecureKeyUtil {


    /**
     * Hashed with SHA-1 in getSafeBoxHashContentKey to give the 40-char content key that
     * keyShuffle slices for the safe-box key and IV.
     */
    public static final String safeBoxContentKey = "OLSCSafeBoxServicer";
    private static final String TAG = "SecureKeyUtil";
    private static final String alogirithmAES = "AES";
    private static final String algorithmRSA = "RSA";
    private static final String alphabet = "0123456789ABCDFGHJKLNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    /**
     * With CBC and PKCS7 padding, the ciphertext length is the plaintext byte length rounded up to
     * the next multiple of 16, e.g. 20 bytes give 32.
     */
    private static final String xformAES = "AES/CBC/PKCS7Padding";
    private static final String xformRSA = "RSA/ECB/PKCS1Padding";
    /**
     * 2048-bit keys give 256-byte RSA ciphertext blocks, which are 344 Base64 characters each.
     */
    private static final int keysizeRSA = 2048;
    /**
     * Upper bound on plaintext bytes per RSA chunk in encryptToArrayRSA; PKCS#1 v1.5 padding with
     * a 2048-bit key allows at most 245 bytes, so every chunk fits.
     */
    private static final int dataSizeRSA = 200;
    private static final int keyBlockRSA = 64;
    private static SecureKeyUtil instance;
    private static final double keyStartRange = Math.pow(2, 30);
    private static final double keyEndRange = Math.pow(2, 32);

    public static SecureKeyUtil getInstance() {

        if (instance == null) {
            instance = new SecureKeyUtil();
        }

        return instance;
    }

    /**
     * Key is the lowercase hex SHA-256 of the salt followed by the decimal group id, e.g. salt
     * "ab" and id 7 hash "ab7"; the 64 hex chars decode to a 32-byte key for the String overloads,
     * and the same inputs always give the same key.
     */
    public String createGroupAesKey(long groupId, String salt) {

        return byteToSHA256(String.valueOf(salt + groupId).getBytes());
    }

    /**
     * Same derivation as createGroupAesKey, with the post id string appended to the salt.
     */
    public String createPostAesKey(String postId, String salt) {

        return byteToSHA256(String.valueOf(salt + postId).getBytes());
    }

    /**
     * 32 bytes from SecureRandom rendered as 64 lowercase hex chars, which the hex-string AES
     * overloads decode back to a 256-bit key.
     */
    public String createAesKey() {

        Random r = new SecureRandom();
        byte[] key = new byte[32];
        r.nextBytes(key);
        return convertHexByteToString(key);
    }

    /**
     * Key must be 16, 24 or 32 bytes and iv exactly 16 bytes or init throws; plaintext is encoded
     * with the default charset and the ciphertext returned as single-line Base64.
     */
    public String encryptAESMessage(byte[] aesKey, byte[] iv, String plainMessage) throws Exception {

        SecretKeySpec aesKeySpec = new SecretKeySpec(aesKey, alogirithmAES);

        Cipher cipher = Cipher.getInstance(xformAES);
        cipher.init(Cipher.ENCRYPT_MODE, aesKeySpec, new IvParameterSpec(iv));

        byte[] cipherMessage = cipher.doFinal(plainMessage.getBytes());

        return Base64.encodeToString(cipherMessage, Base64.NO_WRAP);
    }

    /**
     * Same as the byte overload, but key and IV arrive as hex, so a 64-char key string becomes 32
     * bytes and a 32-char IV string becomes 16 bytes.
     */
    public String encryptAESMessage(String aesKey, String iv, String plainMessage) throws Exception {

        SecretKeySpec aesKeySpec = new SecretKeySpec(convertHexStringToByte(aesKey), alogirithmAES);

        Cipher cipher = Cipher.getInstance(xformAES);
        cipher.init(Cipher.ENCRYPT_MODE, aesKeySpec, new IvParameterSpec(convertHexStringToByte(iv)));

        byte[] cipherMessage = cipher.doFinal(plainMessage.getBytes());

        return Base64.encodeToString(cipherMessage, Base64.NO_WRAP);
    }

    /**
     * Reverses encryptAESMessage: Base64 decoding, then CBC decryption with the same key and IV,
     * then reading the bytes with the default charset; any exception goes to the caller.
     */
    public String decryptAESMessage(byte[] aesKey, byte[] iv, String cipherMessage) throws Exception {

        SecretKeySpec aesKeySpec = new SecretKeySpec(aesKey, alogirithmAES);

        Cipher cipher = Cipher.getInstance(xformAES);
        cipher.init(Cipher.DECRYPT_MODE, aesKeySpec, new IvParameterSpec(iv));

        byte[] requiredDecriptedMessage = Base64.decode(cipherMessage, Base64.NO_WRAP);

        byte[] plainMessage = cipher.doFinal(requiredDecriptedMessage);

        return new String(plainMessage);
    }

    /**
     * Hex-string counterpart of the byte decrypt; key and IV strings must have even length, as
     * convertHexStringToByte requires.
     */
    public String decryptAESMessage(String aesKey, String iv, String cipherMessage) throws Exception {

        SecretKeySpec aesKeySpec = new SecretKeySpec(convertHexStringToByte(aesKey), alogirithmAES);

        Cipher cipher = Cipher.getInstance(xformAES);
        cipher.init(Cipher.DECRYPT_MODE, aesKeySpec, new IvParameterSpec(convertHexStringToByte(iv)));

        byte[] requiredDecriptedMessage = Base64.decode(cipherMessage, Base64.NO_WRAP);

        byte[] plainMessage = cipher.doFinal(requiredDecriptedMessage);


        return new String(plainMessage);
    }

    /**
     * Private so instances come only from getInstance; Security.addProvider leaves the list
     * unchanged and returns -1 if a provider of that name is already installed.
     */
    private SecureKeyUtil() {

        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Returns null when no generator can be obtained, because lookup failures are only printed, so
     * callers must check. From API 28 up the default provider is used, below that the Bouncy
     * Castle one registered in the constructor.
     */
    public KeyPair createRSAKey() {

        KeyPairGenerator keyGen = null;
        KeyPair keyPair = null;

        if (Build.VERSION.SDK_INT >= 28) {

            try {
                keyGen = KeyPairGenerator.getInstance(algorithmRSA);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        } else {

            try {
                keyGen = KeyPairGenerator.getInstance(algorithmRSA, BouncyCastleProvider.PROVIDER_NAME);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            }
        }

        // keyGen is still null only if the lookup above threw.
        if (keyGen != null) {
            keyGen.initialize(keysizeRSA);
            keyPair = keyGen.generateKeyPair();
        }

        return keyPair;
    }

    /**
     * Plaintext above the PKCS#1 limit, 245 bytes for a 2048-bit key, makes doFinal throw;
     * encryptToArrayRSA handles longer text.
     */
    public byte[] encryptRSA(byte[] plainText, PublicKey key) throws Exception {

        Cipher cipher = Cipher.getInstance(xformRSA);
        cipher.init(Cipher.ENCRYPT_MODE, key);

        return cipher.doFinal(plainText);
    }

    /**
     * RSA-encrypts the key string's bytes and returns the 256-byte result as Base64; decodeAESKey
     * reverses it with the matching private key.
     */
    public String encodeAESKey(String aes, PublicKey key) throws Exception {

        Log.i(TAG, "original:" + aes.length());

        byte[] encriptedAES = encryptRSA(aes.getBytes(), key);
        StringBuffer stringBuffer = new StringBuffer();
        // Builds an "x"-separated list of signed byte values, used only in the log line below.
        for (int i = 0; i < encriptedAES.length; i++) {

            stringBuffer.append(encriptedAES[i] + "x");
        }
        Log.i(TAG, "encode aes:" + stringBuffer);

        String encriptedAESKey = Base64.encodeToString(encriptedAES, Base64.NO_WRAP);

        return encriptedAESKey;
    }

    public String decodeAESKey(String aes, PrivateKey key) throws Exception {

        // Inverse of encodeAESKey: Base64 decode to the raw RSA block, decrypt it, and read the
        // bytes back as a string.
        byte[] decodeBAes = Base64.decode(aes, Base64.NO_WRAP);

        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < decodeBAes.length; i++) {

            stringBuffer.append(decodeBAes[i] + "x");
        }
        Log.i(TAG, "decode base64:" + stringBuffer);

        byte[] finishAes = decryptRSA(decodeBAes, key);

        return new String(finishAes);
    }

    /**
     * Splits plaintext between characters so no chunk exceeds dataSizeRSA bytes, RSA-encrypts each
     * chunk and stores its Base64 as one array element; returns null if any step throws. An empty
     * string still yields one element holding an encrypted empty block.
     */
    public JsonArray encryptToArrayRSA(String plainText, PublicKey key) {

        JsonArray jsonArray = new JsonArray();
        String dataResult = "";
        int startIndex = 0;
        int dataSize = 0;
        int index = 0;
        byte[] plainBytes;

        try {

            // split into chunks of at most dataSizeRSA bytes, each encrypted separately
            for (index = 0; index < plainText.length(); ++index) {

                // The current char's byte length in the default charset decides whether it still
                // fits; e.g. with 3-byte chars, 66 of them make 198 bytes and the 67th would reach
                // 201, so the chunk is flushed.
                if ((dataSize + Character.toString(plainText.charAt(index)).getBytes().length) <= dataSizeRSA) {

                    dataSize += Character.toString(plainText.charAt(index)).getBytes().length;
                    dataResult += plainText.charAt(index);
                } else {

                    // The chunk is re-encoded from the source substring between startIndex and the
                    // current char, which then starts the next chunk.
                    plainBytes = plainText.substring(startIndex, index).getBytes();
                    jsonArray.add(new JsonPrimitive(encodeMessageToBase64(encryptRSA(plainBytes, key))));


                    dataSize = Character.toString(plainText.charAt(index)).getBytes().length;
                    dataResult = "" + plainText.charAt(index);
                    startIndex = index;
                }
            }

            // Flushes the remaining tail, so the array always gets at least one element.
            plainBytes = plainText.substring(startIndex).getBytes();
            jsonArray.add(new JsonPrimitive(encodeMessageToBase64(encryptRSA(plainBytes, key))));

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return jsonArray;
    }

    /**
     * Decrypts elements in array order and concatenates them, which restores the text because
     * encryptToArrayRSA appends chunks in text order; exceptions propagate, and an empty array
     * gives "".
     */
    public String decryptFromArrayRSA(JsonArray jsonArray, PrivateKey key) throws Exception {

        StringBuffer stringBuffer= new StringBuffer();

        for (int i = 0; i < jsonArray.size(); ++i) {

            stringBuffer.append(new String(decryptRSA(decodeMessageFromBase64(jsonArray.get(i).getAsString()), key)));
        }

        return stringBuffer.toString();
    }

    public byte[] decryptRSA(byte[] cipherText, PrivateKey key) throws Exception {

        final Cipher cipher = Cipher.getInstance(xformRSA);
        cipher.init(Cipher.DECRYPT_MODE, key);

        return cipher.doFinal(cipherText);
    }

    /**
     * getEncoded of an RSA public key yields X.509 SubjectPublicKeyInfo, the form
     * decodeRSAPublicKey parses back.
     */
    public String encodePublicKeyToBase64(PublicKey pubKey) {

        String encodeBase64 = Base64.encodeToString(pubKey.getEncoded(), Base64.NO_WRAP);

        return encodeBase64;
    }

    public String encodePrivateKeyToBase64(PrivateKey priKey) throws IOException {

        // getEncoded gives PKCS#8 PrivateKeyInfo; parsePrivateKey unwraps the inner PKCS#1
        // RSAPrivateKey, and only that inner structure is Base64-encoded, the format
        // decodeRSAPrivateKey expects.
        org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure rsa = RSAPrivateKeyStructure.getInstance(PrivateKeyInfo.getInstance(priKey.getEncoded()).parsePrivateKey());

        byte[] encodeByte = rsa.getEncoded();

        String encodeStr = Base64.encodeToString(encodeByte, Base64.NO_WRAP);

        Log.i(TAG, encodeByte.length + " xx " + encodeStr.length());

        return encodeStr;
    }

    public static String encodeMessageToBase64(byte[] message) {

        String encodeBase64 = Base64.encodeToString(message, Base64.NO_WRAP);

        return encodeBase64;
    }

    public String encodeStringToBase64(String message) {

        String encodeBase64 = Base64.encodeToString(message.getBytes(), Base64.NO_WRAP);

        return encodeBase64;
    }

    /**
     * Throws IllegalArgumentException on malformed Base64; unlike decodeBase64 below, nothing is
     * caught.
     */
    public byte[] decodeMessageFromBase64(String base64) {

        Log.i(TAG,"decodeMessageFromBase64 "+base64);
        byte[] decodeBase64 = Base64.decode(base64, Base64.NO_WRAP);

        return decodeBase64;
    }

    /**
     * Returns "" when decoding throws, so an empty result can mean either empty input or bad
     * Base64.
     */
    public String decodeBase64(String base64) {

        try {

            byte[] decodeBase64 = Base64.decode(base64, Base64.NO_WRAP);
            String finishStr = new String(decodeBase64);
            return finishStr;
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Reads the PKCS#1 structure written by encodePrivateKeyToBase64 and rebuilds the key from
     * modulus and private exponent only, so the CRT values are not carried into the PrivateKey;
     * every failure ends in null.
     */
    public PrivateKey decodeRSAPrivateKey(String base64) {

        try {
            final byte[] encodedKey = org.apache.commons.codec.binary.Base64.decodeBase64(base64.getBytes());
            final RSAPrivateKeyStructure pkcs1Key = new RSAPrivateKeyStructure((ASN1Sequence) ASN1Sequence.fromByteArray(encodedKey));
            final RSAPrivateKeySpec privKeySpec = new RSAPrivateKeySpec(pkcs1Key.getModulus(), pkcs1Key.getPrivateExponent());
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePrivate(privKeySpec);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "decod private key fail." + e.getStackTrace());
        }

        return null;
    }

    /**
     * Parses the X.509 form produced by encodePublicKeyToBase64; returns null on spec or algorithm
     * errors, while malformed Base64 throws IllegalArgumentException to the caller.
     */
    public PublicKey decodeRSAPublicKey(String base64PublicYKey) {

        PublicKey pubKey = null;
        try {
            byte[] sigBytes = Base64.decode(base64PublicYKey, Base64.DEFAULT);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(sigBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            pubKey = kf.generatePublic(x509KeySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return pubKey;
    }

    /**
     * Digest as lowercase hex, 56 chars for SHA-224; null if anything throws, including a null
     * message.
     */
    public String byteToSHA224(byte[] message) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-224");
            md.update(message, 0, message.length);
            String result = convertHexByteToString(md.digest());
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 64 lowercase hex chars, or null on any exception.
     */
    public String byteToSHA256(byte[] message) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(message, 0, message.length);
            String result = convertHexByteToString(md.digest());
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns 32 lowercase hex chars, or "" if MD5 is unavailable.
     */
    public String getMD5(String message) {

        try {
            // 创建一个提供信息摘要算法的对象，初始化为md5算法对象
            MessageDigest md = MessageDigest.getInstance("MD5");

            // 计算后获得字节数组,这一行就是关键的计算了
            byte[] bs = md.digest(message.getBytes());

            // 把数组每一字节（一个字节占八位）换成16进制连成md5字符串
            StringBuilder sb = new StringBuilder();
            for (byte b : bs) {

                //  10010110
                //& 11111111
                // 00000000 00000000 00000000 10010110
                //  10010110
                String s = Integer.toHexString(b & 0xFF);
                // Pads single-digit values, e.g. byte 0x05 gives "5", stored as "05".
                while (s.length() < 2) {
                    s = "0" + s;
                }
                sb.append(s);
            }
            // 转换成字符串并返回
            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Two hex digits per byte, most significant first: "3f" gives (3 << 4) + 15 = 63. An odd
     * length makes charAt(i + 1) throw on the last digit, and a non-hex digit contributes -1 from
     * Character.digit.
     */
    public byte[] convertHexStringToByte(String hexString) {

        int len = hexString.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {

            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));

        }

        return data;
    }

    /**
     * 40 lowercase hex chars, or null on any exception; keyShuffle's content key slicing depends
     * on this 40-char length.
     */
    public String byteToSHA1(byte[] message) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(message, 0, message.length);
            String result = convertHexByteToString(md.digest());
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public String createHashContentKey(String appToken, String salt) {

        // Mixes the current time in milliseconds between token and salt, so repeated calls give
        // different keys; the 40-char SHA-1 result fits keyShuffle's four 10-char content slices.
        String encodeBase64 = encodeMessageToBase64((appToken + System.currentTimeMillis() + salt).getBytes());

        String keyStr = byteToSHA1(encodeBase64.getBytes());

        return keyStr;
    }

    private String convertHexByteToString(byte[] byteData) {
        // Example: byte -1 masks to 255, plus 0x100 is 511, "1ff" becomes "ff"; byte 10 gives 266,
        // "10a", then "0a".
        String hash = "";
        // adding 0x100 keeps a leading zero, which substring(1) then strips of the extra digit
        for (int i = 0; i < byteData.length; i++)
            hash += Integer.toString((byteData[i] & 0xFF) + 0x100, 0x10).substring(1);
        return hash.toLowerCase();
    }

    /**
     * @return [aes,iv]
     */
    public String[] keyShuffle(String rsaPrivateKey, String hashContentKey) {


        // rsaPrivateKey needs at least 64 chars and hashContentKey at least 40, or substring
        // throws. Output depends only on the two inputs, which lets getSafeBoxDecryptContent
        // recreate the key and IV used for encryption.
        String[] combindResult = new String[2];
        // SHA-1 of four blocks, each a 16-char key slice joined with a 10-char content key slice
        String[] rsaBlockBin = new String[4];
        for (int i = 0; i < rsaBlockBin.length; i++) {
            String orignalRSAOffset = rsaPrivateKey.substring((16 * i), (16 * i) + 16);
            String contentOffset = hashContentKey.substring((10 * i), (10 * i) + 10);
            String combindBlockBin = orignalRSAOffset + contentOffset;
            // Each block digest is 40 hex chars, so every index up to 40 used below stays in
            // range.
            rsaBlockBin[i] = byteToSHA1(combindBlockBin.getBytes());
        }
        // 64 hex chars picked from the block hashes form the AES key
        String aesKey = rsaBlockBin[0].substring(0, 2) + rsaBlockBin[0].substring(10, 12) + rsaBlockBin[0].substring(20, 22) + rsaBlockBin[0].substring(30, 32) +
                rsaBlockBin[1].substring(0, 2) + rsaBlockBin[1].substring(10, 12) + rsaBlockBin[1].substring(22, 24) + rsaBlockBin[1].substring(32, 34) + rsaBlockBin[1].substring(4, 6) + rsaBlockBin[1].substring(14, 16) + rsaBlockBin[1].substring(26, 28) + rsaBlockBin[1].substring(36, 38) +
                rsaBlockBin[3].substring(13, 17) + rsaBlockBin[3].substring(23, 27) + rsaBlockBin[1].substring(37, 40) + rsaBlockBin[0].substring(37, 40) +
                rsaBlockBin[2].substring(37, 40) + rsaBlockBin[3].substring(37, 40) + rsaBlockBin[2].substring(26, 30) + rsaBlockBin[3].substring(26, 30) + rsaBlockBin[1].substring(26, 30) + rsaBlockBin[0].substring(26, 30) +
                rsaBlockBin[3].substring(1, 2) + rsaBlockBin[2].substring(5, 6) + rsaBlockBin[1].substring(9, 10) + rsaBlockBin[2].substring(13, 14);
        // 32 hex chars picked from the block hashes form the IV
        String aesValue = rsaBlockBin[0].substring(0, 1) + rsaBlockBin[0].substring(9, 11) + rsaBlockBin[0].substring(19, 21) + rsaBlockBin[0].substring(29, 31) + rsaBlockBin[0].substring(39, 40) +
                rsaBlockBin[1].substring(1, 2) + rsaBlockBin[1].substring(8, 9) + rsaBlockBin[1].substring(11, 12) + rsaBlockBin[1].substring(18, 19) + rsaBlockBin[1].substring(21, 22) + rsaBlockBin[1].substring(28, 29) + rsaBlockBin[1].substring(31, 32) + rsaBlockBin[1].substring(38, 39) +
                rsaBlockBin[2].substring(0, 1) + rsaBlockBin[2].substring(9, 10) + rsaBlockBin[2].substring(11, 12) + rsaBlockBin[2].substring(18, 19) + rsaBlockBin[2].substring(22, 23) + rsaBlockBin[2].substring(27, 28) + rsaBlockBin[2].substring(33, 34) + rsaBlockBin[2].substring(36, 37) +
                rsaBlockBin[3].substring(0, 8);

        // Once hex-decoded by callers, the 64-char key becomes 32 bytes for AES-256 and the
        // 32-char IV becomes 16 bytes, one AES block.
        combindResult[0] = aesKey;
        combindResult[1] = aesValue;
        return combindResult;
    }

    /**
     * Left-pads the key with random alphabet chars up to 2048, then swaps four pairs of 64-char
     * blocks and reverses one; e.g. a 1700-char key gets 348 random chars in front. Longer keys
     * are neither padded nor cut, and the shuffle never changes the length.
     */
    public String shuffleRSAPrivateKey(String originalKey) {

        Log.i(TAG, "original RSA:" + originalKey.length());

        int length = 2048;

        StringBuffer paddingRSA = new StringBuffer(originalKey);
        if (originalKey.length() < length) {

            paddingRSA.insert(0, randomString(length - originalKey.length()));
            Log.i(TAG, "padding Key:" + paddingRSA.length());
        }

        // swap 64-char blocks, then reverse one block
        String block_5 = paddingRSA.substring( 64, 128);
        // The nine ranges touched are disjoint and every replacement has the same 64-char length,
        // so each step is its own inverse and the offsets stay valid.
        paddingRSA.replace( 64,128, paddingRSA.substring( 1920, 1984));
        paddingRSA.replace( 1920,1984, block_5);
        String block_30 = paddingRSA.substring( 1024,1088);
        paddingRSA.replace( 1024,1088, paddingRSA.substring( 1600,1664));
        paddingRSA.replace( 1600,1664, block_30);
        String block_14 = paddingRSA.substring( 896, 960);
        paddingRSA.replace( 896, 960, paddingRSA.substring(1856, 1920));
        paddingRSA.replace( 1856, 1920, block_14);
        String block_7 = paddingRSA.substring( 448, 512);
        paddingRSA.replace( 448, 512, paddingRSA.substring(832, 896));
        paddingRSA.replace( 832, 896, block_7);
        StringBuffer str18 = new StringBuffer(paddingRSA.substring( 1152,1216));
        str18.reverse();
        paddingRSA.replace( 1152,1216, str18.toString());
        Log.i(TAG, "shuffle Key:" + paddingRSA.length());

        return paddingRSA.toString();
    }

    /**
     * Input needs at least 1984 chars; reapplying the same self-inverse swaps and reversal
     * restores the padded key before the padding is cut off.
     */
    public String rollbackRSAPrivateKey(String shuffleKey) {

        Log.i(TAG, "original shuffle RSA:" + shuffleKey.length());
        StringBuffer paddingRSA = new StringBuffer(shuffleKey);
        // undo the shuffle steps in reverse order
        StringBuffer block_7_rollback = new StringBuffer(paddingRSA.substring( 1152,1216));
        block_7_rollback.reverse();
        paddingRSA.replace(  1152, 1216, block_7_rollback.toString());

        String block_7 = paddingRSA.substring( 448, 512);
        paddingRSA.replace( 448, 512, paddingRSA.substring(832, 896));
        paddingRSA.replace( 832, 896, block_7);
        String block_14 = paddingRSA.substring( 896, 960);
        paddingRSA.replace( 896, 960, paddingRSA.substring(1856, 1920));
        paddingRSA.replace( 1856, 1920, block_14);
        String block_30 = paddingRSA.substring( 1024,1088);
        paddingRSA.replace( 1024,1088, paddingRSA.substring( 1600,1664));
        paddingRSA.replace( 1600,1664, block_30);
        String block_5 = paddingRSA.substring( 64,128);
        paddingRSA.replace( 64,128, paddingRSA.substring( 1920,1984));
        paddingRSA.replace( 1920,1984, block_5);
        // drop the random padding in front of the key
        String rollbackKey = paddingRSA.substring( paddingRSA.indexOf("MIIE"));
        Log.i(TAG, "rollback Key:" + rollbackKey.length());
        return rollbackKey;
    }

    /**
     * Each char is drawn uniformly from the 59-char alphabet with SecureRandom.
     */
    private String randomString(int length) {

        StringBuffer result = new StringBuffer();
        int r = alphabet.length();

        Random rand = new SecureRandom();

        for (int i = 0; i < length; i++) {
            result.append(alphabet.charAt(rand.nextInt(r)));
        }

        return result.toString();
    }

    /**
     * aesKey needs at least 64 chars for keyShuffle; the content key is the same on every call, so
     * a given aesKey always maps to the same AES key and IV. Returns null if encryption throws.
     */
    public String getSafeBoxEncryptContent(String content, String aesKey) {

        // get AES & IV
        String hashKey = getSafeBoxHashContentKey();
        String[] builderAES = getInstance().keyShuffle(aesKey, hashKey);

        // encrypt
        String encyptMessage = null;
        try {
            encyptMessage = getInstance().encryptAESMessage(getInstance().convertHexStringToByte(builderAES[0]), getInstance().convertHexStringToByte(builderAES[1]), content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encyptMessage;
    }

    /**
     * Uses the same derivation as getSafeBoxEncryptContent, so it reverses it for the same aesKey;
     * returns null on failure, e.g. bad Base64 input.
     */
    public String getSafeBoxDecryptContent(String content, String aesKey) {

        // get AES & IV
        String hashKey = getSafeBoxHashContentKey();
        String[] builderAES = getInstance().keyShuffle(aesKey, hashKey);

        // decrypt
        String attchMent = null;
        try {
            attchMent = getInstance().decryptAESMessage(getInstance().convertHexStringToByte(builderAES[0]), getInstance().convertHexStringToByte(builderAES[1]), content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return attchMent;
    }

    /**
     * Always the same 40-char SHA-1 hex value, since its input is a constant.
     */
    private String getSafeBoxHashContentKey() {

        // encode hash
        return getInstance().byteToSHA1(safeBoxContentKey.getBytes());
    }

}
