/*
 * Encrypts a JSON string into a Base64 text and decrypts it back. On each call, encrypt draws a
 * random salt and IV and derives keys from the master key with PBKDF2. It then encrypts with
 * AES-CBC, computes an HMAC over salt, IV and ciphertext, and joins salt, IV, MAC and ciphertext.
 * decrypt reads the same fixed offsets and recomputes the MAC before any decryption, so a changed
 * byte raises SecurityException. Text written with one set of these constants can only be read
 * back with the same set.
 */
package com.quaviria.launcher.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Criptografia e descriptografia dos arquivos .wdl (licença).
 *
 * <h3>Layout binário (antes do Base64)</h3>
 * <pre>
 *  ┌──────────────┬──────────────┬──────────────────────┬─────────────────────────┐
 *  │  Salt 16 B   │  IV 16 B     │  HMAC-SHA256 32 B    │  AES-256-CBC (JSON)     │
 *  └──────────────┴──────────────┴──────────────────────┴─────────────────────────┘
 * </pre>
 *
 * <p>O HMAC é calculado sobre {@code salt||IV||ciphertext} usando uma chave
 * derivada da MASTER_KEY com PBKDF2. Isso impede que o arquivo seja adulterado.</p>
 *
 * <h3>Formato interno (antes da cifragem)</h3>
 * JSON com os campos de {@link com.quaviria.launcher.model.LicenseData}.
 */
public final class LicenseCrypto {

    // ── Parâmetros — NÃO ALTERE ─────────────────────────────────────────
    private static final String MASTER_KEY  = "<MASTER_KEY>";
    private static final String ALGO        = "AES/CBC/PKCS5Padding";
    private static final String KDF         = "PBKDF2WithHmacSHA256";
    private static final String HMAC_ALGO   = "HmacSHA256";
    /**
     * Every deriveKey call runs this many PBKDF2 rounds, and encrypt and decrypt each call it
     * twice, so derivation dominates their cost.
     */
    private static final int    KDF_ITER    = 65_536;
    private static final int    KEY_BITS    = 256;
    /**
     * These three lengths fix the offsets decrypt reads: salt at 0, IV at 16, MAC at 32,
     * ciphertext from 64.
     */
    private static final int    SALT_LEN    = 16;
    private static final int    IV_LEN      = 16;
    private static final int    HMAC_LEN    = 32;

    private LicenseCrypto() {}

    // ── Encrypt ───────────────────────────────────────────────────────────

    public static String encrypt(String json) throws Exception {
        // A fresh salt and IV per call make two encryptions of the same JSON give different
        // output.
        var rng = new SecureRandom();
        byte[] salt = new byte[SALT_LEN];
        byte[] iv   = new byte[IV_LEN];
        rng.nextBytes(salt);
        rng.nextBytes(iv);

        SecretKey aesKey = deriveKey(salt, "AES");
        Cipher cbc = Cipher.getInstance(ALGO);
        cbc.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
        // PKCS5 padding rounds up to 16-byte blocks, e.g. 20 bytes of JSON give 32 bytes of
        // ciphertext and a 96-byte blob, 128 Base64 characters.
        byte[] cipher = cbc.doFinal(json.getBytes(StandardCharsets.UTF_8));

        SecretKey hmacKey = deriveKey(salt, HMAC_ALGO);
        // The MAC covers salt and IV as well, so changing either one fails the check in decrypt.
        byte[] mac = hmac(hmacKey, concat(salt, iv, cipher));

        // The stored order puts the MAC before the ciphertext, while the MAC input is salt, IV,
        // ciphertext; decrypt rebuilds that input order.
        return Base64.getEncoder().encodeToString(concat(salt, iv, mac, cipher));
    }

    // ── Decrypt ───────────────────────────────────────────────────────────

    public static String decrypt(String base64Blob) throws Exception {
        byte[] blob = Base64.getDecoder().decode(base64Blob);

        byte[] salt    = slice(blob, 0,                       SALT_LEN);
        byte[] iv      = slice(blob, SALT_LEN,                IV_LEN);
        byte[] storedHmac = slice(blob, SALT_LEN + IV_LEN,    HMAC_LEN);
        // The ciphertext is whatever follows the 64-byte header, e.g. a 112-byte blob leaves 48
        // bytes.
        byte[] cipher  = slice(blob, SALT_LEN + IV_LEN + HMAC_LEN,
                               blob.length - SALT_LEN - IV_LEN - HMAC_LEN);

        // Verificação de integridade antes de decifrar
        SecretKey hmacKey = deriveKey(salt, HMAC_ALGO);
        byte[] computed   = hmac(hmacKey, concat(salt, iv, cipher));
        // The comparison does not stop at the first differing byte, and it runs before any
        // decryption.
        if (!MessageDigest.isEqual(storedHmac, computed)) {
            throw new SecurityException("Licença inválida ou adulterada. Entre em contato com a Quaviria.");
        }

        SecretKey aesKey = deriveKey(salt, "AES");
        Cipher cbc = Cipher.getInstance(ALGO);
        cbc.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
        return new String(cbc.doFinal(cipher), StandardCharsets.UTF_8);
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private static SecretKey deriveKey(byte[] salt, String algorithm)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        var skf = SecretKeyFactory.getInstance(KDF);
        var spec = new PBEKeySpec(MASTER_KEY.toCharArray(), salt, KDF_ITER, KEY_BITS);
        byte[] raw = skf.generateSecret(spec).getEncoded();
        // Any name starting with "Hmac" becomes HmacSHA256; others, such as "AES", pass through
        // unchanged.
        return new SecretKeySpec(raw, algorithm.startsWith("Hmac") ? HMAC_ALGO : algorithm);
    }

    private static byte[] hmac(SecretKey key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance(HMAC_ALGO);
        mac.init(key);
        return mac.doFinal(data);
    }

    /**
     * Parts are copied in argument order into one array sized to their summed lengths.
     */
    private static byte[] concat(byte[]... parts) {
        int total = 0;
        for (byte[] p : parts) total += p.length;
        byte[] out = new byte[total];
        int pos = 0;
        for (byte[] p : parts) { System.arraycopy(p, 0, out, pos, p.length); pos += p.length; }
        return out;
    }

    /**
     * arraycopy throws when offset plus len runs past the end of src.
     */
    private static byte[] slice(byte[] src, int offset, int len) {
        byte[] out = new byte[len];
        System.arraycopy(src, offset, out, 0, len);
        return out;
    }
}
