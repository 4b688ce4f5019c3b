package syroLin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import junit.framework.TestCase;

public class QHullDelaunayTest extends TestCase {

	/** The corners of a square and its centre: four triangles about the centre, in the orientation asked. */
	public void testSquareWithCentre() {
		double[][] p = { { 0, 0 }, { 2, 0 }, { 2, 2 }, { 0, 2 }, { 1, 1 } };
		Set<String> ccw = new HashSet<String>(), cw = new HashSet<String>();
		for (int[] t : QHullDelaunay.qHullTriangulate(p, true))
			ccw.add(rotated(t));
		for (int[] t : QHullDelaunay.qHullTriangulate(p, false))
			cw.add(rotated(t));
		assertEquals(new HashSet<String>(Arrays.asList("[4, 0, 1]", "[4, 1, 2]", "[4, 2, 3]", "[4, 3, 0]")), ccw);
		assertEquals(new HashSet<String>(Arrays.asList("[4, 1, 0]", "[4, 2, 1]", "[4, 3, 2]", "[4, 0, 3]")), cw);
	}

	/** The triangle's indices started from its largest, keeping their cyclic order. */
	private static String rotated(int[] t) {
		assertEquals(3, t.length);
		int m = t[0] > t[1] ? (t[0] > t[2] ? 0 : 2) : (t[1] > t[2] ? 1 : 2);
		return Arrays.toString(new int[] { t[m], t[(m + 1) % 3], t[(m + 2) % 3] });
	}
}
