// 16.16 fixed-point arithmetic: a value v stands for v / 65536.
public final class Fixed {

	// Product of two fixed-point values, through a long so the 32-bit intermediate cannot overflow.
	public static int mul(int a, int b) {
		return (int) (((long) a * b) >> 16);
	}

	// Quotient of two fixed-point values; the dividend is widened before the shift.
	public static int div(int a, int b) {
		return (int) (((long) a << 16) / b);
	}
}
