/*
 * Manages the RSA key pair used for push payloads and decrypts incoming data. generateCredentials
 * creates a key pair, stores both keys as Base64 in shared preferences and then triggers a device
 * update. The decrypt methods rebuild keys from strings and return plain text. On failure they log
 * the error and return "" instead of throwing. An RSA decryption failure also asks PushConnector
 * to regenerate the credentials, so a payload that cannot be read leads to a fresh key pair.
 */
package ie.nordavex.extremepush.network.security;

import android.content.Context;
import android.util.Base64;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SecurePushCredentials {

    private static final String TAG = SecurePushCredentials.class.getSimpleName();

    public static void generateCredentials(Context context) {
        try {
            KeyPairGenerator keyGen = KeyPairGenerator
                    .getInstance("RSA");
            // Generating a 4096-bit pair can take a noticeable time, and this runs on whatever
            // thread calls it.
            keyGen.initialize(4096);
            KeyPair keyPair = keyGen.genKeyPair();

            // Base64.DEFAULT inserts line breaks, which the Base64.DEFAULT decoding in
            // getPrivateKey and getPublicKey accepts.
            String privateRSA = Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.DEFAULT);
            String publicRSA = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.DEFAULT);


            SharedPrefUtils.setPushRSAPrivate(privateRSA, context);
            SharedPrefUtils.setPushRsaPublic(publicRSA, context);

            // This runs only after both keys are saved, so the new pair is already in preferences
            // when the update starts.
            ConnectionManager.getInstance().updateDevice(context);

        } catch (Exception e) {
            // Any failure here is only logged. If updateDevice is what fails, the new keys are
            // already stored.
            LogEventsUtils.sendLogTextMessage(TAG, e.toString());
        }
    }

    /**
     * The input is Base64 text. The key string's bytes are used directly as the AES key, so they
     * must be 16, 24 or 32 bytes long; otherwise init throws and "" is returned.
     */
    public static String decryptAES(String encrypted, String key) {

        String output;

        try {

            SecretKey skeySpec = SecurePushCredentials.getSecret(key);


            byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            output = new String(cipher.doFinal(data), "UTF-8");

        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, e.toString());
            return "";
        }
        return output;

    }

    /**
     * Returns "" on failure and, as a side effect, starts credential regeneration. The plain text
     * is built with the platform's default charset.
     */
    public static String decryptRSA(byte[] encrypted, PrivateKey key) {
        String decrypted = "";
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-1ANDMGF1PADDING");
            cipher.init(Cipher.DECRYPT_MODE, key);

            decrypted = new String(cipher.doFinal(encrypted));
        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, e.getMessage());
            PushConnector.mPushConnector.generateCredentials();
        }
        return decrypted;
    }


    public static String decryptRSA(String encrypted, String keyString) {
        try {
            // A null string or invalid Base64 throws here. The catch block logs it and returns "",
            // and in that case regeneration does not start.
            return decryptRSA(Base64.decode( encrypted.getBytes(), Base64.DEFAULT),  getPrivateKey(keyString));
        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, e.getMessage());
        }

        return "";
    }

    /**
     * Returns null only for algorithm or key-spec errors. Other exceptions, such as bad Base64 or
     * a null argument, reach the caller.
     */
    public static PublicKey getPublicKey(String base64PublicKey) {
        PublicKey publicKey = null;
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(base64PublicKey.getBytes(), Base64.DEFAULT));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(keySpec);
            return publicKey;
        } catch (NoSuchAlgorithmException e) {
            LogEventsUtils.sendLogTextMessage(TAG, e.getMessage());
        } catch (InvalidKeySpecException e) {
            LogEventsUtils.sendLogTextMessage(TAG, e.getMessage());
        }
        return null;
    }

    public static SecretKey getSecret(String stringKeyParam) {
        SecretKey secretKey;
        // getBytes uses the platform default charset, so the key length depends on how the string
        // encodes.
        byte[] keyBytes = stringKeyParam.getBytes();
        secretKey = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
        return secretKey;
    }

    public static PrivateKey getPrivateKey(String base64PrivateKey) {
        PrivateKey privateKey = null;
        // Decoding happens outside the try block, so Base64 errors reach the caller rather than
        // producing null.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(base64PrivateKey.getBytes(), Base64.DEFAULT));
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(keySpec);
            return privateKey;
        } catch (NoSuchAlgorithmException e) {
            LogEventsUtils.sendLogTextMessage(TAG, e.getMessage());
        } catch (InvalidKeySpecException e) {
            LogEventsUtils.sendLogTextMessage(TAG, e.getMessage());
        }
        return null;
    }
}
