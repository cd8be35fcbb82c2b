package app.lanvora;

import android.content.Intent;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps the file chooser params of an &lt;input&gt; so that its accept list
 * also holds a generic binary MIME type when one of its extensions has no
 * Android mapping. Everything else is passed through to the original params.
 */
final class PickerAcceptTypes extends WebChromeClient.FileChooserParams {

    /** Generic MIME type appended to the accept list. */
    static final String ANY_FILE = "application/octet-stream";

    private final WebChromeClient.FileChooserParams params;
    private final String[] accept;

    private PickerAcceptTypes(WebChromeClient.FileChooserParams params, String[] accept) {
        this.params = params;
        this.accept = accept;
    }

    /** Returns params with ANY_FILE appended when {@link #needsAnyFile} says so, else params unchanged. */
    static WebChromeClient.FileChooserParams widen(WebChromeClient.FileChooserParams params) {
        String[] accept = params.getAcceptTypes();
        // A null accept list, or one that needs nothing, returns the very same params object.
        if (accept == null || !needsAnyFile(accept)) return params;
        // The copy leaves the page's own array untouched. ANY_FILE goes in the one extra slot, so
        // [".dwg"] becomes [".dwg", "application/octet-stream"].
        String[] widened = Arrays.copyOf(accept, accept.length + 1);
        widened[accept.length] = ANY_FILE;
        return new PickerAcceptTypes(params, widened);
    }

    /**
     * True when the comma-separated entries do not already contain ANY_FILE
     * and at least one of them is an extension (".xyz") with no MIME type
     * known to Android.
     */
    static boolean needsAnyFile(String[] accept) {
        List<String> entries = new ArrayList<>();
        for (String attr : accept) {
            if (attr == null) continue;
            for (String tok : attr.split(",")) {
                tok = tok.trim().toLowerCase();
                if (!tok.isEmpty()) entries.add(tok);
            }
        }
        // ANY_FILE already present in any case or spacing means nothing is appended twice.
        if (entries.contains(ANY_FILE)) return false;

        MimeTypeMap map = MimeTypeMap.getSingleton();
        for (String entry : entries) {
            if (!entry.startsWith(".")) continue;
            if (map.getMimeTypeFromExtension(entry.substring(1)) == null) return true;
        }
        return false;
    }

    @Override public int getMode() { return params.getMode(); }
    /**
     * Only the accept list differs from the wrapped params.
     */
    @Override public String[] getAcceptTypes() { return accept; }
    @Override public boolean isCaptureEnabled() { return params.isCaptureEnabled(); }
    @Override public CharSequence getTitle() { return params.getTitle(); }
    @Override public String getFilenameHint() { return params.getFilenameHint(); }
    @Override public Intent createIntent() { return params.createIntent(); }
}
