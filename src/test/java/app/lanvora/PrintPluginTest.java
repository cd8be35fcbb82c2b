/*
 * Exercises the Print plugin through the Capacitor bridge against HostPrintManager, which is told
 * before each call whether a print service is installed. With a service, the test plays the
 * spooler: it starts, lays out and finishes the captured adapter. The print call must stay
 * unanswered until the finish step and then answer with success. Without a service, the call is
 * refused at once with an error message.
 */
package app.lanvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import app.lanvora.host.HostPrintManager;
import app.lanvora.host.PluginCalls;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Print through the bridge: the WebView's document goes to the print manager; no service is refused. */
@RunWith(RobolectricTestRunner.class)
public class PrintPluginTest {

    @Test
    public void printsTheWebViewAndAnswersWhenTheJobEnds() {
        // Set before the call so the plugin sees an installed print service.
        HostPrintManager.setServiceInstalled(true);
        PluginCalls web = PluginCalls.open();
        JSObject data = new JSObject();
        data.put("name", "Week plan");
        // send returns a call ID whose answers can be checked later, because this call is only
        // answered when the job ends.
        String print = web.send("Print", "print", data);
        // The adapter reaches the print manager after the call returns, so the test waits for it.
        PluginCalls.waitFor(() -> HostPrintManager.lastAdapter() != null);

        // The spooler lays out the WebView's document, named after the job.
        PrintDocumentAdapter job = HostPrintManager.lastAdapter();
        PrintDocumentInfo[] laidOut = new PrintDocumentInfo[1];
        job.onStart();
        // A null old-attributes argument and default new attributes are enough for the layout to
        // report the document info.
        job.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        laidOut[0] = info;
                    }
                }, new Bundle());
        assertEquals("Week plan", laidOut[0].getName());
        // Layout alone does not answer the print call.
        assertTrue(web.answers(print).isEmpty());

        // Ending the job is what answers the print call with success.
        job.onFinish();
        assertEquals(true, web.answer(print, 0).getBool("success"));
    }

    @Test
    public void noPrintServiceIsRefused() {
        HostPrintManager.setServiceInstalled(false);
        PluginCalls web = PluginCalls.open();
        JSObject answer = web.call("Print", "print", new JSObject());
        assertEquals("This phone has no print service.", answer.getJSObject("error").getString("message"));
    }
}
