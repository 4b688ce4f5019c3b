/*
 * Writes a 3-by-4 grid with x and y axes to two binary files in the temp directory, once with the
 * final flag false and once true, then reloads only the first and checks every axis and data
 * value.
 */
package midaRen;

import binaryMatrixFile.BinaryMatrixFile;

import junit.framework.TestCase;

public class BMFTests extends TestCase {

    public void testBMF() {
        String path = System.getProperty("java.io.tmpdir");
        double[] x = { 1., 2., 3., 4. };
        double[] y = { 10., 20., 30. };
        // Rows match y and columns match x, so data is y.length by x.length.
        double[][] data = { { 0.1, 0.2, 0.3, 0.4 }, { 1.1, 1.2, 1.3, 1.4 },
                { 2.1, 2.2, 2.3, 2.4 } };
        BinaryMatrixFile.mustWrite(path + "/d.bin", x, y, data, false);
        BinaryMatrixFile.mustWrite(path + "/dt.bin", x, y, data, true);
        {
            // loaded matrix holds x in row 0 and y in column 0, data offset by one
            double[][] d = BinaryMatrixFile.mustLoad(path
                    + "/d.bin", false);
            MidaRen.dumpArray(d);
            for (int j = 0; j < x.length; j++)
                assertEquals(d[0][j + 1], x[j]);
            for (int i = 0; i < y.length; i++) {
                // For example, y[2] of 30 is expected at d[3][0], and data[1][2] of 1.3 at
                // d[2][3].
                assertEquals(d[i + 1][0], y[i]);
                for (int j = 0; j < x.length; j++)
                    assertEquals(d[i + 1][j + 1], data[i][j]);
            }
        }
    }

}
