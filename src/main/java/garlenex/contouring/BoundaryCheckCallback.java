/*
 * Wraps another contour callback and checks each step between consecutive traced points against
 * the boundary handler. When a step crosses the boundary, it forwards the hit point and then
 * either stops tracing or ends the current contour. It also counts crossings of an optional search
 * line in sliCount. lastX and lastY carry the previous point between calls, and contourEnd resets
 * them, so the first point of each contour gets no check.
 */
package garlenex.contouring;

import garlenex.Algorithms;

/**
 * Wrapper for a callback for use with Contouring etc. which will check if
 * contour paths cross a boundary.
 * When that happens it either aborts or ends the current contour and continues.
 */
public class BoundaryCheckCallback implements ContourCallback {

    /**
     * May be null; points and ends are then accepted with true and not forwarded.
     */
    public ContourCallback innerCallback;
    public OptimisedBoundaryHandler boundary;
    public double lastX, lastY;
    /**
     * Laid out as {{x0, x1}, {y0, y1}}, so the call below receives the line's start and end
     * points.
     */
    public double searchLine[][] = null;
    public int sliCount;
    public boolean abortOnBoundary =false;

    public BoundaryCheckCallback(ContourCallback innerCallback, OptimisedBoundaryHandler boundary) {
        this.innerCallback = innerCallback;
        this.boundary = boundary;
        // NaN means there is no previous point, so the first contourPoint checks no segment.
        lastX = Double.NaN;
        lastY = Double.NaN;
    }

    @Override
    public boolean contourEnd(double contourValue, int terminationReason) {
        lastX = Double.NaN;
        lastY = Double.NaN;
        if (innerCallback == null) {
            return true;
        }
        return innerCallback.contourEnd(contourValue, terminationReason);
    }

    @Override
    public boolean contourPoint(double contourValue, double x, double y) {
        if (!Double.isNaN(lastX)) {
            double hitCoord[] = new double[2];
            if (searchLine != null
                    && Algorithms.intersectionTwoLineSegments2D(
                    searchLine[0][0], searchLine[1][0],
                    searchLine[0][1], searchLine[1][1],
                    lastX, lastY, x, y, null)) {
                sliCount++;
            }
            if (boundary.isCrossing(lastX, lastY, x, y, hitCoord)) {
                if (innerCallback != null) {
                    innerCallback.contourPoint(contourValue, hitCoord[0], hitCoord[1]);
                }
                if (abortOnBoundary) {
                    // Returns false before this point is stored or forwarded, so the inner
                    // callback's last point is the boundary hit.
                    return false;
                } else {
                    // -2: contour terminated at the boundary
                    contourEnd(contourValue, -2);
                }
            }
        }
        lastX = x;
        lastY = y;
        if (innerCallback == null) {
            return true;
        }
        return innerCallback.contourPoint(contourValue, x, y);
    }
}
