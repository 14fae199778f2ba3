/*
 * Static integer bit-mixing helpers: a hash-code scramble and two identical three-bit left shifts
 * merged with the top bits.
 */
package alrinor;

public class HashUtil {

    public static int scramble(int hashCode) {
        // The zero guard keeps h % hashCode from dividing by zero. For example, hashCode 1 gives h
        // = 1, and 1 % 1 ^ 0 is 0.
        if (hashCode == 0) {
            return 0;
        }
        int h = hashCode * 31 >>> 4;
        return h % hashCode ^ hashCode >>> 16;
    }

    // The arithmetic shift sign-extends the top three bits into the result.
    public static int rotateLeftThree(final int x) {
        return (x << 3) | ((x & (7 << 29)) >> 29);
    }

    // The arithmetic shift sign-extends the top three bits into the result.
    public static int rotateLeftThreeAgain(int i) {
        return (i << 3) | ((i & (7 << 29)) >> 29);
    }
}
