/*
 * Hosts the Capacitor web app, registers its native plugins, and turns incoming intents into
 * stored state that the web side picks up later. onCreate first registers the plugins and runs
 * super.onCreate. It then installs WebView clients, renderer recovery and the TV start page,
 * redraws widgets, and captures the launch intent unless it is a replay. onNewIntent captures
 * later intents. The assistant, share, auth, calendar and app-link steps each mark the intent with
 * their own extra, so handling the same Intent object again skips them. Shared streams are copied
 * on one background thread and queued through WidgetDataStore.
 */
package app.lanvora;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.lanvora.files.FileSavePlugin;
import app.lanvora.reminders.ReminderActionPlan;
import app.lanvora.reminders.ReminderActionReceiver;
import app.lanvora.reminders.ReminderActionsPlugin;
import app.lanvora.reminders.RepeatStartPlugin;
import app.lanvora.run.RunTrackingPlugin;
import app.lanvora.speech.DeviceVoicePlugin;
import app.lanvora.speech.SpeechDictationPlugin;
import app.lanvora.widget.PlannerWidgetPlugin;
import app.lanvora.widget.WidgetDataStore;
import app.lanvora.widget.WidgetRefresh;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.WebViewListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends BridgeActivity {
    /**
     * Markers written onto an intent once a step has acted on it. Each step checks its marker
     * first, because a kept intent can reach captureIntent again.
     */
    private static final String EXTRA_APP_LINK_HANDLED = "app.lanvora.APP_LINK_HANDLED";
    private static final String EXTRA_AUTH_LINK_HANDLED = "app.lanvora.AUTH_LINK_HANDLED";
    private static final String EXTRA_CALENDAR_LINK_HANDLED = "app.lanvora.CALENDAR_LINK_HANDLED";
    private static final String EXTRA_ASSISTANT_HANDLED = "app.lanvora.ASSISTANT_HANDLED";
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes, checked as the copy accumulates rather than from a
     * reported size.
     */
    private static final long MAX_SHARE_BYTES = 5L * 1024L * 1024L;
    private static final String RENDERER_TAG = "RendererRecovery";
    // Shared across Activity instances so a recreated instance inherits the
    // recovery state.
    private static final RendererRecovery rendererRecovery = new RendererRecovery();
    // File copies never run on the UI thread.
    private static final ExecutorService SHARE_COPIER = Executors.newSingleThreadExecutor();
    /**
     * True only while super.onCreate runs, so onNewIntent does not capture an intent that onCreate
     * is about to capture.
     */
    private boolean creating = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, where BridgeActivity creates the bridge
        // that loads them.
        registerPlugin(PlannerWidgetPlugin.class);
        registerPlugin(SpeechDictationPlugin.class);
        registerPlugin(DeviceVoicePlugin.class);
        registerPlugin(FileSavePlugin.class);
        registerPlugin(SystemBarColorPlugin.class);
        registerPlugin(RunTrackingPlugin.class);
        registerPlugin(ScreenModePlugin.class);
        registerPlugin(BiometricVaultPlugin.class);
        registerPlugin(RepeatStartPlugin.class);
        registerPlugin(ReminderActionsPlugin.class);
        registerPlugin(PrintPlugin.class);
        // A recreated Activity replays its original launch intent; only a
        // genuinely new intent may capture data and navigate again.
        final boolean restoredFromSavedState = savedInstanceState != null;
        // The finally block clears the flag even when super.onCreate throws, so later intents are
        // not silently skipped.
        creating = true;
        try {
            super.onCreate(savedInstanceState);
        } finally {
            creating = false;
        }

        // Without a bridge the WebView setup is skipped, but widgets still redraw and the intent
        // is still captured.
        if (getBridge() != null) {
            // Without a WebChromeClient WebView rejects navigator.geolocation
            // before Android can show a permission prompt.
            getBridge().getWebView().setWebChromeClient(new CoarseLocationChromeClient(getBridge()));
            getBridge().setWebViewClient(new IntentLinkWebViewClient(getBridge()));
            // Renderer recovery is installed before the TV reload, so a renderer lost during that
            // load is already handled.
            reopenWhenRendererGoes();
            openTvOnDisplay();
        }
        redrawWidgets();

        Intent launchIntent = getIntent();
        // A restored instance or a launch from history would otherwise queue the same share or
        // navigate again.
        if (launchIntent != null
                && !LaunchReplay.isReplay(restoredFromSavedState, launchIntent.getFlags())) {
            captureIntent(launchIntent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent pointing at the newest intent, so the handled markers set on it persist
        // for this Activity.
        setIntent(intent);
        // The launch intent is captured by onCreate itself.
        if (!creating) captureIntent(intent);
    }

    /**
     * Every step sees every intent and returns early on ones it does not recognize. A single VIEW
     * intent can therefore pass through several steps, and several of them may store a launch
     * route.
     */
    private void captureIntent(Intent intent) {
        captureLaunchRoute(intent);
        captureAssistantAction(intent);
        captureShareIntent(intent);
        openAuthLink(intent);
        captureCalendarLink(intent);
        captureAppLink(intent);
        forwardReminderButton(intent);
    }

    /**
     * local-notifications opens the launcher for a reminder button press; the press goes on to
     * ReminderActionReceiver, once, as every captured intent does.
     */
    private void forwardReminderButton(Intent intent) {
        // Only launcher intents carrying the LocalNotificationUserAction extra qualify. All their
        // extras are copied onto an explicit broadcast to ReminderActionReceiver.
        if (!Intent.ACTION_MAIN.equals(intent.getAction())
                || !intent.hasExtra("LocalNotificationUserAction")) return;
        sendBroadcast(new Intent(ReminderActionPlan.ACTION)
                .setClass(this, ReminderActionReceiver.class).putExtras(intent));
    }

    /**
     * On a TV, replaces the initial load with the TV start URL and a TV user
     * agent, then clears the history left by the replaced load.
     */
    private void openTvOnDisplay() {
        // Non-TV devices, and WebViews below the bridge's minimum version, keep the normal load.
        if (!TvDevice.isTv(this)
                || !getBridge().isMinimumWebViewInstalled()) return;
        WebView view = getBridge().getWebView();
        WebSettings settings = view.getSettings();
        settings.setUserAgentString(TvDevice.userAgent(settings.getUserAgentString()));
        // The listener fires on every page load, so the flag limits clearing to the first page.
        // That removes the back entry left by the replaced load.
        getBridge().addWebViewListener(new WebViewListener() {
            private boolean cleared = false;

            @Override
            public void onPageLoaded(WebView loaded) {
                if (cleared) return;
                cleared = true;
                loaded.clearHistory();
            }
        });
        // Stops the load the bridge already started before switching to the TV start URL.
        view.stopLoading();
        view.loadUrl(TvDevice.startUrl(getBridge().getAppUrl()));
    }

    /**
     * When the WebView renderer dies, detaches and destroys the WebView, then
     * either recreates or finishes the Activity as RendererRecovery decides.
     */
    private void reopenWhenRendererGoes() {
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Only the bridge's own WebView is handled here; any other WebView is reported as
                // not handled.
                if (getBridge() == null || view != getBridge().getWebView()) return false;
                // didCrash() exists only from API 26.
                boolean crashed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && detail.didCrash();
                Log.w(RENDERER_TAG, "WebView renderer gone (crashed: " + crashed + ")");

                // The dead WebView is removed from its parent before destroy, so the layout no
                // longer holds a destroyed view.
                ViewParent parent = view.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                }
                view.destroy();
                // A finishing or destroyed Activity is neither recreated nor finished again, but
                // the loss is still reported as handled.
                if (isFinishing() || isDestroyed()) return true;

                // The shared RendererRecovery receives the monotonic time of this loss and decides
                // between closing and recreating.
                if (rendererRecovery.lost(SystemClock.elapsedRealtime())
                        == RendererRecovery.Action.CLOSE) {
                    finish();
                    return true;
                }

                // The recreated instance receives a saved state bundle, so LaunchReplay stops it
                // from capturing the launch intent again.
                recreate();
                return true;
            }
        });
    }

    /**
     * Handles an assistant deep link: queues an added task, or stores the
     * launch route for compose and today requests.
     */
    private void captureAssistantAction(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) ||
                intent.getBooleanExtra(EXTRA_ASSISTANT_HANDLED, false)) return;
        Uri data = intent.getData();
        if (data == null) return;
        AssistantAction.Request request = AssistantAction.read(data.getScheme(), data.getHost(),
                data.getPath(), intent.getStringExtra("assistantTask"),
                intent.getStringExtra("assistantFeature"), intent.getStringExtra("assistantList"));
        if (request == null) return;
        // The intent is marked before acting, including for kinds that the branches below do not
        // handle.
        intent.putExtra(EXTRA_ASSISTANT_HANDLED, true);
        // A today request opens the calendar route and flags that the spoken summary was asked
        // for.
        if (request.kind == AssistantAction.Kind.TODAY) {
            WidgetDataStore.setLaunchRoute(this, "/calendar");
            WidgetDataStore.requestSpokenToday(this);
            return;
        }
        if (request.kind == AssistantAction.Kind.COMPOSE) {
            WidgetDataStore.setLaunchRoute(this, "/inbox?compose=1");
            return;
        }
        if (request.kind != AssistantAction.Kind.ADD_TASK) return;
        // The task title is stored as a pending share with an empty text and its list name, then
        // the web side is told if the plugin is loaded.
        WidgetDataStore.setPendingShare(this, request.title, "", null, null, null,
                "", request.listName);
        notifySharePending();
    }

    /** Stores the route of a LanvoRa app link as the launch route. */
    private void captureAppLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) ||
                intent.getBooleanExtra(EXTRA_APP_LINK_HANDLED, false)) return;
        // Typed VIEW intents are not app links.
        if (intent.getType() != null) return;
        Uri data = intent.getData();
        if (data == null) return;
        // Passes the raw encoded path and query along with the site host; a null route means the
        // link is not one the app maps.
        String route = AppLink.toRoute(data.getScheme(), data.getHost(), data.getEncodedPath(),
                data.getEncodedQuery(), "www.lanvora.app");
        if (route == null) return;
        intent.putExtra(EXTRA_APP_LINK_HANDLED, true);
        WidgetDataStore.setLaunchRoute(this, route);
    }

    /** Stores the subscribe route for a calendar link as the launch route. */
    private void captureCalendarLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) ||
                intent.getBooleanExtra(EXTRA_CALENDAR_LINK_HANDLED, false)) return;
        Uri data = intent.getData();
        if (data == null) return;
        // Decides from the scheme, the whole URI string and the intent's MIME type.
        String route = CalendarLink.toSubscribeRoute(data.getScheme(), data.toString(),
                intent.getType());
        if (route == null) return;
        intent.putExtra(EXTRA_CALENDAR_LINK_HANDLED, true);
        WidgetDataStore.setLaunchRoute(this, route);
    }

    /**
     * Loads an auth link in the WebView once AuthLink maps it to an app URL.
     */
    private void openAuthLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) ||
                intent.getBooleanExtra(EXTRA_AUTH_LINK_HANDLED, false)) return;
        Uri data = intent.getData();
        if (data == null || getBridge() == null) return;
        // The bridge's local URL is the base for the mapped address. post defers loadUrl to the
        // WebView's UI queue, after the current work finishes.
        String appUrl = AuthLink.toAppUrl(data.getScheme(), data.getHost(), data.getEncodedPath(),
                data.getEncodedQuery(), data.getEncodedFragment(), getBridge().getLocalUrl());
        if (appUrl == null) return;
        intent.putExtra(EXTRA_AUTH_LINK_HANDLED, true);
        getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(appUrl));
    }

    /** Redraws every placed widget; best effort. */
    private void redrawWidgets() {
        // A widget failure must not break Activity creation, so runtime exceptions are dropped.
        try {
            WidgetRefresh.refreshAll(this);
        } catch (RuntimeException ignored) {
        }
    }

    private void captureLaunchRoute(Intent intent) {
        if (intent == null) return;
        // An empty route is ignored, so it cannot overwrite a stored route.
        String route = intent.getStringExtra("route");
        if (route != null && !route.isEmpty()) {
            WidgetDataStore.setLaunchRoute(this, route);
        }
    }

    private void captureShareIntent(Intent intent) {
        // Queues shared text, images and PDFs; streams are copied off the UI thread.
        if (intent == null || intent.getBooleanExtra("dayward_share_handled", false)) return;
        if (!Intent.ACTION_SEND.equals(intent.getAction())) return;
        String type = intent.getType();
        if (type == null) return;
        CharSequence sharedText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        CharSequence sharedSubject = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
        String text = sharedText == null ? "" : sharedText.toString().trim();
        String subject = sharedSubject == null ? "" : sharedSubject.toString().trim();
        boolean image = type.startsWith("image/");
        // Any MIME type ending in "/pdf" also counts as a PDF.
        boolean pdf = "application/pdf".equals(type) || type.endsWith("/pdf");
        // Types other than images, PDFs and text are dropped without marking the intent.
        if (!image && !pdf && !type.startsWith("text/")) return;
        Uri shared = null;
        // Only images and PDFs read EXTRA_STREAM; a text share carries no stream here.
        if (image || pdf) {
            // API 33 and later use the typed getter, while older releases need the cast.
            shared = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                    : (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        // The intent is marked before the background copy starts, so a replay during the copy is
        // already skipped.
        intent.putExtra("dayward_share_handled", true);
        Uri sharedStream = shared;
        // One thread copies and queues shares one at a time, in arrival order.
        SHARE_COPIER.execute(() -> {
            CopiedShare copied = sharedStream == null
                    ? null : copyShareUriToCache(sharedStream, type);
            // The queued event is emitted only when queueShare stored something.
            if (queueShare(subject, text, sharedStream, copied, pdf)) {
                PlannerWidgetPlugin.emitShareQueued();
            }
        });
    }

    private boolean queueShare(String subject, String text, Uri shared,
                               CopiedShare copied, boolean pdf) {
        String attachmentPath = null;
        String attachmentMime = null;
        String attachmentName = null;
        String rejection = "";

        // copied is null when there was no stream or ShareStream refused it; only text is queued
        // then.
        if (copied != null) {
            // Rejected streams keep their MIME type and display name but no path, so the share
            // still records what failed.
            if (copied.tooLarge) {
                rejection = "too-large";
                attachmentMime = copied.mime;
                attachmentName = queryDisplayName(shared, pdf ? "Shared PDF" : "Shared image");
            } else if (copied.failed) {
                rejection = "failed";
                attachmentMime = copied.mime;
                attachmentName = queryDisplayName(shared, pdf ? "Shared PDF" : "Shared image");
            } else if (copied.file != null) {
                attachmentPath = copied.file.getAbsolutePath();
                attachmentMime = copied.mime;
                attachmentName = queryDisplayName(shared, copied.file.getName());
            }
        }

        // A stream counts when it was copied or rejected; a refused stream does not count.
        boolean hasStream = attachmentPath != null || !rejection.isEmpty();
        // With no text, no subject and no stream, nothing is stored, and the caller emits no
        // event.
        if (text.isEmpty() && subject.isEmpty() && !hasStream) return false;

        // The subject stays primary; a stream's name stands in only when no
        // text came with it.
        String primaryText = subject;
        // A PDF shared with no text takes its display name as the title: the provider's, else the
        // copy's file name, or "Shared PDF" when it was not copied.
        if (hasStream && subject.isEmpty() && text.isEmpty()) {
            primaryText = attachmentName != null ? attachmentName
                    : (pdf ? "Shared PDF" : "Shared image");
        }

        // The list name is always empty for shares, unlike assistant tasks.
        WidgetDataStore.setPendingShare(this, primaryText, text, attachmentPath, attachmentMime,
                attachmentName, rejection, "");
        return true;
    }

    private CopiedShare copyShareUriToCache(Uri shared, String fallbackMime) {
        // A stream that ShareStream refuses is not copied; returning null queues any text only.
        if (!ShareStream.mayCopy(
                shared.getScheme(), shared.getAuthority(), getPackageName())) return null;

        ContentResolver resolver = getContentResolver();
        String mime = null;
        try {
            // A provider may throw from getType; the intent's type is used instead.
            mime = resolver.getType(shared);
        } catch (RuntimeException ignored) {
            // Fall back to the shared Intent MIME type.
        }
        if (mime == null || mime.isEmpty() || mime.equals("image/*")) {
            mime = fallbackMime == null || fallbackMime.isEmpty() || fallbackMime.equals("image/*")
                    ? "image/jpeg" : fallbackMime;
        }

        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        // When MimeTypeMap knows no extension, the MIME type's text decides: a type containing
        // "png" gets "png", and anything unmatched gets "jpg".
        if (extension == null || extension.isEmpty()) {
            extension = "application/pdf".equals(mime) || mime.contains("pdf")
                    ? "pdf"
                    : mime.contains("png") ? "png"
                    : mime.contains("webp") ? "webp"
                    : mime.contains("gif") ? "gif"
                    : "jpg";
        }
        File file = new File(getCacheDir(), "share_" + System.currentTimeMillis() + "." + extension);
        try (InputStream input = resolver.openInputStream(shared);
             OutputStream output = new FileOutputStream(file)) {
            // A provider returning no stream counts as a failed copy, and the empty cache file is
            // deleted.
            if (input == null) {
                // The output is closed before the file is deleted, so no open handle remains on
                // it.
                output.close();
                file.delete();
                return new CopiedShare(null, mime, false, true);
            }
            byte[] buffer = new byte[8192];
            long copied = 0;
            int read;
            while ((read = input.read(buffer)) >= 0) {
                copied += read;
                // The total is checked before each write. Exactly 5,242,880 bytes pass, but one
                // byte more discards the partial file and reports it as too large.
                if (copied > MAX_SHARE_BYTES) {
                    output.close();
                    file.delete();
                    return new CopiedShare(null, mime, true);
                }
                output.write(buffer, 0, read);
            }
            return new CopiedShare(file, mime, false);
        } catch (Exception e) {
            file.delete();
            return new CopiedShare(null, mime, false, true);
        }
    }

    /**
     * Returns the provider's trimmed display name, or the fallback when the name is missing, blank
     * or the query throws.
     */
    private String queryDisplayName(Uri uri, String fallback) {
        try (Cursor cursor = getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0) {
                    String name = cursor.getString(column);
                    if (name != null && !name.trim().isEmpty()) return name.trim();
                }
            }
        } catch (Exception ignored) {
            // Falls back to the given name.
        }
        return fallback;
    }

    /**
     * Tells a live PlannerWidgetPlugin that a share arrived; the share is already stored whether
     * or not this succeeds.
     */
    private void notifySharePending() {
        try {
            if (getBridge() == null) return;
            PluginHandle handle = getBridge().getPlugin("PlannerWidget");
            if (handle == null) return;
            Plugin plugin = handle.getInstance();
            if (plugin instanceof PlannerWidgetPlugin) {
                ((PlannerWidgetPlugin) plugin).emitShareReceived();
            }
        } catch (Exception ignored) {
            // The share stays stored; the notification is best effort.
        }
    }

    /** Result of copying a shared stream into the cache. */
    private static final class CopiedShare {
        /**
         * Non-null only after a successful copy; a too-large or failed result leaves it null.
         */
        final File file;
        final String mime;
        final boolean tooLarge;
        final boolean failed;

        /**
         * The three-argument form always leaves failed false; it is used for the success and
         * too-large results.
         */
        CopiedShare(File file, String mime, boolean tooLarge) {
            this(file, mime, tooLarge, false);
        }

        CopiedShare(File file, String mime, boolean tooLarge, boolean failed) {
            this.file = file;
            this.mime = mime;
            this.tooLarge = tooLarge;
            this.failed = failed;
        }
    }
}
