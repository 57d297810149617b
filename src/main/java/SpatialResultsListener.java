/**
 * Receives a group picked in the results table, or a request to drop all selections.
 */
public interface SpatialResultsListener {
  
  public void spatialGroupSelected(SpatialGroup g);
  
  public void clearSelections();
  
}
