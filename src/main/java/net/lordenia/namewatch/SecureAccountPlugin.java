package net.lordenia.namewatch;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Keeps the page's signed-in account encrypted under an Android Keystore key, in the file that
 * BackgroundMembership reads. Sign-out is a save of an account with signedOut set.
 */
@CapacitorPlugin(name = "SecureAccount")
public class SecureAccountPlugin extends Plugin {

    @PluginMethod
    public void save(PluginCall call) {
        try {
            SecretKey key = BackgroundMembership.key();
            // The key is made on the first save and never leaves the Keystore.
            if (key == null) {
                KeyGenerator generator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(BackgroundMembership.KEY,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build());
                key = generator.generateKey();
            }
            BackgroundMembership.write(getContext(), call.getObject("account"), key);
            call.resolve();
        } catch (Exception error) {
            call.reject("The account could not be saved.");
        }
    }

    @PluginMethod
    public void load(PluginCall call) {
        JSObject out = new JSObject();
        try {
            SecretKey key = BackgroundMembership.key();
            // Without the file or the key there is no account.
            if (key != null && BackgroundMembership.file(getContext()).getBaseFile().exists()) {
                out.put("account", BackgroundMembership.read(getContext(), key));
            }
        } catch (Exception error) {
            call.reject("The account could not be read.");
            return;
        }
        call.resolve(out);
    }
}
