/*
 * Starts an Android print job for the bridge's web view from a web call and settles that call from
 * the job. print reads the job name first, then does all service and web view work on the main
 * thread. It rejects when there is no PrintManager, when print returns no job, or when a runtime
 * exception is thrown. FinishingAdapter wraps the web view's adapter and forwards every callback
 * unchanged, so the call is resolved only once onFinish has run.
 */
package app.lanvora;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Opens the Android print service on the web view.
 */
@CapacitorPlugin(name = "Print")
public class PrintPlugin extends Plugin {

    @PluginMethod
    public void print(PluginCall call) {
        // The name defaults to "Print" when the caller gives none, and it is used both as the job
        // name and as the adapter's document name.
        String jobName = call.getString("name", "Print");

        // The web view must be used on the main thread, so the call is settled later from there
        // rather than before this method returns.
        getBridge().executeOnMainThread(() -> {
            try {
                PrintManager manager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                if (manager == null) {
                    call.reject("This phone has no print service.");
                    return;
                }

                WebView webView = getBridge().getWebView();
                // A new adapter is made for each job and handed to the system only through the
                // FinishingAdapter wrapper.
                PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(jobName);
                // Without a print service the manager still exists but starts no job and returns none.
                if (manager.print(jobName, new FinishingAdapter(adapter, call),
                        new PrintAttributes.Builder().build()) == null) {
                    call.reject("This phone has no print service.");
                }
            } catch (RuntimeException e) {
                // This covers runtime exceptions from getSystemService, createPrintDocumentAdapter
                // or print, and the exception is attached to the rejection.
                call.reject("This phone refused to print.", e);
            }
        });
    }

    /**
     * Delegates to the web view's adapter and resolves the call once the
     * print job is finished.
     */
    private static final class FinishingAdapter extends PrintDocumentAdapter {

        /**
         * The web view's own adapter, which does the layout and page writing.
         */
        private final PrintDocumentAdapter inner;
        private final PluginCall call;

        FinishingAdapter(PrintDocumentAdapter inner, PluginCall call) {
            this.inner = inner;
            this.call = call;
        }

        @Override
        public void onStart() {
            inner.onStart();
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal signal, LayoutResultCallback callback, Bundle metadata) {
            inner.onLayout(oldAttributes, newAttributes, signal, callback, metadata);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal signal, WriteResultCallback callback) {
            inner.onWrite(pages, destination, signal, callback);
        }

        @Override
        public void onFinish() {
            inner.onFinish();
            // The inner adapter finishes first; the call then resolves with no data, so the web
            // side is not told whether any pages were printed.
            call.resolve();
        }
    }
}
