/*
 * Hashes a byte array in 12-byte blocks into three running words, mixing after each block. It then
 * folds in the total length and up to 11 leftover bytes and mixes once more. The result is c as an
 * unsigned value in a long.
 */
package com.elnevik.web_monitor_pro.utils;

/**
 * Bob Jenkins' 32-bit lookup2 hash, seeded with the toolbar's initial value, as used for the
 * PageRank query checksum. All arithmetic is unsigned 32-bit.
 */
public class JenkinsHash {

    private static final int GOLDEN_RATIO = 0x9E3779B9;
    private static final int INIT_VALUE = 0xE6359A60;

    /**
     * Working state is kept in fields, so one instance must not hash on two threads at once; hash
     * resets all three fields at its start.
     */
    private int a;
    private int b;
    private int c;

    public long hash(byte[] key) {
        a = GOLDEN_RATIO;
        b = GOLDEN_RATIO;
        c = INIT_VALUE;
        int k = 0;
        int len = key.length;
        // Each full block adds three little-endian words, bytes k to k+3 to a, k+4 to k+7 to b and
        // k+8 to k+11 to c, before mixing.
        while (len >= 12) {
            a += word(key, k);
            b += word(key, k + 4);
            c += word(key, k + 8);
            mix();
            k += 12;
            len -= 12;
        }
        c += key.length;
        // the low byte of c is kept for the length
        switch (len) {
            case 11: c += (key[k + 10] & 0xFF) << 24;
            case 10: c += (key[k + 9] & 0xFF) << 16;
            case 9: c += (key[k + 8] & 0xFF) << 8;
            case 8: b += (key[k + 7] & 0xFF) << 24;
            case 7: b += (key[k + 6] & 0xFF) << 16;
            case 6: b += (key[k + 5] & 0xFF) << 8;
            case 5: b += key[k + 4] & 0xFF;
            case 4: a += (key[k + 3] & 0xFF) << 24;
            case 3: a += (key[k + 2] & 0xFF) << 16;
            case 2: a += (key[k + 1] & 0xFF) << 8;
            case 1: a += key[k] & 0xFF;
            default: break;
        }
        mix();
        // Masking keeps the 32 bits as a non-negative long, so a negative int c is not
        // sign-extended.
        return c & 0xFFFFFFFFL;
    }

    private static int word(byte[] key, int k) {
        return (key[k] & 0xFF) | (key[k + 1] & 0xFF) << 8 | (key[k + 2] & 0xFF) << 16 | (key[k + 3] & 0xFF) << 24;
    }

    private void mix() {
        a -= b; a -= c; a ^= c >>> 13;
        b -= c; b -= a; b ^= a << 8;
        c -= a; c -= b; c ^= b >>> 13;
        a -= b; a -= c; a ^= c >>> 12;
        b -= c; b -= a; b ^= a << 16;
        c -= a; c -= b; c ^= b >>> 5;
        a -= b; a -= c; a ^= c >>> 3;
        b -= c; b -= a; b ^= a << 10;
        c -= a; c -= b; c ^= b >>> 15;
    }
}
