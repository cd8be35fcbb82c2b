package app.lanvora;

/**
 * Packing and parsing of a stored secret: two encoded parts joined by one colon.
 */
final class VaultBlob {

    /** A binary to text encoding whose output contains no colon. */
    interface Codec {
        String encode(byte[] bytes);

        byte[] decode(String text);
    }

    private VaultBlob() {}

    static String pack(Codec codec, byte[] left, byte[] right) {
        // A colon produced by the codec would move the split in unpack and change both parts.
        return codec.encode(left) + ":" + codec.encode(right);
    }

    /**
     * The two parts split at the first colon, or null when either part is
     * missing, fails to decode or decodes to nothing.
     */
    static byte[][] unpack(Codec codec, String blob) {
        if (blob == null) return null;
        int split = blob.indexOf(':');
        // No colon, a leading one or a trailing one means a part is missing. Later colons stay in
        // the right part and go to the codec.
        if (split <= 0 || split == blob.length() - 1) return null;
        try {
            byte[] left = codec.decode(blob.substring(0, split));
            byte[] right = codec.decode(blob.substring(split + 1));
            // A part that decodes to nothing is a stored secret with nothing in it.
            if (left.length == 0 || right.length == 0) return null;
            return new byte[][] { left, right };
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
