/*
 * Cipher contract where encrypt and decrypt each either return a new byte array or write into a
 * supplied stream, one overload also taking a length, and implementations report their IV and key
 * lengths.
 */
package com.proxy.shadowsocks.tunnel.shadowsocks;

import java.io.ByteArrayOutputStream;

public interface ICrypt {
    void encrypt(byte[] data, ByteArrayOutputStream stream);
    byte[] encrypt(byte[] data);
    void encrypt(byte[] data, int length, ByteArrayOutputStream stream);
    void decrypt(byte[] data, ByteArrayOutputStream stream);
    byte[] decrypt(byte[] data);
    void decrypt(byte[] data, int length, ByteArrayOutputStream stream);
    int getIVLength();
    int getKeyLength();
}
