package app.lanvora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A stored secret's two parts: packed with one colon, and null for anything damaged. */
@RunWith(RobolectricTestRunner.class)
public class VaultBlobTest {

    /** The vault's codec: Base64 without line breaks. */
    private static final VaultBlob.Codec BASE64 = new VaultBlob.Codec() {
        @Override public String encode(byte[] bytes) { return Base64.encodeToString(bytes, Base64.NO_WRAP); }
        @Override public byte[] decode(String text) { return Base64.decode(text, Base64.NO_WRAP); }
    };

    @Test
    public void packsAndUnpacksBothParts() {
        String blob = VaultBlob.pack(BASE64, new byte[] { 1, 2, 3 }, new byte[] { (byte) 0xfb, (byte) 0xff });
        assertEquals("AQID:+/8=", blob);
        byte[][] parts = VaultBlob.unpack(BASE64, blob);
        assertArrayEquals(new byte[] { 1, 2, 3 }, parts[0]);
        assertArrayEquals(new byte[] { (byte) 0xfb, (byte) 0xff }, parts[1]);
    }

    @Test
    public void anythingDamagedUnpacksToNull() {
        assertNull(VaultBlob.unpack(BASE64, null));
        assertNull(VaultBlob.unpack(BASE64, "AQID"));
        assertNull(VaultBlob.unpack(BASE64, ":AQID"));
        assertNull(VaultBlob.unpack(BASE64, "AQID:"));
        // A part that fails to decode.
        assertNull(VaultBlob.unpack(BASE64, "AQID:A"));
        assertNull(VaultBlob.unpack(BASE64, "AQ=D:AQID"));
        // A part that decodes to nothing (white space is skipped).
        assertNull(VaultBlob.unpack(BASE64, "AQID: "));
        assertNull(VaultBlob.unpack(BASE64, "\n:AQID"));
    }
}
