// Mutable 2D point/vector with integer coordinates.
public final class Vector2 {

	public int x;
	public int y;

	public Vector2() {
		this.x = 0;
		this.y = 0;
	}

	/**
	 * Copies the coordinates, so later changes to src do not affect this vector.
	 */
	public Vector2(Vector2 src) {
		this.x = src.x;
		this.y = src.y;
	}

	public Vector2(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void set(Vector2 src) {
		this.x = src.x;
		this.y = src.y;
	}

	public final void add(Vector2 src) {
		this.x += src.x;
		this.y += src.y;
	}

	public final void subtract(Vector2 src) {
		this.x -= src.x;
		this.y -= src.y;
	}

	// Subtracts the given offsets from both components.
	public final void subtractXY(int px, int py) {
		this.x -= px;
		this.y -= py;
	}

	/**
	 * Works in place: each component is divided through Fixed.div by the value length
	 * returns.
	 */
	public final void normalize() {
		//apply magnitude
		int denom = length();
		if (denom == 0) //avoid divide by zero
			denom = 1;

		this.x = Fixed.div(this.x, denom);
		this.y = Fixed.div(this.y, denom);
	}

	/**
	 * Scales both components in place through Fixed.mul; nothing is returned, so copy the vector
	 * first to keep the original.
	 */
	public final void multiply(int scalar) {
		this.x = Fixed.mul(this.x, scalar);
		this.y = Fixed.mul(this.y, scalar);
	}

	// Divides both components by the given value.
	public final void divide(int divisor) {
		this.x = Fixed.div(this.x, divisor);
		this.y = Fixed.div(this.y, divisor);
	}

	//return vector magnitude (euclidean distance)
	public final int length() {
		// Squares each component with Fixed.mul and returns IntMath.sqrt of their sum, which
		// normalize uses as its divisor.
		final int sum = Fixed.mul(this.x, this.x) + Fixed.mul(this.y, this.y);
		return IntMath.sqrt(sum);
	}
}
