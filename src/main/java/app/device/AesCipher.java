/*
 * Holds one AES key and one reusable ECB, unpadded Cipher for encrypting and decrypting whole
 * 16-byte blocks, and nests an RC4 stream cipher. encryptBlock zero-pads its input into a fresh
 * array, while decryptBlock works in place. Both AES methods re-initialise the shared Cipher on
 * each call. Rc4Cipher carries its state from one crypt call to the next.
 */
package app.device;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {
    public SecretKeySpec key;
    public Cipher cipher;

    public AesCipher(byte[] aesKey) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.key = new SecretKeySpec(aesKey, "AES");
        this.cipher = Cipher.getInstance("AES/ECB/NoPadding");
    }

    /**
     * Synchronized because init and doFinal on the shared Cipher must not interleave with another
     * thread's call on the same instance.
     */
    public synchronized byte[] encryptBlock(final byte[] dataBytes, int length) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, ShortBufferException {
        byte[] data = null;
        int i;

        cipher.init(Cipher.ENCRYPT_MODE, key);

        // Rounds up to whole blocks: length 20 gives 1 + 1 = 2 blocks (32 bytes), 32 gives exactly
        // 2, and 0 gives none.
        final int blocksRequired = length / 16 + (length % 16 <= 0 ? 0 : 1);// add an extra block if required;
        data = new byte[blocksRequired * 16];
        for (i = 0; i < length; ++i) {
            data[i] = dataBytes[i];
        }
        for (i = length; i < data.length; ++i) {
            data[i] = (byte) 0;
        }

        cipher.doFinal(data, 0, data.length, data, 0);
        return data;
    }

    public synchronized int decryptBlock(byte[] data, int offset, int length) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, ShortBufferException {
        cipher.init(Cipher.DECRYPT_MODE, key);
        // Writes plaintext over the ciphertext and returns the byte count; under NoPadding a
        // length not divisible by 16 throws IllegalBlockSizeException.
        return cipher.doFinal(data, offset, length, data, offset); // in place
    }

    public final static class Rc4Cipher {
        public final byte[] state = new byte[256];
        public int i, j;

        /**
         * Standard RC4 key schedule with the key cycled modulo its length; the local j shadows the
         * field, so both indices start crypt at 0.
         */
        public Rc4Cipher(byte[] publicKey) {
            int j = 0;
            for (int i = 0; i < 256; i++) {
                state[i] = (byte) i;
            }
            this.i = 0;
            this.j = 0;
            if (publicKey == null || publicKey.length == 0) {
                // throw null raises a NullPointerException, so a null or empty key fails
                // construction.
                throw null;
            }
            j = 0;
            for (int i = 0; i < 256; i++) {
                int i0 = i % publicKey.length;
                int k = publicKey[i0] & 255;
                j = ((j + (state[i] & 0xFF) + k) & 255);
                byte temp = state[i];
                state[i] = state[j];
                state[j] = temp;
            }
        }

        /**
         * Returns a new array; i, j and state persist, so successive calls continue one keystream
         * and both ends must process the same bytes in the same order.
         */
        public final byte[] crypt(byte[] buffer) {
            if (buffer == null) return null;

            byte[] b = new byte[buffer.length];

            for (int i0 = 0; i0 < buffer.length; i0++) {
                i = (i + 1) & 255;
                j = ((j + (state[i] & 0xFF)) & 255);
                byte temp = state[i];
                state[i] = state[j];
                state[j] = temp;
                int k = ((state[i] & 0xFF) + (state[j] & 0xFF)) & 255;
                b[i0] = (byte) (buffer[i0] ^ state[k]);
            }

            return b;
        }
    }
}
