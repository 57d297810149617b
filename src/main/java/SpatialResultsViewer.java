/*
 * Shows the found groups in a table with one row per group and links the selection to the merged
 * image. Picking exactly one row moves the stack window to that group's middle slice, tells every
 * listener, and draws a rectangle around the group's extent on the shown slice. Because the viewer
 * is also an ImageJ image listener, each update of the merged image redraws that rectangle for
 * whatever slice is now current. Any other selection, empty or several rows, tells listeners to
 * clear and forgets the chosen group.
 */
import ij.ImageListener;
import ij.ImagePlus;
import ij.gui.StackWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * A viewer for details of groups.
 */
public class SpatialResultsViewer extends JPanel implements ImageListener, ListSelectionListener{

  // The collection to show results for
  private GroupCollection collection;

  // The array of groups which were found
  private SpatialGroup[] groups;
  /**
   * While this is null, selectRegion does nothing, so the image's current ROI is left as it is.
   */
  private SpatialGroup selectedGroup = null;

  private JTable table;

  private Vector listeners = new Vector();

  public SpatialResultsViewer(GroupCollection collection){ 
    this.collection = collection;
    // This is ImagePlus's static listener list, so imageUpdated fires for every image; the
    // filtering to the merged image happens in imageUpdated.
    ImagePlus.addImageListener(this);
    // Taken once here; a table row index is used directly as an index into this array.
    this.groups = collection.getSpatialGroups();

    setLayout(new BorderLayout());

    model = new ResultsModel(this);

    table = new JTable(model);
    // The model reports column 0 as String.class while returning a Color, so the Color.class
    // default renderer would not be used for it; the renderer is attached to the column itself.
    table.getColumnModel().getColumn(0).setCellRenderer(new ColorCellRenderer());
    table.setDefaultRenderer(Color.class, new ColorCellRenderer());

    table.getSelectionModel().addListSelectionListener(this);

    add(new JScrollPane(table), BorderLayout.CENTER);



  }

  public void addListener(SpatialResultsListener l){
    listeners.add(l);
  }

  public void removeListener(SpatialResultsListener l){

    // Vector allows the same listener to be added twice, and remove drops only the first copy.
    if (listeners.contains(l)){
      listeners.remove(l);
    }

  }

  private void selectRegion(){

    if (selectedGroup != null){
      // Both the current slice and getExtentForSlice are 1-based; the extent comes back as {minx,
      // miny, maxx, maxy}, or null when the group has no pixels on this slice.
      int[] i = selectedGroup.getExtentForSlice(collection.getFiles().getMergedImage().getCurrentSlice());
      if (i == null){
        collection.getFiles().getMergedImage().setRoi(0,0,0,0);
      } else {
        // Adds a one-pixel margin on each side: an extent of {10, 20, 14, 25} gives x 9, y 19,
        // width 6, height 7.
        collection.getFiles().getMergedImage().setRoi(i[0]-1, i[1]-1, i[2] - i[0] +2, i[3] - i[1] +2);
      }
    }
  }


  // custom Table model for displaying the list of Groups
  private static class ResultsModel extends AbstractTableModel {

    private String[] headers = null;
    private Class[] classes = null;

    final SpatialResultsViewer viewer;

    private ResultsModel(SpatialResultsViewer viewer){
      super();
      this.viewer = viewer;
      // Order must match the cases in getValueAt and the count in getColumnCount.
      this.headers = new String[]{"Colour", "Pixel Count", "Volume", "Start Slice", "End Slice", "Hue"};
      this.classes = new Class[]{String.class, Integer.class, Double.class, Integer.class, Integer.class, Integer.class};
    }

    public int getColumnCount(){
      return 6;
    }

    public int getRowCount(){

      return viewer.groups.length;
    }

    public String getColumnName(int col){
      return headers[col];
    }

    public Class getColumnClass(int col){
      return classes[col];
    }

    public Object getValueAt(int row, int col){
      switch (col){
      case 0: return viewer.groups[row].getBrightestColor();
      case 1: return new Integer(viewer.groups[row].getPixelCount());
      case 2: return new Double(viewer.groups[row].getVolume());
      // Slice columns are 1-based and show -1 for a group with no pixels.
      case 3: return new Integer(viewer.groups[row].firstSlice());
      case 4: return new Integer(viewer.groups[row].lastSlice());
      case 5: return new Integer(viewer.groups[row].getAverageHue());
      }
      return null;
    }
  }


  /**
   * Field initializers run before the constructor body, so this null does not overwrite the model
   * set in the constructor.
   */
  private ResultsModel model = null;

  // ImageListener methods
  public void imageClosed(ImagePlus ip){}
  public void imageOpened(ImagePlus ip){}
  public void imageUpdated(ImagePlus ip){
    if (ip.equals(collection.getFiles().getMergedImage())){
      selectRegion();
    }
  }

  // change event for table
  public void valueChanged(ListSelectionEvent lse){

    if (table.getSelectedRows().length == 1){
      // Listeners are told after the window has moved to the group's middle slice.
      selectedGroup = groups[table.getSelectedRow()];
      ((StackWindow)collection.getFiles().getMergedImage().getWindow()).showSlice(selectedGroup.middleSlice());
      
      Enumeration e = listeners.elements();
      while (e.hasMoreElements()){
        ((SpatialResultsListener) e.nextElement()).spatialGroupSelected(selectedGroup);
      }
      
    } else {
      Enumeration e = listeners.elements();
      while (e.hasMoreElements()){
        ((SpatialResultsListener) e.nextElement()).clearSelections();
      }
      // Listeners are cleared before the reference is dropped, and selectRegion below then leaves
      // the old ROI in place.
      selectedGroup = null;
    }
    
    selectRegion();
  }

}
