/*
 * Keeps one RSA key pair in the Android Keystore under a fixed alias and uses it to turn strings
 * into Base64 RSA ciphertext and back. The constructor loads the keystore and creates the key pair
 * when the alias is absent, choosing the key spec by API level. encryptKey and decryptKey check
 * for the alias again, then delegate to encryptRSA and decryptRSA. Failures are caught rather than
 * thrown, so a failed call returns an empty string, and decrypt failures are also reported to
 * Crashlytics. getInstance caches one lazily created instance in a static field.
 */
package com.cymevia.securecomm.ui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class KeyStoreUtil {
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String KEY_ALIAS = "LetstalkKey";
    /**
     * PKCS#1 v1.5 padding on a single RSA block, so the UTF-8 input must be at least 11 bytes
     * shorter than the key's modulus; longer input makes doFinal throw, which encryptRSA turns
     * into an empty result.
     */
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
    private static final String CHATSET_NAME = "utf-8";

    private static KeyStoreUtil instance;

    private KeyStore keyStore = null;

    public KeyStoreUtil(Context context) {
        try {
            keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            // The AndroidKeyStore must be loaded before any alias lookup; it takes no stream or
            // password, so null is passed.
            keyStore.load(null);

            // The key pair is only generated once, so later instances reuse it and text encrypted
            // earlier stays decryptable.
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                //생성된 Key가 없으면 키 생성
                genKeyStoreKey(context, KEY_ALIAS);
            }
        } catch (Exception e) {
            // If this fails, keyStore may stay null or hold no key; encryptKey and decryptKey then
            // fail inside their own try blocks and return "".
            e.printStackTrace();
        }
    }

    /**
     * The Context is used only when the first instance is built and a key must be generated;
     * contexts passed on later calls are ignored.
     */
    public static KeyStoreUtil getInstance(Context context) {
        if (instance == null) {
            instance = new KeyStoreUtil(context);
        }
        return instance;
    }

    public String decryptKey(String data) {
        String decryptData = "";
        try {
            //생성된 Key가 있는지
            if (keyStore.containsAlias(KeyStoreUtil.KEY_ALIAS)) {
                decryptData = decryptRSA(data);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return decryptData;
    }

    public String encryptKey(String data) {
        String encryptData = "";
        try {
            //생성된 Key가 있는지
            if (keyStore.containsAlias(KeyStoreUtil.KEY_ALIAS)) {
                encryptData = encryptRSA(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptData;
    }

    private void genKeyStoreKey(Context context, String alias) throws Exception {
        // KeyGenParameterSpec exists only from API 23 (M); older devices use the legacy
        // KeyPairGeneratorSpec path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            generateRSAKey_AboveApi23(alias);
        } else {
            generateRSAKey_BelowApi23(context, alias);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void generateRSAKey_AboveApi23(String alias) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER);
        // The key is limited to encrypt/decrypt with PKCS#1 padding; this must match RSA_MODE, or
        // the Keystore refuses to initialise the cipher.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
        kpg.initialize(builder.build());
        kpg.generateKeyPair();
    }

    @SuppressLint("NewApi")
    private void generateRSAKey_BelowApi23(@NonNull Context context, String alias) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The legacy spec needs a self-signed certificate with a subject, a serial number and a
        // validity period; here it runs 30 years from now.
        end.add(Calendar.YEAR, 30);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER);
        kpg.initialize(spec);
        kpg.generateKeyPair();
    }

    private String encryptRSA(String data) throws Exception {
        String result = "";
        try {
            byte[] dataToEncrypt = data.getBytes(CHATSET_NAME);
            // The public key is read from the certificate stored with the alias.
            PublicKey publicKey = keyStore.getCertificate(KEY_ALIAS).getPublicKey();
            Cipher inputCipher = Cipher.getInstance(RSA_MODE);
            inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encryptedData = inputCipher.doFinal(dataToEncrypt);
            // Base64.DEFAULT inserts line breaks, which Base64.DEFAULT decoding in decryptRSA
            // accepts.
            result = Base64.encodeToString(encryptedData, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private String decryptRSA(String data) {
        String result = "";
        try {
            // Keystore keys have no password, hence null; the private key object refers to key
            // material kept inside the Keystore.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_ALIAS, null);
            Cipher output = Cipher.getInstance(KeyStoreUtil.RSA_MODE);
            output.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] dataToDecrypt = Base64.decode(data, Base64.DEFAULT);
            byte[] decryptedData = output.doFinal(dataToDecrypt);
            // Decoded as UTF-8 to mirror the encoding used in encryptRSA.
            result = new String(decryptedData, KeyStoreUtil.CHATSET_NAME);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return result;
    }

}
