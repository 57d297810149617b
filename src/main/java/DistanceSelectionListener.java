/**
 * Callbacks for choosing a single distance measure or clearing all choices.
 */
public interface DistanceSelectionListener {
    public void distanceSelected(DistanceMeasure distance); 
    public void clearSelections(); 
}
