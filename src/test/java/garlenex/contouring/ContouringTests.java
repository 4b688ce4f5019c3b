/*
 * Runs contouring on generated and loaded grids and sends the results through ContourCollector to
 * binary and SVG files in the system temporary directory. makeTestFunction fills the shared fields
 * nx, ny, x, y, f, minf, maxf and bbox. Each test calls it before building a contouring object
 * over those fields. Most tests only check that contouring and writing finish without an
 * exception; the explicit assertions cover empty selections and unstyled SVG output.
 */
package garlenex.contouring;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import junit.framework.TestCase;

import binaryMatrixFile.AsciiMatrixFile;
import binaryMatrixFile.BinaryMatrixFile;

import svg.SVGLineWriter;

public class ContouringTests extends TestCase
{
    /**
     * Grid size and axes shared between makeTestFunction and the tests; f is indexed [row for
     * y][column for x].
     */
    int nx, ny;
    double [] x, y;
    double [][] f;
    double minf, maxf;
    double bbox[];

    Random randGen = new Random();

    /**
     * With random true, fills a 50 by 50 field of standard Gaussian samples; otherwise fills a 400
     * by 200 grid of sin(y) + sin(x), whose values lie in [-2, 2], matching minf and maxf.
     */
    public void makeTestFunction(boolean random)
    {
        if(random)
        {
            nx = 50;
            ny = 50;
        }
        else
        {
            nx = 400;
            ny = 200;
        }
        x = new double[nx];
        y = new double[ny];
        f = new double[ny][nx];
        for(int i = 0; i < ny; i++)
        {
            // y runs from 10π (about 31.42) to 12π (about 37.70) over ny points, one full period
            // of sine.
            y[i] = 10.0 * Math.PI + ((double) i)/(ny-1) * 2.0 * Math.PI;
        }
        for(int j = 0; j < nx; j++)
        {
            // x runs from 0 to 3.5π (about 11.00) over nx points.
            x[j] = ((double) j)/(nx-1) * 3.5 * Math.PI;
        }
        for(int i = 0; i < ny; i++)
        {
            for(int j = 0; j < nx; j++)
            {
                if(random)
                    f[i][j] = randGen.nextGaussian();
                else
                {
                    f[i][j] = Math.sin(y[i]) + Math.sin(x[j]);
                }
            }
        }
        minf = -2.0;
        maxf = 2.0;
        // Bounding box as {xmin, ymin, xmax, ymax}, as passed to the SVG writers.
        bbox = new double[] {x[0], y[0], x[x.length-1], y[y.length-1]};
    }

    public void testContourCollector() throws IOException
    {
        try {
            int nc = 21;
            String outPath = System.getProperty("java.io.tmpdir");
            ContourCollector contours = new ContourCollector();
            makeTestFunction(false);
            // 1 Just the contours
            {
                Contouring cntr = new Contouring(contours, x, y, f);
                double c[] = new double[nc];
                for(int i = 0; i < nc; i++)
                    c[i]= minf + (maxf-minf) * ((double) i)/(nc-1.0);
                cntr.getAllContours(c);
                // Permanent file version
                double [][] dataOut = contours.getPackedArrays(0);
                BinaryMatrixFile.mustWrite(outPath + "/contour1.bin", dataOut, true);

                contours.writeSVGAllContours(outPath + "/contour1.svg",
                        new double[]{x[0], y[0], x[x.length-1], y[y.length-1]}, true);
                // No contour ends with code 1: nothing to give
                assertEquals(0, contours.getPackedArrays(1)[0].length);
                assertEquals(0, contours.getPointsArrays(1)[0].length);
                assertEquals(0, contours.getContourEnds(1)[0].length);
                // Not coloured by termination reason: lines without a style
                contours.writeSVGAllContours(outPath + "/contour1-plain.svg", bbox, false);
                assertFalse(Files.readString(Paths.get(outPath, "contour1-plain.svg")).contains("class="));
            }
        }
        catch (RuntimeException e)
        {
            // Prints the trace before rethrowing, so JUnit still reports the failure.
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Only checks that contouring Gaussian noise and writing its SVG finish without an exception.
     */
    public void testWithRandomField()
    {
        int nc = 21;
        String outPath = System.getProperty("java.io.tmpdir");
        ContourCollector contours = new ContourCollector();
        makeTestFunction(true);

        Contouring cntr = new Contouring(contours, x, y, f);
        double c[] = new double[nc];
        for (int i = 0; i < nc; i++)
            c[i] = minf + (maxf - minf) * ((double) i) / (nc - 1.0);
        cntr.getAllContours(c);
        contours.writeSVGAllContours(outPath + "/contour-rand.svg",
                new double[]{x[0], y[0], x[x.length-1], y[y.length-1]}, true);
    }
    public void testBoundedContouring()
    {
        try
        {
            String outPath = System.getProperty("java.io.tmpdir");
            int nc = 21;
            ContourCollector contours = new ContourCollector();
            // Four corners of a rectangle spanning x 2 to 7 and y 33 to 37.5, inside the grid's 0
            // to 11.00 by 31.42 to 37.70. The last vertex does not repeat the first.
            double[] bx = new double[]{2.0, 2.0, 7.0, 7.0};
            double[] by = new double[]{33.0, 33.+4.5, 33.+4.5, 33.0};
            makeTestFunction(false);
            // The grid is given as end points and counts rather than as axis arrays.
            BoundedContouring cntr = new BoundedContouring(contours, x[0], x[nx-1], nx,
                    y[0], y[ny-1], ny, f, bx, by);
            double c[] = new double[nc];
            for (int i = 0; i < nc; i++)
                c[i] = minf + (maxf - minf) * ((double) i) / (nc - 1.0);
            cntr.getAllGridContours(c);
            // Debug:
            System.out.println(contours);
            double [][] dataOut = contours.getPointsArraysAllContours();
            BinaryMatrixFile.mustWrite(outPath + "/contour2.bin", dataOut, true);
            dataOut = contours.getContourEnds();
            BinaryMatrixFile.mustWrite(outPath + "/contour2-ends.bin", dataOut, true);
            contours.writeSVGAllContours(outPath + "/boundcontours.svg", bbox, true);
            // Writes the bounding polygon alone to its own SVG, using the same bbox as the contour
            // file.
            SVGLineWriter boundSVG = new SVGLineWriter(outPath + "/bound.svg", bbox);
            boundSVG.addLine(bx, by);
            boundSVG.destroy();
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * The name lacks the test prefix, so JUnit 3 does not run this method. It loads a grid and a
     * level saved under contourFail in the temporary directory and contours that single level.
     */
    public void donttestContouringFailedGrid() throws IOException
    {
        String inPath = System.getProperty("java.io.tmpdir") + "/contourFail";
        // Uses the first row of each file: the field flattened into one row, then the x and y
        // axes.
        double tmp[][] = AsciiMatrixFile.mustLoad(inPath + "/" + "f.txt", false);
        double[] flatf = tmp[0];
        tmp = AsciiMatrixFile.mustLoad(inPath + "/" + "x.txt", false);
        x = tmp[0];
        tmp = AsciiMatrixFile.mustLoad(inPath + "/" + "y.txt", false);
        y = tmp[0];
        tmp = AsciiMatrixFile.mustLoad(inPath + "/" + "done.txt", false);
        double done[] = tmp[0];
        double cval = Double.NaN;
        String line;
        try(BufferedReader reader = new BufferedReader( new InputStreamReader(
                new FileInputStream(inPath + "/" + "info.txt" ))))
        {
            // Reads lines until one starts with CVAL=; reaching end of file without one throws.
            while(true)
            {
                line = reader.readLine();
                if(line == null)
                    throw new RuntimeException("no CVAL= in info.txt");
                if(line.matches("^CVAL=.*"))
                    break;
            }
        }
        cval = Double.parseDouble(line.replaceAll("^CVAL=",""));
        String outPath = System.getProperty("java.io.tmpdir");
        ContourCollector contours = new ContourCollector();

        {
            // Uses the constructor that takes the flattened field.
            Contouring cntr = new Contouring(contours, x, y, flatf);
            double[] c = new double[] { cval };
            cntr.getAllContours(c);
            // Permanent file version
            double[][] dataOut = contours.getPackedArrays(0);
            // Uses the same output names as testContourCollector, so running this overwrites those
            // files.
            BinaryMatrixFile.mustWrite(outPath + "/contour1.bin", dataOut, true);

            contours.writeSVGAllContours(outPath + "/contour1.svg",
                    new double[]{x[0], y[0], x[x.length-1], y[y.length-1]}, true);
        }
    }
}
