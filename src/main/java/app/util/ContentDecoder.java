/*
 * Both public methods share decrypt, which trims the body, decodes it from Base64 and runs AES/CBC
 * with PKCS5 padding under the fixed key and IV. The two methods differ only in whether the
 * plaintext is gunzipped before it is read as UTF-8. Any failure, such as bad Base64, wrong
 * padding or a truncated gzip stream, is caught and returned as null, so callers check for null
 * instead of catching exceptions.
 */
package app.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decodes the backend's response bodies. With z=no the body is Base64 of the AES/CBC/PKCS5
 * encrypted UTF-8 JSON; with z=si (the default) the JSON is gzipped before encryption.
 */
public class ContentDecoder {

    /**
     * Key and IV are used as their US-ASCII bytes. AES needs a 16, 24 or 32 byte key and CBC a 16
     * byte IV, so the lengths of these strings matter.
     */
    static final String KEY = "gtvSe-stub-key16";
    static final String IV = "gtvSe-stub-iv-16";

    /**
     * Undoes z=si: Base64, then AES, then gzip. Null on input it can't decode.
     */
    public static String decryptAndUnzip(String body) {
        try {
            // The whole body is decrypted in memory before decompression starts.
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(decrypt(body)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies 8 KB chunks until read reports the end of the stream.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Undoes z=no: Base64, then AES. Null on input it can't decode.
     */
    public static String decryptAes(String body) {
        try {
            return new String(decrypt(body), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] decrypt(String body) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.US_ASCII)));
        // trim drops whitespace and line breaks around the HTTP body; Base64.DEFAULT also skips
        // line breaks inside it.
        return cipher.doFinal(Base64.decode(body.trim(), Base64.DEFAULT));
    }
}
