package app.lanvora;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.util.concurrent.Executor;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps one secret for the web app, encrypted with an Android Keystore AES-GCM key that only a
 * successful biometric prompt unlocks. The IV and the ciphertext are stored as one VaultBlob in
 * private preferences. Refusals: "unavailable" (no usable biometric, or below API 28),
 * "cancelled", "failed" (the prompt ended in an error) and "empty" (nothing readable stored).
 */
@CapacitorPlugin(name = "BiometricVault")
public class BiometricVaultPlugin extends Plugin {

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "biometric_vault";
    private static final String PREFS = "biometric_vault";
    private static final String BLOB = "blob";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /** Base64 without line breaks never emits a colon and throws IllegalArgumentException on bad input. */
    private static final VaultBlob.Codec CODEC = new VaultBlob.Codec() {
        @Override public String encode(byte[] bytes) { return Base64.encodeToString(bytes, Base64.NO_WRAP); }
        @Override public byte[] decode(String text) { return Base64.decode(text, Base64.NO_WRAP); }
    };

    /** What runs with the cipher once the prompt has unlocked it. */
    private interface Unlocked {
        void run(Cipher cipher) throws GeneralSecurityException;
    }

    /** Encrypts {secret} after a prompt, in place of any secret kept before. */
    @PluginMethod
    public void keep(PluginCall call) {
        String secret = call.getString("secret");
        if (secret == null) {
            call.reject("Nothing to keep.");
            return;
        }
        if (!available()) {
            call.reject("unavailable");
            return;
        }
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(TRANSFORMATION);
            // The existing key is kept until a new secret is sealed, so a cancelled prompt leaves
            // the old secret readable.
            Key key = keyStore().getKey(KEY_ALIAS, null);
            try {
                cipher.init(Cipher.ENCRYPT_MODE, key != null ? key : newKey());
            } catch (KeyPermanentlyInvalidatedException e) {
                // A biometric was enrolled or removed since: the old secret is lost either way.
                cipher.init(Cipher.ENCRYPT_MODE, newKey());
            }
        } catch (GeneralSecurityException | IOException e) {
            call.reject("unavailable", e);
            return;
        }
        prompt(call, cipher, unlocked -> {
            // The key chose the IV, so it is stored beside the ciphertext.
            byte[] sealed = unlocked.doFinal(secret.getBytes(StandardCharsets.UTF_8));
            prefs().edit().putString(BLOB, VaultBlob.pack(CODEC, unlocked.getIV(), sealed)).apply();
            call.resolve();
        });
    }

    /** Gives the kept secret back as {secret} after a prompt. */
    @PluginMethod
    public void reveal(PluginCall call) {
        byte[][] parts = VaultBlob.unpack(CODEC, prefs().getString(BLOB, null));
        if (parts == null) {
            call.reject("empty");
            return;
        }
        if (!available()) {
            call.reject("unavailable");
            return;
        }
        Cipher cipher;
        try {
            Key key = keyStore().getKey(KEY_ALIAS, null);
            if (key == null) {
                call.reject("empty");
                return;
            }
            cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, parts[0]));
        } catch (KeyPermanentlyInvalidatedException e) {
            // A biometric was enrolled or removed since: what the key sealed can never be read.
            if (clear(call)) call.reject("empty");
            return;
        } catch (InvalidAlgorithmParameterException damaged) {
            call.reject("empty");
            return;
        } catch (GeneralSecurityException | IOException e) {
            call.reject("unavailable", e);
            return;
        }
        prompt(call, cipher, unlocked -> {
            JSObject result = new JSObject();
            try {
                result.put("secret", new String(unlocked.doFinal(parts[1]), StandardCharsets.UTF_8));
            } catch (AEADBadTagException damaged) {
                call.reject("empty");
                return;
            }
            call.resolve(result);
        });
    }

    /** Deletes the kept secret and its key. */
    @PluginMethod
    public void forget(PluginCall call) {
        if (clear(call)) call.resolve();
    }

    /** Deletes blob and key; false (the call rejected) when the key store cannot be reached. */
    private boolean clear(PluginCall call) {
        prefs().edit().remove(BLOB).apply();
        try {
            keyStore().deleteEntry(KEY_ALIAS);
            return true;
        } catch (GeneralSecurityException | IOException e) {
            call.reject("unavailable", e);
            return false;
        }
    }

    /** True when a strong biometric is enrolled; API 28 has no manager, so its prompt tells. */
    private boolean available() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        BiometricManager manager = getContext().getSystemService(BiometricManager.class);
        int can = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                : manager.canAuthenticate();
        return can == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /** Shows the prompt for the cipher and runs then with it on success; any other end rejects. */
    private void prompt(PluginCall call, Cipher cipher, Unlocked then) {
        getBridge().executeOnMainThread(() -> {
            Context context = getActivity();
            Executor main = context.getMainExecutor();
            BiometricPrompt prompt = new BiometricPrompt.Builder(context)
                    .setTitle(context.getString(R.string.app_name))
                    // The negative button ends the prompt through this listener, not onAuthenticationError.
                    .setNegativeButton(context.getString(android.R.string.cancel), main,
                            (dialog, which) -> call.reject("cancelled"))
                    .build();
            prompt.authenticate(new BiometricPrompt.CryptoObject(cipher), new CancellationSignal(), main,
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            // The cipher handed to the prompt is the one it unlocked.
                            try {
                                then.run(cipher);
                            } catch (GeneralSecurityException e) {
                                call.reject("failed", e);
                            }
                        }

                        @Override
                        public void onAuthenticationError(int code, CharSequence message) {
                            call.reject(refusal(code));
                        }
                    });
        });
    }

    /** The refusal for a prompt that ended in an error; a rejected finger alone does not end it. */
    private static String refusal(int code) {
        switch (code) {
            case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
            case BiometricPrompt.BIOMETRIC_ERROR_CANCELED:
            case BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON:
                return "cancelled";
            case BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT:
            case BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE:
            case BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS:
                return "unavailable";
            default:
                return "failed";
        }
    }

    /** A new key under the alias; every use needs a prompt, and a new enrolment voids it. */
    private static Key newKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build());
        return generator.generateKey();
    }

    /** The device's key store, loaded. */
    private static KeyStore keyStore() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(KEY_STORE);
        store.load(null);
        return store;
    }

    /** Where the sealed secret is kept, private to the app. */
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
