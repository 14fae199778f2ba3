/*
 * Static int helpers that mix hash bits with modulo, shifts and XOR; they share no state and can
 * be called in any order.
 */
package beldenix;

/**
 * Small integer mixing helpers for combining hash values.
 */
public class BitOps {
    /**
     * Mixes a hash value; zero maps to zero.
     */
    public static int hashMix(int x) {
        // The zero check keeps % x from throwing ArithmeticException; % binds tighter than ^, so x
        // = 1 gives (31 >>> 4) % 1 = 0, then 0 ^ (1 >>> 16) = 0.
        return x != 0 ? (((x * 31) >>> 4) % x ^ (x >>> 16)) : 0;
    }

    /**
     * Shifts left by 3 bits and ORs in the top 3 bits moved down with a
     * signed right shift, so a set sign bit fills the high bits.
     */
    public static int rotateLeft3(int x) {
        // Example: x = 0x20000000 keeps top bits 001, which shift down to 1, while x << 3
        // overflows to 0, giving 1.
        return ((x & (7 << 32-3)) >> (32-3)) | (x << (3));
    }

    /**
     * Same operation as {@link #rotateLeft3(int)}.
     */
    public static int rotateLeft3Bits(int x) {
        return ((x & (7 << 32-3)) >> (32-3)) | (x << (3));
    }

}
