package tv.bitx.inapp;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Security-related methods for verifying in-app purchase signatures on the
 * device.
 */
public class Security {

    /**
     * Verification of in app purchases
     *
     * @param base64PublicKey
     *            verification key
     * @param signedData
     *            signed response data
     * @param signature
     *            signed signature received from google server
     * @return true if and only if that purchase is for given public key
     */
    public static boolean verifyPurchase(String base64PublicKey,
                                         String signedData, String signature) {
        // Any empty argument fails verification without touching the key or signature.
        if (TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(base64PublicKey)
                || TextUtils.isEmpty(signature)) {
            return false;
        }
        // A malformed key throws IllegalArgumentException from here instead of returning false.
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    /**
     * Generates a PublicKey instance from a Base64encoded public key.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            // The key must be a Base64-encoded X.509 RSA public key. Decoding and key-spec errors
            // become IllegalArgumentException.
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // this "cannot happen"
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data. Returns true if the data is correctly signed.
     *
     * @param publicKey
     *            public key associated with the developer account
     * @param signedData
     *            signed data from server
     * @param signature
     *            server signature
     * @return true if the data and signature match
     */
    public static boolean verify(PublicKey publicKey,
                                 String signedData, String signature) {
        Signature sig;
        try {
            // SHA1withRSA has to match the algorithm the signature was produced with, or no
            // signature will verify.
            sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, so the bytes must match what was signed.
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature))) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {
        } catch (SignatureException e) {
        } catch (Base64DecoderException e) {
        }
        // Every caught crypto or decoding error lands here as false and is never rethrown.
        return false;
    }
}
