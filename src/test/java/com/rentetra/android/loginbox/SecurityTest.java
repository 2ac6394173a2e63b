/*
 * Round-trips a multi-line, non-ASCII text through Security keyed by a user string: the encrypted
 * form is one line, hides the plain text, is equal on each call with the same key, and decrypts to
 * null under another key.
 */
package com.rentetra.android.loginbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.rentetra.android.loginbox.util.Security;

import org.junit.Test;

public class SecurityTest {

    @Test
    public void encryptedTextDecryptsWithTheSameSecretOnly() {
        String text = "V01_|_1_|_Mail ü\nsecond line";
        String encrypted = new Security("user-1").encrypt(text);

        assertFalse(encrypted.contains("\n"));
        assertFalse(encrypted.contains("Mail"));
        assertEquals(encrypted, new Security("user-1").encrypt(text));
        assertEquals(text, new Security("user-1").decrypt(encrypted));
        assertNull(new Security("user-2").decrypt(encrypted));
    }
}
