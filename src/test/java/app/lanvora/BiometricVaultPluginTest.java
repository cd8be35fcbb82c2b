/*
 * Drives BiometricVault through the PluginCalls bridge under Robolectric, settling the shadowed
 * biometric prompt by hand and reading the plugin's "biometric_vault" preferences to see what was
 * stored. One test keeps a secret, reveals it and forgets it; the other walks through the
 * refusals, each recognised only by its error message: "empty", "cancelled", "failed" and
 * "unavailable". Calls that raise a prompt go through prompted, which sends the call, waits until
 * a prompt exists and then passes or cancels it before reading the answer; calls that refuse
 * before prompting, or need no prompt, use web.call instead.
 */
package app.lanvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;

import app.lanvora.host.PluginCalls;
import com.getcapacitor.JSObject;

import hostkeystore.HostKeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** BiometricVault through the bridge: keep, reveal and forget, and each refusal. */
@RunWith(RobolectricTestRunner.class)
public class BiometricVaultPluginTest {

    private PluginCalls web;
    private SharedPreferences stored;

    @Before
    public void setUp() {
        HostKeyStore.install();
        Context app = RuntimeEnvironment.getApplication();
        // The same preferences file the plugin writes; the tests read its "blob" key and also
        // overwrite it to break the stored secret.
        stored = app.getSharedPreferences("biometric_vault", Context.MODE_PRIVATE);
        // A new bridge for each test, opened after the preferences are in place.
        web = PluginCalls.open();
    }

    @Test
    public void keepsRevealsAfterThePromptAndForgets() {
        JSObject secret = new JSObject();
        secret.put("secret", "pin:1234");
        // keep answers only once its prompt has passed.
        assertEquals(true, prompted("keep", secret, true).getBool("success"));
        // Kept as IV:ciphertext, the secret nowhere in clear.
        String blob = stored.getString("blob", "");
        assertFalse(blob.contains("1234"));
        // The text before the first colon is the IV; it must decode from Base64 to exactly 12
        // bytes.
        assertEquals(12, Base64.decode(blob.split(":")[0], Base64.NO_WRAP).length);

        JSObject revealed = prompted("reveal", new JSObject(), true);
        assertEquals("pin:1234", revealed.getJSObject("data").getString("secret"));

        // forget is called directly, with no prompt settled. The reveal that follows also refuses
        // with "empty" without a prompt, which shows the blob is gone.
        assertEquals(true, web.call("BiometricVault", "forget", new JSObject()).getBool("success"));
        assertEquals("empty", refusal(web.call("BiometricVault", "reveal", new JSObject())));
    }

    @Test
    public void refusesWithoutBiometricsWhenCancelledOrFailedAndWhenNothingReadable() {
        JSObject secret = new JSObject();
        secret.put("secret", "s");
        // With nothing kept yet, reveal refuses with "empty" before any prompt.
        assertEquals("empty", refusal(web.call("BiometricVault", "reveal", new JSObject())));

        assertEquals("cancelled", refusal(prompted("keep", secret, false)));
        // prompted's steps are written out here because the session ends with an error (lockout)
        // rather than a pass or a cancel, and that answer is "failed".
        String keep = web.send("BiometricVault", "keep", secret);
        PluginCalls.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "");
        assertEquals("failed", refusal(web.answer(keep, 0)));

        // A stored secret whose ciphertext was altered, and one that is not a blob at all.
        prompted("keep", secret, true);
        String blob = stored.getString("blob", "");
        // Swaps the last four characters of the blob for "AAA=" and leaves the IV part untouched.
        // Reveal still prompts and passes, yet refuses with "empty".
        stored.edit().putString("blob", blob.substring(0, blob.length() - 4) + "AAA=").commit();
        assertEquals("empty", refusal(prompted("reveal", new JSObject(), true)));
        // Without a colon the value cannot be split into IV and ciphertext, so reveal refuses with
        // "empty" and no prompt is needed.
        stored.edit().putString("blob", "no colon").commit();
        assertEquals("empty", refusal(web.call("BiometricVault", "reveal", new JSObject())));

        ShadowBiometricManager biometrics = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // Once the shadow manager reports that no authentication is possible, keep refuses with
        // "unavailable" before any prompt appears.
        biometrics.setCanAuthenticate(false);
        assertEquals("unavailable", refusal(web.call("BiometricVault", "keep", secret)));
    }

    /** Calls the method, waits for its prompt and passes or cancels it; returns the answer. */
    private JSObject prompted(String method, JSObject data, boolean pass) {
        String id = web.send("BiometricVault", method, data);
        // Settling before the shadow shows a current prompt would find no session to act on.
        PluginCalls.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        if (pass) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else ShadowBiometricPrompt.cancelCurrentSession();
        return web.answer(id, 0);
    }

    private static String refusal(JSObject answer) {
        // Every refusal arrives as error.message in the answer.
        return answer.getJSObject("error").getString("message");
    }
}
