/*
 * Integer bit helpers: a hash mixer that reduces a value modulo itself, and two identical
 * shift-based transforms.
 */
package app.bits;

public class BitOps {

    public static int mixHash(int value) {
        // Zero returns early because the modulo below would divide by zero.
        if (value == 0) {
            return 0;
        }
        int h = value * 31;
        h = h >>> 4;
        // After the unsigned shift h is non-negative, so this lies in 0 to |value|-1; value 2
        // gives 62>>>4=3, 3%2=1.
        h = h % value;
        h = h ^ (value >>> 16);
        return h;
    }

    // Shifts left by 3 and ORs in the top three bits moved down with a signed shift,
    // so a set sign bit fills the upper bits of the result.
    public static int rotateLeft3(int value) {
        // Shift binds tighter than &, so the mask is 7<<29, the top three bits.
        return (value & 7 << 29) >> 29 | value << 3;
    }

    // Same computation as rotateLeft3.
    public static int rotateLeftBy3(int value) {
        return (value & 7 << 29) >> 29 | value << 3;
    }
}
