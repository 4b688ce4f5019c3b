/*
 * Tests four growable primitive arrays (double, int, long and boolean) with one pattern. A new
 * array has size 0, each add raises the size by one, and getTrimmedArray returns exactly the added
 * values in order. After reset the same object takes 9988 more values, and both its size and its
 * trimmed length must then be 9988.
 */
package garlenex;

import junit.framework.TestCase;

public class TestDynamiccArrays extends TestCase {

    public TestDynamiccArrays() {
    }

    public void testDynamicDoubleArray() {
        DynamicDoubleArray d = new DynamicDoubleArray();
        // A newly built array must be empty.
        assertEquals(0, d.size());

        // add a few numbers
        d.add(1.0);
        assertEquals(1, d.size());
        d.add(2.0);
        assertEquals(2, d.size());
        d.add(3.0);
        assertEquals(3, d.size());
        double[] values = d.getTrimmedArray();
        assertEquals(3, values.length);
        // The 1e-23 tolerance makes this an exact match for these small whole numbers.
        assertEquals(1.0, values[0], 1e-23);
        assertEquals(2.0, values[1], 1e-23);
        assertEquals(3.0, values[2], 1e-23);

        // reset must empty the array; if it kept the first three values, the size checked below
        // would be 9991 instead of 9988.
        d.reset();

        // add a lot of numbers
        for (int i = 0; i < 9988; i++) {
            d.add(i);
        }
        // Counting up from 0 lets the loop below check that each value kept its position.
        assertEquals(9988, d.size());
        values = d.getTrimmedArray();
        assertEquals(9988, values.length);
        for (int i = 0; i < values.length; i++) {
            assertEquals(i, values[i], 1e-23);
        }
    }

    public void testDynamicIntArray() {
        DynamicIntArray d = new DynamicIntArray();
        assertEquals(0, d.size());

        // add a few numbers
        d.add(1);
        assertEquals(1, d.size());
        d.add(2);
        assertEquals(2, d.size());
        d.add(3);
        assertEquals(3, d.size());
        int[] values = d.getTrimmedArray();
        assertEquals(3, values.length);
        assertEquals(1, values[0]);
        assertEquals(2, values[1]);
        assertEquals(3, values[2]);

        d.reset();

        // add a lot of numbers
        for (int i = 0; i < 9988; i++) {
            d.add(i);
        }
        assertEquals(9988, d.size());
        values = d.getTrimmedArray();
        assertEquals(9988, values.length);
        for (int i = 0; i < values.length; i++) {
            assertEquals(i, values[i]);
        }
    }

    public void testDynamicLongArray() {
        DynamicLongArray d = new DynamicLongArray();
        assertEquals(0, d.size());

        // add a few numbers
        d.add(1L);
        assertEquals(1, d.size());
        d.add(2L);
        assertEquals(2, d.size());
        d.add(3L);
        assertEquals(3, d.size());
        long[] values = d.getTrimmedArray();
        assertEquals(3, values.length);
        assertEquals(1L, values[0]);
        assertEquals(2L, values[1]);
        assertEquals(3L, values[2]);

        d.reset();

        // add a lot of numbers
        for (int i = 0; i < 9988; i++) {
            d.add(i);
        }
        assertEquals(9988, d.size());
        values = d.getTrimmedArray();
        assertEquals(9988, values.length);
        for (int i = 0; i < values.length; i++) {
            assertEquals(i, values[i]);
        }
    }

    public void testDynamicBooleanArray() {
        DynamicBooleanArray d = new DynamicBooleanArray();
        assertEquals(0, d.size());

        // add a few values
        d.add(true);
        assertEquals(1, d.size());
        d.add(false);
        assertEquals(2, d.size());
        d.add(true);
        assertEquals(3, d.size());
        boolean[] values = d.getTrimmedArray();
        assertEquals(3, values.length);
        assertEquals(true, values[0]);
        assertEquals(false, values[1]);
        assertEquals(true, values[2]);

        d.reset();

        // add a lot of values
        for (int i = 0; i < 9988; i++) {
            // Alternating values, true at even indices, so the check below catches any element
            // that is shifted or dropped.
            d.add(i % 2 == 0);
        }
        assertEquals(9988, d.size());
        values = d.getTrimmedArray();
        assertEquals(9988, values.length);
        for (int i = 0; i < values.length; i++) {
            assertEquals((i % 2 == 0), values[i]);
        }
    }
}
