/*
 * The sealed request a phone sends to a tablet invitation, and the tablet's reply. The request is
 * a 12-byte nonce followed by AES-GCM over the 48-byte identity (a 32-byte link key and a 16-byte
 * session id) with a 16-byte tag: 76 bytes in all, sealed with the invitation's one-time key.
 */
package com.cymezo.glassesprotocol;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ReceiverPairing {
    static final byte[] REQUEST_LABEL = "tablet-pairing-request".getBytes(StandardCharsets.US_ASCII);
    static final byte[] ACKNOWLEDGEMENT_LABEL = "tablet-pairing-ack".getBytes(StandardCharsets.US_ASCII);

    private ReceiverPairing() {
    }

    /** Opens a 76-byte request; anything shorter, longer or forged throws. */
    public static byte[] openRequest(byte[] request, SecretKeySpec key) throws GeneralSecurityException {
        if (request == null || request.length != 76) throw new GeneralSecurityException("配对请求长度无效");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOf(request, 12)));
        cipher.updateAAD(REQUEST_LABEL);
        return cipher.doFinal(request, 12, 64);
    }

    /** A 12-byte nonce and a sealed empty message the phone checks with the same key. */
    public static byte[] acknowledgement(SecretKeySpec key) throws GeneralSecurityException {
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
        cipher.updateAAD(ACKNOWLEDGEMENT_LABEL);
        byte[] tag = cipher.doFinal();
        byte[] reply = Arrays.copyOf(nonce, 12 + tag.length);
        System.arraycopy(tag, 0, reply, 12, tag.length);
        return reply;
    }
}
