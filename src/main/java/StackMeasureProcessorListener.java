/**
 * Interface to listen for updates from the StackMeasureProcessor class.
 * All methods are called when the StackMeasureProcessor is processing a file
 * stack.  Implementers of this interface must either handle Exceptions
 * themselves, or pass them onto the user, since it is unuseful to print stack
 * traces because we are running in a seperate thread.
 */
public interface StackMeasureProcessorListener{
    /**
     * Called from the processing thread, not the Swing event thread; current and total count
     * slices, and the merge steps report 10 of 10.
     */
    public void progressUpdate(int current, int total, String message);
    
    public void exceptionReceived(Exception e);
    
    public void processingComplete();
}
