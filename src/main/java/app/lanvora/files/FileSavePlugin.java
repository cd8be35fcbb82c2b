/*
 * Writes base64 data sent from JavaScript into a document the user picks. save checks the payload
 * and opens the create-document picker, suggesting the given name and type. saveResult runs when
 * the picker returns and reads the same call's base64 again. It then hands the write to a
 * background thread. write decodes the data, truncates the document and writes it, then resolves
 * with saved true or rejects.
 */
package app.lanvora.files;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Saves a file through the system create-document picker (ACTION_CREATE_DOCUMENT).
 * The JavaScript side passes the file as base64 with its name and MIME type; the
 * bytes are written to the document the user chose.
 */
@CapacitorPlugin(name = "FileSave")
public class FileSavePlugin extends Plugin {

  /**
   * Static and single-threaded, so saves run one after another in the order they were submitted.
   */
  private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();

  @PluginMethod
  public void save(PluginCall call) {
    String base64 = call.getString("base64");
    if (base64 == null) {
      call.reject("Nothing to save.");
      return;
    }
    String fileName = call.getString("fileName", "export");
    String mimeType = call.getString("mimeType", "application/octet-stream");

    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType(mimeType);
    intent.putExtra(Intent.EXTRA_TITLE, fileName);
    // The call is kept across the picker so saveResult can read its base64; the string must match
    // the callback method's name.
    startActivityForResult(call, intent, "saveResult");
  }

  @ActivityCallback
  private void saveResult(PluginCall call, ActivityResult result) {
    if (call == null) {
      return;
    }
    // Releases the call kept for the picker; the local reference still resolves or rejects it
    // below.
    bridge.releaseCall(call);
    Intent data = result.getData();
    Uri uri = data == null ? null : data.getData();
    if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
      // The user backed out of the picker; not an error worth surfacing.
      JSObject cancelled = new JSObject();
      cancelled.put("saved", false);
      call.resolve(cancelled);
      return;
    }

    String base64 = call.getString("base64");
    // Disk work off the caller thread.
    final ContentResolver resolver = getContext().getContentResolver();
    // The resolver is taken here because write is static and runs without the plugin instance.
    WRITER.execute(() -> write(call, resolver, uri, base64));
  }

  @Override
  protected Bundle saveInstanceState() {
    return null;
  }

  private static void write(PluginCall call, ContentResolver resolver, Uri uri, String base64) {
    // Mode "wt" truncates the document, so longer old content cannot remain past the new bytes.
    try (OutputStream out = resolver.openOutputStream(uri, "wt")) {
      if (out == null || base64 == null) {
        throw new IllegalStateException("no stream");
      }
      // Malformed base64 throws IllegalArgumentException, which the catch turns into the same
      // rejection as a missing stream.
      out.write(Base64.decode(base64, Base64.DEFAULT));
    } catch (Exception error) {
      call.reject("Could not save the file.");
      return;
    }

    JSObject saved = new JSObject();
    saved.put("saved", true);
    call.resolve(saved);
  }
}
