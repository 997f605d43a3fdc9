package com.yammer.metrics.util;

import com.yammer.metrics.core.Gauge;

/**
 * A gauge which measures the ratio of one value to another. If the denominator is zero, not a
 * number (<code>NaN</code>) is returned.
 *
 * @see Gauge
 */
public abstract class RatioGauge extends Gauge<Double> {
	@Override
	public Double value() {
		final double d = getDenominator();
		// A NaN, infinite or zero denominator yields NaN rather than Infinity or 0. For example,
		// 3/4 gives 0.75 and 3/0 gives NaN.
		if (Double.isNaN(d) || Double.isInfinite(d) || d == 0) {
			return Double.NaN;
		}
		return getNumerator() / d;
	}

	/**
	 * Returns the numerator of the ratio.
	 *
	 * @return the numerator of the ratio
	 */
	protected abstract double getNumerator();

	/**
	 * Returns the denominator of the ratio.
	 *
	 * @return the denominator of the ratio
	 */
	protected abstract double getDenominator();
}
