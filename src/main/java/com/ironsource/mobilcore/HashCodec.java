package com.ironsource.mobilcore;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The stored form of the developer hash: Base64 of its UTF-8 bytes.
 */
final class HashCodec {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private HashCodec() {
    }

    static String encode(String hash) {
        return Base64.encodeToString(hash.getBytes(UTF8), Base64.NO_WRAP);
    }

    /**
     * An empty stored value gives an empty hash.
     */
    static String decode(String stored) {
        return new String(Base64.decode(stored, Base64.NO_WRAP), UTF8);
    }
}
