package com.ksyun.family.util;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesEdeCrypto {
    
    private static SecureRandom random = new SecureRandom();

    public static byte[] desEdeEncrypt(byte[] content, byte[] key, byte[] iv) {
        byte[] buffer = null;
        try {
            DESedeKeySpec keySpec = new DESedeKeySpec(key);
            SecretKey desKey = SecretKeyFactory.getInstance("desede").generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, desKey, new IvParameterSpec(iv));
            buffer = cipher.doFinal(content);
        } catch (GeneralSecurityException ex) {
            Log.i("Cryptos", "", ex);
        }
        return buffer;
    }
}
