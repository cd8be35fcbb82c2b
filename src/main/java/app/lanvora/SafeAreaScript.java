package app.lanvora;

/**
 * Keeps the injected safe-area inset script off documents that have no root
 * element yet.
 *
 * A script that starts with OPENING is wrapped so that it runs at once when
 * document.documentElement exists, and otherwise from a MutationObserver on
 * the document as soon as the root appears. Every other script passes through
 * unchanged.
 */
final class SafeAreaScript {

    /** The start of the inset script that gets wrapped. */
    static final String OPENING =
            "try {\n  document.documentElement.style.setProperty(\"--safe-area-inset-top\"";

    // One shared slot on the window: only the latest pending script runs, and
    // only the first deferred evaluation starts an observer.
    private static final String BEFORE =
            "(function () {\n"
            + "  var apply = function () {\n";
    /**
     * The observer watches only the document's direct children, where the root element appears. It
     * runs the latest stored apply once and then disconnects. A later call made while one is
     * waiting only replaces the stored function.
     */
    private static final String AFTER =
            "  };\n"
            + "  if (document.documentElement) {\n"
            + "    window.__safeAreaInsetsPending = null;\n"
            + "    apply();\n"
            + "    return;\n"
            + "  }\n"
            + "  var waiting = !!window.__safeAreaInsetsPending;\n"
            + "  window.__safeAreaInsetsPending = apply;\n"
            + "  if (waiting) return;\n"
            + "  new MutationObserver(function (records, observer) {\n"
            + "    if (!document.documentElement) return;\n"
            + "    observer.disconnect();\n"
            + "    var pending = window.__safeAreaInsetsPending;\n"
            + "    window.__safeAreaInsetsPending = null;\n"
            + "    if (pending) pending();\n"
            + "  }).observe(document, { childList: true });\n"
            + "})();\n";

    private SafeAreaScript() {}

    /** The inset script wrapped between BEFORE and AFTER; any other script as it is. */
    static String guard(String script) {
        if (!isInsetsScript(script)) {
            return script;
        }
        // The script becomes the body of apply, so none of it runs until apply is called.
        return BEFORE + script + AFTER;
    }

    static boolean isInsetsScript(String script) {
        // The match is an exact, case-sensitive prefix, including the newline and two-space
        // indent. A null script is passed through as null.
        return script != null && script.startsWith(OPENING);
    }
}
