/*
 * Pins down TraAndroidUtil.compareVersion. The two-argument form compares dot-separated parts as
 * numbers and returns -1, 0 or 1, or -2 when a part is not numeric. The three-argument form
 * applies a named operator to that outcome.
 */
package jp.talveren.android.pf.greeapp1604;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TraAndroidUtilTest {
	@Test
	public void comparesNumericVersionsWithEachOperatorFamily() {
		// Parts compare as numbers, not as text: 2 is less than 10, so 1.2.3 comes before 1.10.0.
		assertEquals(-1, TraAndroidUtil.compareVersion("1.2.3", "1.10.0"));
		assertEquals(1, TraAndroidUtil.compareVersion("2.0", "1.9"));
		assertEquals(0, TraAndroidUtil.compareVersion("1.0.0", "1.0.0"));

		List<String> less = Arrays.asList("<", "<=", "!=", "<>", "lt", "le", "ne");
		List<String> equal = Arrays.asList("<=", ">=", "=", "==", "le", "ge", "eq");
		List<String> greater = Arrays.asList(">", ">=", "!=", "<>", "gt", "ge", "ne");
		// Every operator is tried against all three outcomes, and the lists say which outcomes it
		// accepts. For example, != holds for less and greater but not for equal, and = holds for
		// equal only.
		for (String op : new String[] {"<", "<=", "!=", "<>", "lt", "le", "ne", ">", ">=", "=", "==", "gt", "ge", "eq"}) {
			assertEquals(op, less.contains(op), TraAndroidUtil.compareVersion("1.0", "1.1", op));
			assertEquals(op, equal.contains(op), TraAndroidUtil.compareVersion("3.1", "3.1", op));
			assertEquals(op, greater.contains(op), TraAndroidUtil.compareVersion("1.1", "1.0", op));
		}
	}

	@Test
	public void missingPartsCountAsZeroAndNonNumericPartsCannotBeCompared() {
		assertEquals(-1, TraAndroidUtil.compareVersion("1.0", "1.0.1"));
		assertEquals(1, TraAndroidUtil.compareVersion("1.1", "1.0.9"));
		// A missing part counts as 0, so 2 equals 2.0, and 1.0 is less than 1.0.1.
		assertEquals(0, TraAndroidUtil.compareVersion("2", "2.0"));
		assertEquals(-2, TraAndroidUtil.compareVersion("1.0a", "1.0b"));
		// With a non-numeric part even != is false, because the comparison yields -2, not a less
		// or greater outcome.
		assertFalse(TraAndroidUtil.compareVersion("1.x", "1.0", "!="));
	}
}
