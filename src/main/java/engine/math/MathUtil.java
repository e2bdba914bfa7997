package engine.math;

import java.util.Random;

/**
 * Random numbers and fixed point trigonometry. Angles and results of sin and cos have 20
 * fractional bits, so 1 << 20 stands for 1.0.
 */
public final class MathUtil {

	private static final double ONE = 1 << 20;
	private static final Random generator = new Random();

	/** A number from 0 to n inclusive, each equally likely. 0 when n is 0 or less. */
	public static int random(int n) {
		return n > 0 ? generator.nextInt(n + 1) : 0;
	}

	public static long sin(long angle) {
		return (long) Math.floor(Math.sin(angle / ONE) * ONE + 0.5);
	}

	public static long cos(long angle) {
		return (long) Math.floor(Math.cos(angle / ONE) * ONE + 0.5);
	}
}
