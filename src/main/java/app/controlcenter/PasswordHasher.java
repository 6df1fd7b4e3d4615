/*
 * Hashes a password by prefixing the salt and taking SHA-256 of the UTF-8 text as a hex string. It
 * compares two strings through MessageDigest.isEqual on their UTF-8 bytes.
 */
package app.controlcenter;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.security.MessageDigest;

/**
 * Hashes and compares passwords
 * using SHA 256
 *
 */

public class PasswordHasher {

    public String hash(final String password, final String salt) {
        return Hashing.sha256()
                .hashString(salt + password, Charsets.UTF_8)
                .toString();
    }

    /**
     * Two nulls compare equal, because both become "". Exactly one null compares unequal, because
     * the strings become "" and "a".
     */
    public boolean secureEquals(String s1, String s2) {
        if (s1 == null && s2 == null) {
            s1 = "";
            s2 = "";
        }
        if (s1 == null || s2 == null) {
            s1 = "";
            s2 = "a";
        }
        return MessageDigest.isEqual(s1.getBytes(Charsets.UTF_8), s2.getBytes(Charsets.UTF_8));
    }
}
