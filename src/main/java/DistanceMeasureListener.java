/**
 * BatchProgressDialog shows the progressUpdate message as its label text.
 */
public interface DistanceMeasureListener {

    /**
     * Called as processing continues to update.
     *
     * @param step  The number of completed operations
     * @param total The total number of operations
     * @param message A message describing the current progress
     */
    public void progressUpdate(int step, int total, String message);

    /**
     * Called if an exception occurs during processing.
     *
     * @param e The exception which occurred
     */
    public void exceptionReceived(final Exception e);

    /**
     * Called when processing finishes without throwing an exception.
     */
    public void processingComplete();
}
