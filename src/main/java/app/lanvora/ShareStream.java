package app.lanvora;

import java.util.Locale;

/**
 * Decides whether a shared stream may be copied into app storage.
 */
public final class ShareStream {

    private ShareStream() {
    }

    /**
     * True for a {@code content://} URI with a non-empty authority whose host part (after
     * any {@code @}) is neither {@code issued} nor a name below it. An empty or null
     * {@code issued} excludes nothing.
     */
    public static boolean mayCopy(String scheme, String authority, String issued) {
        if (!"content".equalsIgnoreCase(scheme)) return false;
        if (authority == null || authority.isEmpty()) return false;

        String named = issued == null ? "" : issued.toLowerCase(Locale.ROOT);
        // Anything up to the last '@' is dropped. Without an '@', lastIndexOf gives -1 and the
        // whole authority is kept.
        String source = authority.substring(authority.lastIndexOf('@') + 1).toLowerCase(Locale.ROOT);
        // The added dot blocks bare prefixes: with issued "app.files", "app.files.sub" is refused
        // but "app.filesx" may be copied.
        return named.isEmpty() || (!source.equals(named) && !source.startsWith(named + "."));
    }
}
