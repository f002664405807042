// Integer-only maths for devices without fast floating point.
public final class IntMath {

	/**
	 * Square root of a 16.16 fixed-point value as a fixed-point value, rounded down: the integer
	 * root of v * 65536, taken digit by digit. Values of 0 or less give 0.
	 */
	public static int sqrt(int v) {
		if (v <= 0)
			return 0;
		long x = (long) v << 16;
		long root = 0;
		long bit = 1L << 46;
		while (bit > x)
			bit >>= 2;
		while (bit != 0) {
			if (x >= root + bit) {
				x -= root + bit;
				root = (root >> 1) + bit;
			} else
				root >>= 1;
			bit >>= 2;
		}
		return (int) root;
	}
}
