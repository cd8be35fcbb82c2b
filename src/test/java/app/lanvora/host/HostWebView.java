package app.lanvora.host;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host stand-in (Robolectric has no WebView provider): Robolectric's WebView, reporting an
 * installed WebView package as a device does, so Capacitor's minimum-version check passes. A
 * package set through {@link ShadowWebView#setCurrentWebViewPackage} wins. Its print adapter lays
 * the page out as one page and writes nothing.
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

    /** The page as a print document, as the WebView provider gives it. */
    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal signal, LayoutResultCallback callback, Bundle metadata) {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).setPageCount(1).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal signal, WriteResultCallback callback) {
                callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
            }
        };
    }
}
