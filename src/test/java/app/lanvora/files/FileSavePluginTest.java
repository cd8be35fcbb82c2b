/*
 * Tests the FileSave plugin's save method end to end through the bridge, with no web page
 * involved. Three calls are made in turn: one with no data, which must be refused; one with a
 * base64 payload, where the plugin opens the system create-document picker, the test answers with
 * a content URI and reads back what was written; and one where the picker is cancelled. The picker
 * and the content resolver are both Robolectric shadows, so the test stands in for the user and
 * the document provider.
 */
package app.lanvora.files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.lanvora.host.PluginCalls;
import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** FileSave through the bridge: the create-document picker, then the decoded bytes in the document. */
@RunWith(RobolectricTestRunner.class)
public class FileSavePluginTest {

    @Test
    public void writesTheDecodedBytesToTheChosenDocumentCancelIsNotSavedEmptyIsRefused() {
        PluginCalls web = PluginCalls.open();
        ShadowActivity host = shadowOf(web.activity());
        // A call with an empty object fails at once with this message, and no picker is opened.
        assertEquals("Nothing to save.",
                web.call("FileSave", "save", new JSObject()).getJSObject("error").getString("message"));

        JSObject file = new JSObject();
        file.put("base64", "V2VlayBwbGFu");
        file.put("fileName", "week.txt");
        file.put("mimeType", "text/plain");
        // send returns without waiting, because the answer only comes after the picker result is
        // delivered.
        String save = web.send("FileSave", "save", file);
        // The picker is started asynchronously, so the main looper is idled until a
        // started-for-result intent is queued.
        PluginCalls.waitFor(() -> host.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = host.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("text/plain", picker.intent.getType());
        assertEquals("week.txt", picker.intent.getStringExtra(Intent.EXTRA_TITLE));

        Uri chosen = Uri.parse("content://com.example.documents/document/7");
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        // Whatever the plugin writes to this URI through the content resolver lands in the byte
        // array.
        shadowOf(web.activity().getContentResolver()).registerOutputStream(chosen, document);
        // Answering the picker with RESULT_OK and the URI as data is what makes the plugin write
        // and resolve the call.
        host.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals(true, web.answer(save, 0).getJSObject("data").getBool("saved"));
        // The document holds the decoded payload, read back as UTF-8 text, not the base64 string
        // itself.
        assertEquals("Week plan", new String(document.toByteArray(), StandardCharsets.UTF_8));

        String cancelled = web.send("FileSave", "save", file);
        PluginCalls.waitFor(() -> host.peekNextStartedActivityForResult() != null);
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Cancelling the picker resolves the call with saved false rather than rejecting it.
        assertEquals(false, web.answer(cancelled, 0).getJSObject("data").getBool("saved"));
    }
}
