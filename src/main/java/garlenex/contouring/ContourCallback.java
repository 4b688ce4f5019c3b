package garlenex.contouring;

/**
 * Callback interface. Specify behaviour at specific contour points
 * or contour end, eg termination on boundaries
 */
public interface ContourCallback {

    /**
     * Called once per point on the contour
     *
     * @param contValue - The function value of the contour
     * @param x
     * @param y
     * @return True if you want tracing to continue, False if you want tracing to stop
     */
    public boolean contourPoint(double contValue, double x, double y);

    /**
     * Called at the end of the contour
     *
     * @param contValue - The function value of the contour
     * @param reason - The termination reason code
     * @return True to continue tracing, false to abort.
     */
    public boolean contourEnd(double contValue, int reason);
}
