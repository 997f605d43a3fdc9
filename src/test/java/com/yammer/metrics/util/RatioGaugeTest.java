/*
 * Checks that RatioGauge.value() divides numerator by denominator and gives NaN when the
 * denominator is zero, NaN or infinite.
 */
package com.yammer.metrics.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RatioGaugeTest {

	/**
	 * Fixes both operands so value() is checked on exact inputs.
	 */
	private static RatioGauge ratio(final double numerator, final double denominator) {
		return new RatioGauge() {
			@Override
			protected double getNumerator() {
				return numerator;
			}

			@Override
			protected double getDenominator() {
				return denominator;
			}
		};
	}

	@Test
	public void valueIsTheRatioAndNaNForABadDenominator() {
		// 3 / 4 = 0.75 is exact in binary, so zero tolerance holds.
		assertEquals(0.75, ratio(3, 4).value(), 0.0);
		assertTrue(ratio(3, 0).value().isNaN());
		assertTrue(ratio(3, Double.NaN).value().isNaN());
		assertTrue(ratio(3, Double.POSITIVE_INFINITY).value().isNaN());
	}
}
