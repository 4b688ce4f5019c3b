/*
 * Collects contour polylines streamed through the ContourCallback interface and hands them back as
 * a list, packed arrays or SVG files. A contour producer calls contourPoint once per vertex, which
 * appends to the current x and y buffers. It then calls contourEnd, which freezes those buffers
 * into a Contour, stores it, updates per-termination-code counters and starts fresh buffers. The
 * getters and writers read the stored contours and counters and select by termination code, with
 * Integer.MIN_VALUE meaning every code. The list and counters are reset together only by clear,
 * which the constructor also calls.
 */
package garlenex.contouring;

import garlenex.DynamicDoubleArray;

import java.util.ArrayList;

import svg.SVGLineWriter;

public class ContourCollector implements ContourCallback
{
    /**
     * Growing buffers for the vertices of the contour in progress; contourEnd replaces both with
     * new empty ones after each contour is stored.
     */
    DynamicDoubleArray currentX, currentY;
    ArrayList<Contour> contours;
    /**
     * Point and contour counts split by termination code: 0 closed, -2 hit grid boundary, -1
     * aborted, -3 failed. The Total counters include every contour, including codes outside these
     * four.
     */
    int nPointsTotal, nPointsClosed, nPointsAborted, nPointsHitGridBoundary, nPointsFailed;
    int nContoursTotal, nContoursClosed, nContoursAborted, nContoursHitGridBoundary, nContoursFailed;
    /**
     * Initial capacities for the contour list and for each point buffer; they only size
     * allocations and limit nothing.
     */
    private int nExpectedContours, nExpectedPoints;

    /**
     * One finished polyline: vertex coordinates in the parallel arrays x and y, the contour level
     * in value, and the code that was passed to contourEnd.
     */
    public static class Contour
    {
        public double x[], y[], value;
        public int terminationReason;

        public Contour(double x[], double y[], double value, int terminationReason)
        {
            this.x = x;
            this.y = y;
            this.value = value;
            this.terminationReason = terminationReason;
        }

        /**
         * True only for code 0.
         */
        public boolean isClosed()
        {
            if(terminationReason == 0)
                return true;
            else
                return false;
        }
        /**
         * True for code 0 and for -2, so a contour stopped by the grid boundary counts as complete
         * while -1, -3 and any other code do not.
         */
        public boolean isComplete()
        {
            if(terminationReason == 0
                    || terminationReason == -2)
                return true;
            else
                return false;
        }
    }

    /**
     * Defaults to room for 100 contours and 1000 points per contour.
     */
    public ContourCollector()
    {
        this(100,1000);
    }
    public ContourCollector(int nExpectedContours, int nExpectedPoints)
    {
        this.nExpectedPoints = nExpectedPoints;
        this.nExpectedContours = nExpectedContours;
        clear();
    }

    /**
     * Drops all contours and zeroes every counter. Points added since the last contourEnd are
     * discarded too, because the buffers are replaced. A list returned earlier by getContours
     * keeps its contents, because a new list is made rather than the old one emptied.
     */
    public void clear()
    {
        contours = new ArrayList<>(nExpectedContours);
        currentX = new DynamicDoubleArray(nExpectedPoints);
        currentY = new DynamicDoubleArray(nExpectedPoints);
        nPointsTotal = nPointsClosed = nPointsAborted = nPointsHitGridBoundary = nPointsFailed = 0;
        nContoursTotal = nContoursClosed = nContoursAborted = nContoursHitGridBoundary = nContoursFailed = 0;
    }

    /**
     * Appends one vertex to the contour in progress and always returns true. The level argument is
     * not stored here; contourEnd supplies the level for the whole contour.
     */
    @Override
    public boolean contourPoint(double contourValue, double x, double y)
    {
        currentX.add(x);
        currentY.add(y);
        return true;
    }

    @Override
    public boolean contourEnd(double contourValue, int terminationReason)
    {
        // The contour's point count is taken from the length of these arrays, and every packed and
        // points getter sizes its output from that count.
        double x[] = currentX.getTrimmedArray();
        double y[] = currentY.getTrimmedArray();
        Contour lastContour = new Contour(x, y, contourValue, terminationReason);
        contours.add(lastContour);
        int nPoints = x.length;
        nContoursTotal += 1;
        nPointsTotal += nPoints;
        // A code other than 0, -2, -1 or -3 matches no case: the contour is still stored and
        // counted in the totals, but in no category.
        switch(terminationReason)
        {
            case 0:
                nContoursClosed += 1;
                nPointsClosed += nPoints;
                break;
            case -2:
                nContoursHitGridBoundary += 1;
                nPointsHitGridBoundary += nPoints;
                break;
            case -1:
                nContoursAborted += 1;
                nPointsAborted += nPoints;
                break;
            case -3:
                nContoursFailed += 1;
                nPointsFailed += nPoints;
                break;
        }
        // Make new array for points:
        currentX = new DynamicDoubleArray(nExpectedPoints);
        currentY = new DynamicDoubleArray(nExpectedPoints);
        return true;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public ArrayList<Contour> getContours()
    {
        return contours;
    }
    /**
     * Returns a representation of all contours packed as successive contours, each beginning with a colum of the form
     * [ nan, value ], followed by ends [ nPoints, terminationReason] followed by [ X Y ]s
     * for any termination reason.
     *
     * N.b. output is [ 2, nPointsTotal + 2*nContoursTotal]
     */
    public double [][] getPackedArraysAllContours()
    {
        return getPackedArrays(Integer.MIN_VALUE);
    }
    /**
     * Returns a representation of all contours packed as successive contours, each beginning with a colum of the form
     * [ nan, value ], followed by ends [ nPoints, terminationReason] followed by [ X Y ]s
     * for the specified termination reason.
     *
     * N.b. output is [ 2, nPointsForTermination + 2*nContoursForTermination]
     * @param terminationReason termination reason to select, or Integer.MIN_VALUE for all
     */
    public double [][] getPackedArrays(int terminationReason)
    {
        boolean anyTerm = terminationReason == Integer.MIN_VALUE;
        // Two header columns per selected contour plus one column per point. For example, contours
        // of 3 and 5 points give 8 + 4 = 12 columns: [NaN, v1], [3, r1], three points, [NaN, v2],
        // [5, r2], five points.
        int n = getNPoints(terminationReason) + 2 * getNContours(terminationReason);
        double [][] dataOut = new double[2][n];
        // Assemble output
        int j = 0;
        for(Contour c: contours)
        {
            if(anyTerm || terminationReason == c.terminationReason)
            {
                // NaN in the x row marks where each contour's header starts.
                dataOut[0][j] = Double.NaN;
                dataOut[1][j++] = c.value;
                dataOut[0][j] = c.x.length;
                dataOut[1][j++] = c.terminationReason;
                System.arraycopy(c.x, 0, dataOut[0], j, c.x.length);
                System.arraycopy(c.y, 0, dataOut[1], j, c.x.length);
                j += c.x.length;
            }
        }
        return dataOut;
    }
    /**
     * Gets an array containing all the points except the contour values, for all contours.
     */
    public double [][] getPointsArraysAllContours()
    {
        return getPointsArrays(Integer.MIN_VALUE);
    }
    /**
     * Gets an array containing all the points except the contour values, with a given termination reason.
     */
    public double [][] getPointsArrays(int terminationReason)
    {
        // For Integer.MIN_VALUE getNPoints gives the total, which matches a loop that accepts
        // every contour.
        boolean anyTerm = terminationReason == Integer.MIN_VALUE;
        int n = getNPoints(terminationReason);
        double [][] dataOut = new double[2][n];
        // Assemble output
        int j = 0;
        for(Contour c: contours)
        {
            if(anyTerm || terminationReason == c.terminationReason)
            {
                // Contours are concatenated with no separators, so the boundaries between contours
                // are not recorded in this output.
                System.arraycopy(c.x, 0, dataOut[0], j, c.x.length);
                System.arraycopy(c.y, 0, dataOut[1], j, c.x.length);
                j += c.x.length;
            }
        }
        return dataOut;
    }
    /**
     * Returns the stored arrays themselves, so writing into them changes the collected contour; an
     * index out of range throws from ArrayList.get.
     */
    public double [][] getContourPoints(int index)
    {
        Contour c = contours.get(index);
        return new double[][] { c.x, c.y };
    }
    public double [][] getContourEnds()
    {
        return getContourEnds(Integer.MIN_VALUE);
    }
    public double [][] getContourEnds(int terminationReason)
    {
        boolean anyTerm = terminationReason == Integer.MIN_VALUE;
        int n = getNContours(terminationReason);
        // Two columns per selected contour, first vertex then last vertex, in the order the
        // contours were collected.
        double [][] dataOut = new double[2][2*n]; // start & end
        // Assemble output
        int j = 0;
        for(Contour c: contours)
        {
            if(anyTerm || terminationReason == c.terminationReason)
            {
                dataOut[0][j]= c.x[0];
                dataOut[1][j++] = c.y[0];
                dataOut[0][j] = c.x[ c.x.length-1 ];
                dataOut[1][j++] = c.y[ c.y.length-1 ];
            }
        }
        return dataOut;
    }
    /**
     * Writes every stored contour, whatever its code, as one line in an SVG file with the given
     * bbox; colourByTerm decides whether each line gets a style from its termination code.
     */
    public void writeSVGAllContours(String fileName,  double [] bbox, boolean colourByTerm)
    {
        SVGLineWriter svg1 = new SVGLineWriter(fileName, bbox);

        svg1.addLineStyle("Lgray", "none", 0.01, "gray");
        svg1.addLineStyle("Lred", "none", 0.01, "red");
        svg1.addLineStyle("Lblue", "none", 0.01, "blue");
        svg1.addLineStyle("Lblack", "none", 0.01, "black");
        svg1.addLineStyle("Lgreen", "none", 0.01, "green");

        for(Contour c: contours)
        {
            String style;
            // With colourByTerm, colours by code: closed is blue, boundary is black, aborted is
            // red, failed is gray, and any other code is green. Without it, plain lines.
            switch(c.terminationReason)
            {
                case 0:
                    style = "Lblue";
                    break;
                case -2:
                    style = "Lblack";
                    break;
                case -1:
                    style = "Lred";
                    break;
                case -3:
                    style = "Lgray";
                    break;
                default:
                    style = "Lgreen";
                    break;
            }

            if(colourByTerm)
                svg1.addLine(c.x, c.y, style);
            else
                svg1.addLine(c.x, c.y);
        }

        svg1.destroy();
    }
    /**
     * Writes only the contours with the given code, or all of them for Integer.MIN_VALUE, as
     * unstyled lines.
     */
    public void writeSVGByTerm(String fileName,  double [] bbox, int terminationReason)
    {
        boolean anyTerm = terminationReason == Integer.MIN_VALUE;
        SVGLineWriter svg1 = new SVGLineWriter(fileName, bbox);
        for(Contour c: contours)
        {
            if(anyTerm || terminationReason == c.terminationReason)
                svg1.addLine(c.x, c.y);
        }
        svg1.destroy();
    }
    /**
     * Known codes and Integer.MIN_VALUE read the running counters directly; any other code is
     * answered by scanning the list.
     */
    public final int getNPoints(int terminationReason)
    {
        switch(terminationReason)
        {
            case 0:
                return nPointsClosed;
            case -2:
                return nPointsHitGridBoundary;
            case -1:
                return nPointsAborted;
            case -3:
                return nPointsFailed;
            case Integer.MIN_VALUE:
                return nPointsTotal;
            default:
                // Other codes have no counter: count the points of the contours that carry them.
                int n = 0;
                for(Contour c: contours)
                    if(c.terminationReason == terminationReason)
                        n += c.x.length;
                return n;
        }
    }
    /**
     * Same split as getNPoints but counting contours; for an unknown code, the scan returns 0 when
     * no contour carries it.
     */
    public final int getNContours(int terminationReason)
    {
        switch(terminationReason)
        {
            case 0:
                return nContoursClosed;
            case -2:
                return nContoursHitGridBoundary;
            case -1:
                return nContoursAborted;
            case -3:
                return nContoursFailed;
            case Integer.MIN_VALUE:
                return nContoursTotal;
            default:
                int n = 0;
                for(Contour c: contours)
                    if(c.terminationReason == terminationReason)
                        n++;
                return n;
        }
    }

    public final int getNPointsTotal()
    {
        return nPointsTotal;
    }
    public final int getNPointsClosed()
    {
        return nPointsClosed;
    }
    public final int getNPointsAborted()
    {
        return nPointsAborted;
    }
    public final int getNPointsHitGridBoundary()
    {
        return nPointsHitGridBoundary;
    }
    public final int getNPointsFailed()
    {
        return nPointsFailed;
    }
    public final int getNContoursTotal()
    {
        return nContoursTotal;
    }
    public final int getNContoursClosed()
    {
        return nContoursClosed;
    }
    public final int getNContoursAborted()
    {
        return nContoursAborted;
    }
    public final int getNContoursHitGridBoundary()
    {
        return nContoursHitGridBoundary;
    }
    /**
     * Returns the count of contours that ended with code -3.
     */
    public final int getNContoursPathological()
    {
        return nContoursFailed;
    }
    /**
     * Summarises the counters only, not the contour coordinates.
     */
    @Override
    public final String toString()
    {
        return "Collection of: Contours: "
                + nContoursClosed + " closed, "
                + nContoursHitGridBoundary + " hit boundary, "
                + nContoursAborted + " aborted, "
                + nContoursFailed + " failed, "
                + nContoursTotal + " total; "
                + "with points: "
                + nPointsClosed + " closed, "
                + nPointsHitGridBoundary + " hit boundary, "
                + nPointsAborted + " aborted, "
                + nPointsFailed + " failed, "
                + nPointsTotal + "total.";
    }
}
