/**
 * Told after each change whether the file list holds at least one file.
 */
public interface FilesListener {
    public void filesOK();
    public void filesNotOK();
}
