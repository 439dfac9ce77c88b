/*
 * Encrypts and decrypts shadowsocks traffic with AES-256 in CFB mode, one byte at a time, so
 * chunks of any size pass through without waiting for a full block. The constructor derives the
 * key from the password and keys one AES block cipher, which both directions share. Each direction
 * keeps its own register and key-stream position in a Direction, so successive calls continue one
 * stream. The first encryption output starts with a random IV, and decryption takes the first 16
 * incoming bytes as the peer's IV.
 */
package com.proxy.shadowsocks.tunnel.shadowsocks;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The aes-256-cfb stream cipher of the shadowsocks protocol: the key comes from the password as
 * OpenSSL's EVP_BytesToKey with MD5 makes it; each direction starts with its random IV. CFB is
 * run here on javax.crypto's AES block, because AES/CFB in javax.crypto holds back partial blocks
 * and a stream must not wait for them.
 */
public class AesCfbCrypt implements ICrypt {
    public static final String METHOD = "aes-256-cfb";
    private static final int KEY_LENGTH = 32;
    private static final int IV_LENGTH = 16;

    /**
     * Raw AES block encryption; CFB needs only the encrypting direction of the block cipher, even
     * to decrypt, so this one instance serves both.
     */
    private final Cipher mAes;
    private final Direction mEncrypt = new Direction();
    private final Direction mDecrypt = new Direction();

    /**
     * The state of one direction: its IV so far, then the CFB feedback register.
     */
    private static class Direction {
        final byte[] register = new byte[IV_LENGTH];
        final byte[] keyStream = new byte[IV_LENGTH];
        int ivRead;
        int position;
    }

    public AesCfbCrypt(String password) throws GeneralSecurityException {
        mAes = Cipher.getInstance("AES/ECB/NoPadding");
        mAes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deriveKey(password), "AES"));
    }

    /**
     * Each round hashes the previous digest followed by the password: round one gives MD5(pass)
     * for bytes 0-15, round two MD5(digest one + pass) for bytes 16-31, then i reaches 32 and the
     * loop ends.
     */
    private static byte[] deriveKey(String password) throws GeneralSecurityException {
        byte[] pass = password.getBytes(Charset.forName("UTF-8"));
        byte[] key = new byte[KEY_LENGTH];
        byte[] digest = new byte[0];
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        for (int i = 0; i < KEY_LENGTH; i += digest.length) {
            md5.update(digest);
            digest = md5.digest(pass);
            System.arraycopy(digest, 0, key, i, Math.min(digest.length, KEY_LENGTH - i));
        }
        return key;
    }

    private void process(Direction d, boolean encrypt, byte[] data, int length, ByteArrayOutputStream stream) {
        for (int i = 0; i < length; i++) {
            // Until 16 IV bytes are in, incoming bytes fill the register and produce no output;
            // only decryption gets here, since encrypt sets its IV first.
            if (d.ivRead < IV_LENGTH) {
                d.register[d.ivRead++] = data[i];
                continue;
            }
            // A new key-stream block is made once every 16 bytes, after the previous block's
            // ciphertext has refilled the register.
            if (d.position == 0) {
                try {
                    mAes.doFinal(d.register, 0, IV_LENGTH, d.keyStream);
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            }
            int out = (data[i] ^ d.keyStream[d.position]) & 0xFF;
            // The ciphertext byte feeds back into the register: on encryption that is the output,
            // on decryption the input.
            d.register[d.position] = (byte) (encrypt ? out : data[i]);
            d.position = (d.position + 1) % IV_LENGTH;
            stream.write(out);
        }
    }

    @Override
    public synchronized void encrypt(byte[] data, int length, ByteArrayOutputStream stream) {
        // Only the first call adds the IV, so 5 bytes in give 21 bytes out, and the next 5 give 5.
        if (mEncrypt.ivRead < IV_LENGTH) {
            new SecureRandom().nextBytes(mEncrypt.register);
            mEncrypt.ivRead = IV_LENGTH;
            stream.write(mEncrypt.register, 0, IV_LENGTH);
        }
        process(mEncrypt, true, data, length, stream);
    }

    @Override
    public synchronized void decrypt(byte[] data, int length, ByteArrayOutputStream stream) {
        process(mDecrypt, false, data, length, stream);
    }

    @Override
    public void encrypt(byte[] data, ByteArrayOutputStream stream) {
        encrypt(data, data.length, stream);
    }

    @Override
    public byte[] encrypt(byte[] data) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        encrypt(data, data.length, stream);
        return stream.toByteArray();
    }

    @Override
    public void decrypt(byte[] data, ByteArrayOutputStream stream) {
        decrypt(data, data.length, stream);
    }

    @Override
    public byte[] decrypt(byte[] data) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        decrypt(data, data.length, stream);
        return stream.toByteArray();
    }

    @Override
    public int getIVLength() {
        return IV_LENGTH;
    }

    @Override
    public int getKeyLength() {
        return KEY_LENGTH;
    }
}
