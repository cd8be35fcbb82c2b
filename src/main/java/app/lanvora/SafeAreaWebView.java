package app.lanvora;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ValueCallback;

import com.getcapacitor.CapacitorWebView;

/**
 * Web view that passes every evaluated script through SafeAreaScript, so the
 * safe-area inset script waits for a document root.
 */
public class SafeAreaWebView extends CapacitorWebView {

    public SafeAreaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void evaluateJavascript(String js, ValueCallback<String> callback) {
        // Every script goes through guard, the bridge's included. For a wrapped script, the
        // callback receives the wrapper's result, not the inset script's.
        super.evaluateJavascript(SafeAreaScript.guard(js), callback);
    }
}
