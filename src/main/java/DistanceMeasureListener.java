/**
 * Despite its name, the third progressUpdate parameter carries a progress message;
 * BatchProgressDialog shows it as the label text.
 */
public interface DistanceMeasureListener {

    /**
     * Called as processing continues to update.
     *
     * @param step  The number of completed operations
     * @param total The total number of operations
     * @param file  A message describing the current progress
     */
    public void progressUpdate(int step, int total, String file);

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
