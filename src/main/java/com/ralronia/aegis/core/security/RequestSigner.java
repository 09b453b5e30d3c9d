package com.ralronia.aegis.core.security;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.ralronia.aegis.core.media.VdoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.MGF1ParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.json.JSONArray;

/**
 * Signs wrapped licence requests with an RSA key pair made for one playback session and opens
 * licences the server sealed to that key (eLicense).
 *
 * <p>The key pair lives in the Android Keystore (attested with a challenge derived from the
 * session id) where the host has one; otherwise it is a software key pair with a self-signed
 * certificate. Either way:
 * <ul>
 *   <li>{@link #getCertChain()} is a JSON array of Base64 DER certificates, leaf first; the leaf
 *   holds the public key;</li>
 *   <li>{@link #sign(String)} is Base64 of SHA256withRSA (PKCS#1 v1.5) over the UTF-8 payload;</li>
 *   <li>an eLicense is {"key","iv","ct"}, all Base64: key is a fresh AES key wrapped to the public
 *   key with RSA-OAEP (SHA-256, MGF1 SHA-1), ct is the licence encrypted with AES/GCM (128-bit
 *   tag) under that key and iv. {@link #decryptLicense} returns the licence Base64-encoded, the
 *   form of the response's plain "license" field.</li>
 * </ul>
 */
public class RequestSigner {
    private static final String TAG = "RequestSigner";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String WRAP_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final OAEPParameterSpec WRAP_PARAMS = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

    private final PrivateKey privateKey;
    private final Certificate[] certChain;

    public RequestSigner(String sessionId) throws GeneralSecurityException {
        byte[] challenge = MessageDigest.getInstance("SHA-256")
                .digest(String.valueOf(sessionId).getBytes(StandardCharsets.UTF_8));
        KeyStore.PrivateKeyEntry entry = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                entry = createKeystoreEntry(challenge);
            } catch (Exception e) {
                // no Android Keystore on this host: fall back to a software key pair
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
        }
        if (entry != null) {
            privateKey = entry.getPrivateKey();
            certChain = entry.getCertificateChain();
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            privateKey = keyPair.getPrivate();
            certChain = new Certificate[] {selfSigned(keyPair)};
        }
    }

    private static KeyStore.PrivateKeyEntry createKeystoreEntry(byte[] challenge) throws Exception {
        String alias = "aegis_request_signer_" + VdoUtils.bytesToHex(challenge).substring(0, 16);
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spec.setAttestationChallenge(challenge);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE);
        generator.initialize(spec.build());
        generator.generateKeyPair();
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
    }

    /** JSON array of the Base64 DER certificates, leaf first. */
    public String getCertChain() throws GeneralSecurityException {
        JSONArray chain = new JSONArray();
        for (Certificate certificate : certChain) {
            chain.put(Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
        }
        return chain.toString();
    }

    /** Base64 SHA256withRSA signature of the UTF-8 payload. */
    public String sign(String payload) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update(payload.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /**
     * Opens an eLicense: unwraps the AES key with the private key, then decrypts ct with it.
     *
     * @return the licence, Base64 without line wraps
     */
    @SneakyThrows
    public String decryptLicense(String key, String iv, String ct) {
        Cipher unwrap = Cipher.getInstance(WRAP_TRANSFORMATION);
        unwrap.init(Cipher.DECRYPT_MODE, privateKey, WRAP_PARAMS);
        byte[] aesKey = unwrap.doFinal(Base64.decode(key, Base64.DEFAULT));

        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                new GCMParameterSpec(128, Base64.decode(iv, Base64.DEFAULT)));
        byte[] licence = aes.doFinal(Base64.decode(ct, Base64.DEFAULT));
        return Base64.encodeToString(licence, Base64.NO_WRAP);
    }

    // ---- self-signed X.509 (v1) certificate for the software key pair, DER-encoded by hand

    private static final byte[] SHA256_WITH_RSA = {0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
            (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b};
    private static final byte[] COMMON_NAME = {0x06, 0x03, 0x55, 0x04, 0x03};

    private static Certificate selfSigned(KeyPair keyPair) throws GeneralSecurityException {
        byte[] algorithm = der(0x30, SHA256_WITH_RSA, der(0x05));
        byte[] name = der(0x30, der(0x31, der(0x30, COMMON_NAME,
                der(0x0c, "Aegis request signer".getBytes(StandardCharsets.UTF_8)))));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30, utcTime(now - 86_400_000L), utcTime(now + 86_400_000L * 365));
        byte[] serial = der(0x02, new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray());
        byte[] tbs = der(0x30, serial, algorithm, name, validity, name, keyPair.getPublic().getEncoded());

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(tbs);
        byte[] sig = signature.sign();
        byte[] bitString = new byte[sig.length + 1]; // leading 0: no unused bits
        System.arraycopy(sig, 0, bitString, 1, sig.length);

        byte[] encoded = der(0x30, tbs, algorithm, der(0x03, bitString));
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    private static byte[] utcTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(0x17, format.format(new Date(millis)).getBytes(StandardCharsets.US_ASCII));
    }

    /** One DER element: tag, definite length, then the given contents one after another. */
    private static byte[] der(int tag, byte[]... contents) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : contents) {
            body.write(part, 0, part.length);
        }
        int length = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = length > 0xffff ? 3 : length > 0xff ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(length >>> (8 * i));
            }
        }
        byte[] b = body.toByteArray();
        out.write(b, 0, b.length);
        return out.toByteArray();
    }
}
