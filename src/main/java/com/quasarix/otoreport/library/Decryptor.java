package com.quasarix.otoreport.library;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Decryptor {

    // The server's messages: Base64 text, AES/ECB/PKCS5Padding, the key's UTF-8 bytes padded with zeros to 16 bytes
    public byte[] decrypt(String text, String key) throws Exception {
        // The key is cut or zero-filled to exactly 16 bytes, e.g. a 5-byte key gets 11 zero bytes,
        // and a 20-byte key loses its last 4.
        byte[] keyBytes = Arrays.copyOf(key.getBytes("UTF-8"), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        return cipher.doFinal(Base64.decode(text, Base64.DEFAULT));
    }
}
