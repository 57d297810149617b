import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws a Color value as a cell filled with that colour and no text. Any other value is drawn as
 * its text on the table's own colours, or on the selection colours when selected; null is an
 * empty cell.
 */
public class ColorCellRenderer extends DefaultTableCellRenderer {

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // DefaultTableCellRenderer keeps a background set on it for every later cell, so the
        // colour of an earlier Color cell is dropped before each cell is drawn.
        setBackground(null);
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof Color) {
            setBackground((Color) value);
            setText("");
        }
        return this;
    }
}
