/*
 * Static integer bit-mixing helpers; none of the methods keeps state, so they can be called in any
 * order.
 */
package dispatch;

public class BitMixer {

    /**
     * Mixes the bits of the given value; returns 0 for 0.
     */
    static public int mixHash(int i) {
        // The zero guard avoids a division by zero in the remainder; both XOR operands are
        // non-negative, so for i = 16 the result is 496 >>> 4 = 31, then 31 % 16 = 15.
        return (i != 0) ? (((31 * i) >>> 4) % i) ^ (i >>> 16) : 0;
    }

    /**
     * Shifts the given integer left by three bits and ORs in its top three bits,
     * moved down with an unsigned shift, which is a left rotation by three.
     */
    static public int rotateLeftThree(int x) {
        // For x = 0x20000000 the masked bits shift down to 1 and x << 3 is 0, so the result is 1.
        return ((x & (7 << 29)) >>> 29) | (x << 3);
    }

    /**
     * Same computation as {@link #rotateLeftThree(int)}.
     */
    static public int rotateLeftThreeAlt(int x) {
        return ((x & (7 << 29)) >>> 29) | (x << 3);
    }
}
