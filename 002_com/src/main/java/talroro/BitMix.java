/*
 * Static integer helpers built from shifts, masks, multiplication and remainder.
 */
package talroro;

public class BitMix {
    public static int mixOrZero(int n) {
        // A zero input returns 0 and so avoids a remainder by zero.
        return n != 0 ? ((n * 31) >>> 4) % n ^ n >>> 16 : 0;
    }

    public static int rotateLeftThree(int x) {
        return (x & 7 << 29) >>> 29 | x << 3;
    }

    public static int rotateLeftByThree(int x) {
        return (x & 7 << 29) >>> 29 | x << 3;
    }
}
