/*
 * Encodes a player's state text into a hex string and leaves it in the player's pendingText.
 * withArgs must be called first to supply title, text, shuffle and repeat; run then encrypts the
 * text with a key derived from the current entry's GUID, Base91-encodes it and builds a flag byte.
 * Title and text are then appended as zero-terminated hex. Run finishes by setting bit 27 of
 * stateFlags and releasing the wake lock.
 */
package app.tasks;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import app.device.Base91Codec;
import app.device.ChainableRunnable;
import app.device.Charsets;
import app.device.AesCipher;
import app.device2.WifiWakeLock;
import app.logging.ByteSearch;

public final class StateEncoder implements ChainableRunnable {
	public final JalrarenMediaPlayer player;
	public final byte kind;
	public final boolean flagged;
	public String title;
	public String text;
	public boolean shuffle;
	public boolean repeat;
	/**
	 * Fixed salt passed with every key derivation.
	 */
	public final byte[] salt;

	public StateEncoder(JalrarenMediaPlayer player, byte kind, boolean flagged) {
		this.player = player;
		this.kind = kind;
		this.flagged = flagged;
		this.title = null;
		this.text = null;
		this.shuffle = false;
		this.repeat = false;
		this.salt = "AXR$".getBytes();
	}

	@Override
	public final void run() {
		JalrarenMediaPlayer player = this.player;

		player.canNavigate = true;
		// With no text, run only sets canNavigate.
		if (this.text != null) {
			byte[] uuid = JalrarenHelper.uuidFromString(player.currentEntry.guid);
			byte[] key = null;
			byte kind = this.kind;
			// kind picks the four-byte tag fed to key derivation: 0, 2, 3 and 5 each have their
			// own, and any other kind leaves key null.
			if (kind != 0) {
				if (kind != 5) {
					if (kind != 2) {
						if (kind == 3) {
							key = ByteSearch.deriveKey(uuid, "TIDA".getBytes(), this.salt);
						}
					} else {
						key = ByteSearch.deriveKey(uuid, "DEEZ".getBytes(), this.salt);
					}
				} else {
					key = ByteSearch.deriveKey(uuid, "SAMB".getBytes(), this.salt);
				}
			} else {
				key = ByteSearch.deriveKey(uuid, "PAND".getBytes(), this.salt);
			}

			AesCipher.Rc4Cipher cipher = new AesCipher.Rc4Cipher(key);
			byte[] encrypted = cipher.crypt(this.text.getBytes());
			// The field is overwritten with the encoded ciphertext, so a second run would encrypt
			// it again; ISO-8859-1 maps each output byte to one character.
			this.text = new String(Base91Codec.encode(encrypted), Charsets.ISO_8859_1);
			// Bit 0 is flagged, bits 1 and 2 are repeat, bit 3 is shuffle; all three set give 15.
			byte flags = 0;
			if (this.flagged) {
				flags = (byte) 1;
			}

			if (this.repeat) {
				flags = (byte) (flags | 6);
			}

			if (this.shuffle) {
				flags = (byte) (flags | 8);
			}

			String header = ByteSearch.hexByte(flags);
			StringBuilder builder = new StringBuilder(header);
			// The title is written only for unflagged states, and then only if present.
			if (!this.flagged) {
				String str1 = this.title;
				if (str1 != null) {
					// Strings are turned into bytes with the platform default charset before
					// hex-encoding, and each field ends with "00".
					String hex = ByteSearch.hexBytes(str1.getBytes());
					builder.append(hex);
					builder.append("00");
				}
			}

			String str2 = this.text;
			if (str2 != null) {
				String hex1 = ByteSearch.hexBytes(str2.getBytes());
				builder.append(hex1);
				builder.append("00");
			}

			player.pendingText = builder.toString();
			JalrarenMediaPlayer owner = this.player;
			// 134217728 is bit 27.
			owner.stateFlags |= 134217728;
			WifiWakeLock wakeLock = JalrarenHelper.wifiAndPower;
			if (wakeLock != null) {
				wakeLock.release(owner);
			}
		}
	}

	@Override
	public final ChainableRunnable withArgs(Object... args) {
		// args must hold two Strings then two Booleans in this order; a null Boolean fails on
		// unboxing.
		this.title = (String) args[0];
		this.text = (String) args[1];
		this.shuffle = (Boolean) args[2];
		this.repeat = (Boolean) args[3];
		return this;
	}
}
