package app.lanvora.widget;

import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import org.json.JSONObject;

/**
 * A widget-side palette: surfaces painted by tinting drawables, text colors set
 * directly. Widgets follow the palettes the app mirrors into the snapshot; a
 * missing snapshot or palette falls back to the fixed palette below, and a
 * missing or malformed color to its default, so a widget always paints.
 * On Android 12+ with light and dark palettes, each role carries a light and a
 * dark value and the widget host picks between them, so one RemoteViews tree
 * follows the system theme.
 */
final class WidgetTheme {

    /**
     * Fixed palette — render-safe defaults used before a snapshot exists and as
     * the fallback for any unparseable snapshot color.
     */
    private static final int DEFAULT_BG = 0xfff0f3f6;
    private static final int DEFAULT_SURFACE = 0xffffffff;
    private static final int DEFAULT_BORDER = 0xffcfd7e0;
    private static final int DEFAULT_TEXT = 0xff15202b;
    private static final int DEFAULT_TEXT_MUTED = 0xff5a6a7a;
    private static final int DEFAULT_ACCENT = 0xff0f766e;

    enum Role { BG, SURFACE, BORDER, TEXT, TEXT_MUTED, ACCENT }

    final int bg, surface, border, text, textMuted, accent;
    /** Dark palette, set only on Android 12+ when the snapshot has one; null otherwise. */
    private WidgetTheme night;

    private WidgetTheme(int bg, int surface, int border, int text, int textMuted, int accent) {
        this.bg = bg;
        this.surface = surface;
        this.border = border;
        this.text = text;
        this.textMuted = textMuted;
        this.accent = accent;
    }

    int of(Role role) {
        switch (role) {
            case BG: return bg;
            case SURFACE: return surface;
            case BORDER: return border;
            case TEXT: return text;
            case TEXT_MUTED: return textMuted;
            default: return accent;
        }
    }

    /** Fixed palette — the fallback before the snapshot lands. */
    static WidgetTheme defaults() {
        return new WidgetTheme(DEFAULT_BG, DEFAULT_SURFACE, DEFAULT_BORDER,
                DEFAULT_TEXT, DEFAULT_TEXT_MUTED, DEFAULT_ACCENT);
    }

    /** The snapshot's palettes (light/dark on Android 12+), else theme, else defaults. */
    static WidgetTheme from(JSONObject snapshot) {
        JSONObject light = snapshot == null ? null : snapshot.optJSONObject("themeLight");
        JSONObject dark = snapshot == null ? null : snapshot.optJSONObject("themeDark");
        // Needs both palettes and API 31, where RemoteViews.setColorInt takes a light/dark pair.
        // With only one of them present, the single theme palette or the defaults apply, not that
        // palette.
        if (light != null && dark != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            WidgetTheme t = palette(light);
            // The only place night is set, so it is non-null only on API 31+.
            t.night = palette(dark);
            return t;
        }
        JSONObject theme = snapshot == null ? null : snapshot.optJSONObject("theme");
        return theme == null ? defaults() : palette(theme);
    }

    private static WidgetTheme palette(JSONObject theme) {
        return new WidgetTheme(
                parseColor(theme, "bg", DEFAULT_BG),
                parseColor(theme, "surface", DEFAULT_SURFACE),
                parseColor(theme, "border", DEFAULT_BORDER),
                parseColor(theme, "text", DEFAULT_TEXT),
                parseColor(theme, "textMuted", DEFAULT_TEXT_MUTED),
                parseColor(theme, "accent", DEFAULT_ACCENT));
    }

    /** Tints a shape's drawable with the role's color. */
    void tint(RemoteViews rv, int viewId, Role role) {
        paint(rv, viewId, "setColorFilter", role);
    }

    /** Paints a text view's foreground with the role. */
    void textColor(RemoteViews rv, int viewId, Role role) {
        paint(rv, viewId, "setTextColor", role);
    }

    private void paint(RemoteViews rv, int viewId, String method, Role role) {
        // The version check repeats so setColorInt is never reached below API 31.
        if (night == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            rv.setInt(viewId, method, of(role));
        } else {
            // The host chooses the light or dark value from the system theme when it renders.
            rv.setColorInt(viewId, method, of(role), night.of(role));
        }
    }

    /**
     * Tints a shape with a linear mix of two roles; without a dark palette or
     * below Android 12 only the light palette paints.
     */
    void tintMix(RemoteViews rv, int viewId, Role first, Role second, float mix) {
        // Each palette blends its own two roles; the dark value never mixes light colors.
        int light = mix(of(first), of(second), mix);
        if (night == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            rv.setInt(viewId, "setColorFilter", light);
        } else {
            rv.setColorInt(viewId, "setColorFilter", light,
                    mix(night.of(first), night.of(second), mix));
        }
    }

    /**
     * Paints the more readable of text and surface (by WCAG contrast) on a shape
     * painted with a linear mix of two roles, so the text stays legible whichever
     * color it lands on. Without a dark palette or below Android 12 only the light
     * palette paints.
     */
    void textOnMix(RemoteViews rv, int viewId, Role first, Role second, float mix) {
        // Text and surface candidates come from the same palette as the blended background.
        int light = readableOn(mix(of(first), of(second), mix), text, surface);
        if (night == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            rv.setInt(viewId, "setTextColor", light);
        } else {
            rv.setColorInt(viewId, "setTextColor", light,
                    readableOn(mix(night.of(first), night.of(second), mix), night.text, night.surface));
        }
    }

    /** The option with the higher contrast ratio against {@code bg} ({@code ink} wins ties). */
    static int readableOn(int bg, int ink, int paper) {
        return contrast(bg, ink) >= contrast(bg, paper) ? ink : paper;
    }

    /** WCAG 2 contrast ratio between two colors. */
    static double contrast(int a, int b) {
        double la = luminance(a), lb = luminance(b);
        // Ranges from 1 for equal luminance to 21 for black on white: (1 + 0.05) / (0 + 0.05) =
        // 21.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    private static double luminance(int color) {
        // The alpha byte is masked out, so transparency does not affect contrast.
        return 0.2126 * channel((color >> 16) & 0xff)
                + 0.7152 * channel((color >> 8) & 0xff)
                + 0.0722 * channel(color & 0xff);
    }

    private static double channel(int c) {
        double v = c / 255.0;
        // WCAG 2 sRGB linearization: channel 0 gives 0, channel 255 gives 1.0.
        return v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    /** Linear blend of two colors; {@code t = 0} is {@code a}, {@code t = 1} is {@code b}. */
    static int mix(int a, int b, float t) {
        // Clamping t to [0, 1] keeps every channel within 0..255 for any mix argument.
        t = Math.max(0f, Math.min(1f, t));
        int r = Math.round(((a >> 16) & 0xff) * (1 - t) + ((b >> 16) & 0xff) * t);
        int g = Math.round(((a >> 8) & 0xff) * (1 - t) + ((b >> 8) & 0xff) * t);
        int bl = Math.round((a & 0xff) * (1 - t) + (b & 0xff) * t);
        // The result is always opaque, whatever alpha the inputs carry. For example, mixing black
        // and white at 0.5 gives 127.5, which rounds to 128, so the result is 0xff808080.
        return 0xff000000 | (r << 16) | (g << 8) | bl;
    }

    /** Only well-formed #RRGGBB palette colors are taken; anything else falls back. */
    private static int parseColor(JSONObject theme, String key, int fallback) {
        String hex = theme.optString(key, "");
        // Color.parseColor also accepts #AARRGGBB and color names. This check rejects them, so
        // palette colors are always opaque.
        if (hex.length() != 7 || hex.charAt(0) != '#') return fallback;
        try {
            return android.graphics.Color.parseColor(hex);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
