/*
 * Runnable that finishes a login. It ciphers the given string with a key built from the device's
 * Android ID and the user name, Base91-encodes the result, and stores it on the player with the
 * user name and premium flag. When the login task asks for it, it writes all three to default
 * shared preferences, and then it repopulates the player list at the given index.
 */
package app.tasks;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import app.device.AesCipher;
import app.device.Base91Codec;
import app.device.Charsets;

public final class CredentialSaveTask implements Runnable {

    public final String username;

    public final String encrypted;

    public final boolean premium;

    public final int listIndex;

    public final JalrarenMediaPlayer.LoginTask task;

    public CredentialSaveTask(JalrarenMediaPlayer.LoginTask task, String username, String encrypted, boolean premium, int listIndex) {
        this.task = task;
        this.username = username;
        this.encrypted = encrypted;
        this.premium = premium;
        this.listIndex = listIndex;
    }

    @Override
    public final void run() {
        JalrarenMediaPlayer.LoginTask task = this.task;
        String username = this.username;
        String encrypted = this.encrypted;
        boolean premium = this.premium;
        int listIndex = this.listIndex;

        // Cipher key: device id + user name + fixed suffix, at most 256 chars
        StringBuilder sb = new StringBuilder(Settings.Secure.getString(task.player.thread.context.getContentResolver(), "android_id") + username + "KEY_SUFFIX_PLACEHOLDER");
        int length = sb.length();
        // Cuts the key text to its first 256 characters, so a 270-character string keeps 256; the
        // cipher never receives a longer key string.
        if (length > 256) {
            sb.delete(256, length);
        }
        AesCipher.Rc4Cipher cipher = new AesCipher.Rc4Cipher(sb.toString().getBytes());
        // The cipher output is raw bytes, so it is Base91-encoded into text before being kept as a
        // String.
        task.player.savedCredentials = new String(Base91Codec.encode(cipher.crypt(encrypted.getBytes())), Charsets.DEFAULT);
        task.player.lastUri = username;
        task.player.pandoraPremium = premium;
        // Only when the task's persist flag is set are the values written. apply saves in the
        // background, so other code relies on the in-memory fields set just above.
        if (task.persist) {
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(task.player.thread.context).edit();
            edit.putString("axpandora", task.player.lastUri);
            edit.putString("axpandora_cred", task.player.savedCredentials);
            edit.putBoolean("axpandora_premium", task.player.pandoraPremium);
            edit.apply();
        }
        // Runs last, so the list is rebuilt only after the credentials and premium flag are in
        // place.
        task.player.populateList(listIndex);
    }
}
