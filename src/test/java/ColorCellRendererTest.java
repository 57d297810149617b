/*
 * Checks one ColorCellRenderer reused from cell to cell. A Color cell is filled with that colour
 * and shows no text. A DistanceMeasure cell then shows its text on the table's own colours, or on
 * the selection background once the cell is selected.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.Test;

public class ColorCellRendererTest {

    @Test
    public void colourCellsAreFilledAndOtherCellsKeepTheTableColours() {
        JTable table = new JTable(1, 2);
        ColorCellRenderer renderer = new ColorCellRenderer();
        DistanceMeasure distance = new DistanceMeasure(null, null, 2.302);

        JLabel cell = (JLabel) renderer.getTableCellRendererComponent(table, Color.RED, false, false, 0, 0);
        assertEquals(Color.RED, cell.getBackground());
        assertEquals("", cell.getText());

        // This is the same renderer straight after the red cell, so expecting the table background
        // shows that the red from the previous call is not carried over.
        cell = (JLabel) renderer.getTableCellRendererComponent(table, distance, false, false, 0, 1);
        assertEquals(table.getBackground(), cell.getBackground());
        assertEquals(table.getForeground(), cell.getForeground());
        assertEquals("2.302 \u00b5m", cell.getText());

        cell = (JLabel) renderer.getTableCellRendererComponent(table, distance, true, false, 0, 1);
        assertEquals(table.getSelectionBackground(), cell.getBackground());
    }
}
