/*
 * Round-trip tests for Signal. Each test builds an in-memory array and may attach a coordinate
 * vector to each dimension. It writes the array to a file in the temp directory, reads it back
 * through the file-name constructor, and compares the rank, the coordinates and every element. The
 * cases are a 6x8x3 int array with byte, double and string coordinates, a 2x2 string array without
 * coordinates, the same int shape given as Lists of Integer[] rows, and a large 4-D short array
 * whose read is timed. testDataMatrixReadWrite and testBigDataMatrix write to the same file name.
 */
package tests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import junit.framework.TestCase;

import signals.Signal;

public class DataMatrixReadWriteTest extends TestCase {

    public void testDataMatrixReadWrite() throws IOException {


        try{

            Random randGen = new Random();

            String fileName = System.getProperty("java.io.tmpdir") + "/dataMatrixIntTest";
            System.out.println(fileName) ;
            byte[] xvec = {10, 11, 12, 13, 14, 15};
            double[] yvec = {0.00, 0.01, 0.02, 0.03, 0.04, 0.05, 0.06, 0.07};
            String[] zvec = {"first", "second", "third"};

            // Values fall in 0..65535 and change on every run, so the readback is checked against
            // intTest itself rather than against fixed numbers.
            int[][][] intTest = new int[6][8][3];


            for(int i = 0; i < 6; i++) {
                for (int j = 0; j < 8; j++) {
                    for (int k = 0; k < 3; k++) {
                        intTest[i][j][k] = randGen.nextInt(65536);

                    }
                }
            }


            // Coordinates are set by dimension index. Each vector's length matches the array's
            // size along that dimension: 6 for xvec on dimension 0, 8 for yvec on dimension 1 and
            // 3 for zvec on dimension 2.
            Signal intDM = new Signal(intTest);
            intDM.setCoords(2, zvec);
            intDM.setCoords(1, yvec);
            intDM.setCoords(0, xvec);
            // Compression is turned off for this file only. The string case and the big case keep
            // the default.
            intDM.disableCompression();
            intDM.writeToFile(fileName);

            Signal reReadDM = new Signal(fileName);

            // getCoords returns Object, so each cast has to match the type set for that dimension:
            // String[] for 2, double[] for 1 and byte[] for 0.
            String[] z = (String[]) reReadDM.getCoords(2);
            for(int i = 0; i < z.length; i++){
                assertTrue("Integer Matrix z Coord Readback", z[i].equals(zvec[i]));
            }


            double[] y = (double[]) reReadDM.getCoords(1);
            for(int i = 0; i < y.length; i++){
                // Doubles are compared with == because the same stored values are expected back,
                // not recomputed ones.
                assertTrue("Integer Matrix y Coord Readback", y[i] == yvec[i]);
            }

            byte[] x = (byte[]) reReadDM.getCoords(0);
            for(int i = 0; i < x.length; i++){
                assertTrue("Integer Matrix x Coord Readback", x[i] == xvec[i]);
            }

            // The cast to int[][][] requires the read to keep both the element type and the
            // nesting of intTest.
            int[][][] iData = (int[][][]) reReadDM.getData();

            assertTrue("Integer Matrix Readback rank check", reReadDM.getRank()==3);

            for(int i = 0; i < iData.length; i++){
                for(int j = 0; j < iData[i].length; j++){
                    for(int k = 0; k < iData[i][j].length; k++){
                        assertTrue("Integer Matrix Readback data check", iData[i][j][k] == intTest[i][j][k]);
                    }
                }
            }


            // The string case uses its own file name, which ends in .h5.
            fileName  = System.getProperty("java.io.tmpdir") + "/dataMatrixStrTest.h5";


            String[][] strTest = {{"cow", "pig"}, {"turnip", "potato"}};
            Signal strTestDM = new Signal(strTest);
            strTestDM.writeToFile(fileName);

            reReadDM = new Signal(fileName);

            // Rank 2 follows from the two levels of nesting in strTest.
            assertTrue("String Matrix Readback rank check", reReadDM.getRank()==2);

            String[][] strData = (String[][]) reReadDM.getData();



            for(int i = 0; i < strData.length; i++){
                for(int j = 0; j < strData[i].length; j++){
                    assertTrue("String Matrix Readback data check", strTest[i][j].equals(strData[i][j]));
                }
            }

            // setCoords was never called on the string array, so both of its dimensions are
            // expected to read back with null coordinates.
            assertTrue("String Matrix Readback y coords check", reReadDM.getCoords(0) == null);
            assertTrue("String Matrix Readback x coords check", reReadDM.getCoords(1) == null);


        }catch (RuntimeException e){
            e.printStackTrace();
            throw e;
        }
    }

    public void testDataMatrixWeirdContainers() throws Exception {


        try{
            String fileName = System.getProperty("java.io.tmpdir") + "/dataMatrixWeirdContainersTest";
            System.out.println(fileName) ;


            Random randGen = new Random();
            int[][][] intTest = new int[6][8][3];
            // weirdC holds 6 ArrayLists, each with 8 Integer[3] rows, which mirrors the 6x8x3
            // shape of intTest. The cast at the readback expects Signal to turn this mix of
            // arrays, Lists and boxed Integers into a plain int[][][] of rank 3.
            Object[] weirdC = new Object[6];

            for(int i = 0; i < 6; i++) {
                weirdC[i] = new ArrayList(8);
                for (int j = 0; j < 8; j++) {
                    Integer[] row = new Integer[3];
                    for (int k = 0; k < 3; k++) {
                        intTest[i][j][k] = randGen.nextInt(65536);
                        // Each value goes into both containers, boxed in row, so the reread data
                        // can be compared element by element with intTest.
                        row[k] = intTest[i][j][k];
                    }
                    ((List)weirdC[i]).add(row);

                }
            }


            Signal intDM = new Signal(weirdC);
            intDM.disableCompression();
            intDM.writeToFile(fileName);

            Signal reReadDM = new Signal(fileName);

            int[][][] iData = (int[][][]) reReadDM.getData();

            assertTrue("Integer Matrix Readback rank check", reReadDM.getRank()==3);

            for(int i = 0; i < iData.length; i++){
                for(int j = 0; j < iData[i].length; j++){
                    for(int k = 0; k < iData[i][j].length; k++){
                        assertTrue("Integer Matrix Readback data check", iData[i][j][k] == intTest[i][j][k]);
                    }
                }
            }


        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }


    }


    public void testBigDataMatrix() throws IOException {


        try{

            Random randGen = new Random();

            String fileName = System.getProperty("java.io.tmpdir") + "/dataMatrixIntTest";
            System.out.println(fileName) ;



            // These sizes give 6*30*520*688 = 64,396,800 shorts, about 129 MB of data at 2 bytes
            // each, which makes this the large-file case.
            int nW = 6;
            int nX = 30;
            int nY = 520;
            int nZ = 688;


            byte[] wvec = new byte[nW];
            byte[] xvec = new byte[nX];
            double[] yvec = new double[nY];
            String[] zvec = new String[nZ];

            short[][][][] intTest = new short[nW][nX][nY][nZ];

            for(int i = 0; i < nX; i++){
                xvec[i] = (byte) i;
            }

            for(int i = 0; i < nW; i++){
                wvec[i] = (byte) i;
            }

            for(int i = 0; i < nY; i++){
                yvec[i] = 0.1 * i;

            }

            for(int i = 0; i < nZ; i++){
                // Labels cycle through single capital letters: 65 is 'A', so index 0 gives "A", 25
                // gives "Z" and 26 gives "A" again.
                zvec[i] = Character.toString((char)((65 + i % 26)));
            }


            for(int h = 0; h < nW; h++) {
                for (int i = 0; i < nX; i++) {
                    for (int j = 0; j < nY; j++) {
                        for (int k = 0; k < nZ; k++) {
                            // Values lie in 200..299, well inside short range, so the cast never
                            // wraps.
                            intTest[h][i][j][k] = (short) (200 + randGen.nextInt(100));

                        }
                    }
                }
            }


            Signal intDM = new Signal(intTest);

            intDM.setCoords(3, zvec);
            intDM.setCoords(2, yvec);
            intDM.setCoords(1, xvec);
            intDM.setCoords(0, wvec);

            intDM.writeToFile(fileName);




            // Only the read back from file is timed, and the result is printed in milliseconds.
            long t0 = System.currentTimeMillis();
            Signal reReadDM = new Signal(fileName);
            System.out.println("Read time = " + (System.currentTimeMillis()-t0));


            String[] z = (String[]) reReadDM.getCoords(3);
            for(int i = 0; i < z.length; i++){
                assertTrue("Integer Matrix z Coord Readback", z[i].equals(zvec[i]));
            }


            double[] y = (double[]) reReadDM.getCoords(2);
            for(int i = 0; i < y.length; i++){
                assertTrue("Integer Matrix y Coord Readback", y[i] == yvec[i]);
            }

            byte[] x = (byte[]) reReadDM.getCoords(1);
            for(int i = 0; i < x.length; i++){
                assertTrue("Integer Matrix x Coord Readback", x[i] == xvec[i]);
            }
            // The w coordinates are compared as a whole with Arrays.equals, which also checks that
            // the length is 6.
            assertTrue("Integer Matrix w Coord Readback", java.util.Arrays.equals(wvec, (byte[]) reReadDM.getCoords(0)));


            short[][][][] iData = (short[][][][]) reReadDM.getData();



            assertTrue("Integer Matrix Readback rank check", reReadDM.getRank()==4);

            // max and sum are printed, not asserted. sum is a long because 64,396,800 values of up
            // to 299 can reach about 19.3 billion, far past the int range.
            double max = Double.NEGATIVE_INFINITY;
            long sum = 0;

            for(int h = 0; h < iData.length; h++) {
                for (int i = 0; i < iData[h].length; i++) {
                    for (int j = 0; j < iData[h][i].length; j++) {
                        for (int k = 0; k < iData[h][i][j].length; k++) {
                            assertTrue("Integer Matrix Readback data check", iData[h][i][j][k] == intTest[h][i][j][k]);

                            if(iData[h][i][j][k] > max){
                                max = iData[h][i][j][k];
                            }

                            sum += iData[h][i][j][k];
                        }
                    }
                }
            }
            System.out.println("max = " + max + ", sum = " + sum);

        }catch (RuntimeException e){
            e.printStackTrace();
            throw e;
        }


    }
}
