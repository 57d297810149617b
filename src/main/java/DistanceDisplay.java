import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableModel;

/**
 * The DistanceDisplay shows distance between all the spatial groups in a
 * group collection.
 */
public class DistanceDisplay extends JPanel implements ListSelectionListener,
        TableColumnModelListener {

    /**
     * The table
     */
    private final JTable table;

    /**
     * The data model for the table
     */
    private final TableModel model;

    /**
     * The listeners registered for notification about changes to the selected
     * distances
     */
    private Vector listeners = new Vector();

    /**
     * Build a new display for the distances in a group
     *
     * @param distanceSet The group collection to view distances for
     */
    public DistanceDisplay(DistanceMeasureSet distanceSet) {
        setLayout(new BorderLayout());
        model = distanceSet.getTableModel();
        this.table = new JTable(model);
        // Registered for Object, so it renders every cell whose column class has no more specific
        // renderer.
        table.setDefaultRenderer(Object.class, new ColorCellRenderer());
        add(new JScrollPane(table), BorderLayout.CENTER);
        table.setTableHeader(null);
        // Columns keep their widths and the scroll pane scrolls horizontally instead of squeezing
        // them.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Single cells rather than whole rows are selectable, so one distance can be picked.
		table.setCellSelectionEnabled(true);
        // Row changes arrive through the selection model and column changes through the column
        // model; both end in valueChanged, since moving along a row changes only the column
        // selection.
        table.getSelectionModel().addListSelectionListener(this);
        table.getColumnModel().addColumnModelListener(this);
    }

    /**
     * Add a listener to be notified when the selected distances change.
     *
     * @param d The listener
     */
    public void addDistanceSelectionListener(DistanceSelectionListener d) {
        // A listener already registered is not added twice, so it is notified once per change.
        if (!listeners.contains(d)) listeners.add(d);
    }

    /**
     * Remove a listener from the list of objects to be notified about
     * selected distance changes.
     *
     * @param d The distance selection listener to remove.
     */
    public void removeDistanceSelectionListener(DistanceSelectionListener d) {
        if (listeners.contains(d)) listeners.remove(d);
    }

    /**
     * Handle changing selection on the table by notifying any listeners
     * that a selection has been made
     *
     * @param lse The list selection event
     */
    public void valueChanged(ListSelectionEvent lse) {
        // The event argument is never read. Zero or several selected cells, or a cell not holding
        // a DistanceMeasure, clear the listeners' selections instead of selecting.
        if (table.getSelectedColumnCount() != 1 ||
                table.getSelectedRowCount() != 1) {
            System.out.println("Multiple cells selected");
            Enumeration e = listeners.elements();
            while (e.hasMoreElements()) {
                ((DistanceSelectionListener) e.nextElement()).clearSelections();
            }
            return;
        }
        int col = table.getSelectedColumn();
        int row = table.getSelectedRow();
        Object o = model.getValueAt(row, col);
        if (o == null || !(o instanceof DistanceMeasure)) {
            System.out.println("Can't select this distance");
            Enumeration e = listeners.elements();
            while (e.hasMoreElements()) {
                ((DistanceSelectionListener) e.nextElement()).clearSelections();
            }
            return;
        }
        DistanceMeasure d = (DistanceMeasure) o;
        System.out.println("Selecting Distance " + d);
        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
            ((DistanceSelectionListener) e.nextElement()).distanceSelected(d);
        }
    }

    /**
     * The changing model doesn't affect the list of selected distances
     */
    public void columnAdded(TableColumnModelEvent e) {
    }

    /**
     * A margin change doesn't affect the list of selected distances
     */
    public void columnMarginChanged(ChangeEvent e) {
    }

    /**
     * The changing model doesn't affect the list of selected distances
     */
    public void columnMoved(TableColumnModelEvent e) {
    }

    /**
     * The changing model doesn't affect the list of selected distances
     */
    public void columnRemoved(TableColumnModelEvent e) {
    }

    /**
     * Handle changing selection on the table by notifying any listeners
     * that a selection has been made
     *
     * @param lse The list selection event
     */
    public void columnSelectionChanged(ListSelectionEvent lse) {
        // valueChanged ignores its argument, so null is passed.
        valueChanged(null);
    }

}
