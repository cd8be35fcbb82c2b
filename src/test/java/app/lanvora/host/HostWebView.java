package app.lanvora.host;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host stand-in (Robolectric has no WebView provider): Robolectric's WebView, reporting an
 * installed WebView package as a device does, so Capacitor's minimum-version check passes. A
 * package set through {@link ShadowWebView#setCurrentWebViewPackage} wins.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

    /** The WebView package a device with a current WebView reports. */
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo set = ShadowWebView.getCurrentWebViewPackage();
        if (set != null) return set;
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "131.0.6778.200";
        return info;
    }
}
