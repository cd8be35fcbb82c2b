package app.lanvora;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * Capacitor's chrome client, answering the page's geolocation prompt on coarse location alone
 * and widening file-chooser accept lists that Android cannot map.
 */
final class CoarseLocationChromeClient extends BridgeWebChromeClient {
    private final Bridge bridge;
    private final ActivityResultLauncher<String> coarseLocation;
    /** The prompt waiting for the permission answer. */
    private String waitingOrigin;
    private GeolocationPermissions.Callback waitingCallback;

    /** Built in MainActivity.onCreate, before the activity starts, as registering requires. */
    CoarseLocationChromeClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
        coarseLocation = bridge.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), this::answerWaiting);
    }

    /**
     * Grants at once when either location permission is held; otherwise asks for coarse
     * location only (the stock client asks for fine as well) and answers with the result.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissions.Callback callback) {
        if (holds(Manifest.permission.ACCESS_COARSE_LOCATION)
                || holds(Manifest.permission.ACCESS_FINE_LOCATION)) {
            callback.invoke(origin, true, false);
            return;
        }
        waitingOrigin = origin;
        waitingCallback = callback;
        coarseLocation.launch(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Hands the permission answer to the waiting prompt; nothing is remembered for later. */
    private void answerWaiting(Boolean granted) {
        GeolocationPermissions.Callback callback = waitingCallback;
        waitingCallback = null;
        if (callback != null) callback.invoke(waitingOrigin, Boolean.TRUE.equals(granted), false);
    }

    /** Whether the app holds the permission now. */
    private boolean holds(String permission) {
        return ContextCompat.checkSelfPermission(bridge.getContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Capacitor's chooser fails on an accept list of only extensions Android has no type for, so
     * such a list also gets a generic binary type.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        return super.onShowFileChooser(webView, filePathCallback,
                PickerAcceptTypes.widen(fileChooserParams));
    }
}
