/*
 * Encrypts and decrypts with null key arguments and checks that 5 bytes pad out to one 16-byte
 * block.
 */
package com.norrarix.fobobridge.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AesCipherTest {

    @Test
    public void roundTripWithTheDefaultKeyPadsToABlock() {
        byte[] plain = {1, 2, 3, 4, 5};
        // Five bytes come out as 16, and the output differs from the zero-padded input; decrypting
        // returns the padded block, trailing zeros kept.
        byte[] encrypted = AesCipher.encrypt(null, null, null, plain);
        assertEquals(16, encrypted.length);
        assertFalse(Arrays.equals(Arrays.copyOf(plain, 16), encrypted));
        byte[] decrypted = AesCipher.decrypt(null, null, null, encrypted);
        assertArrayEquals(Arrays.copyOf(plain, 16), decrypted);
    }
}
