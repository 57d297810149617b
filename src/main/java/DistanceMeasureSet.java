/*
 * Computes pairwise distances between the groups of a GroupCollection on a background thread, and
 * exposes them as a Swing table and as HTML or tab-separated files. The constructor and
 * ChangeMeasureOptions size a square matrix to the chosen kind of group and then start run().
 * run() fills the upper triangle one measure at a time, reports progress to listeners and queues
 * table refreshes. The model reads that shared matrix live, so a partly filled table shows empty
 * cells, and both save methods walk the model. Two volatile flags let a caller stop a running
 * calculation before restarting it.
 */
import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class DistanceMeasureSet implements Runnable {
    /**
     * Both arrays are taken once from the collection. The matrix is sized from one of them,
     * depending on groupBy, and the model's header cells index into that same array.
     */
    private final ColourGroup[] colourGroups;
    private final SpatialGroup[] spatialGroups;
    /**
     * Written by the worker thread and read by the table model. Only cells whose column index is
     * at least the row index are ever filled; the rest stay null. Replaced with a new array on
     * each options change.
     */
    private DistanceMeasure[][] distances;
    private final GroupCollection collection;
    private DistanceTableModel model;
    /**
     * Shared between the calling thread and the worker thread. stopCalculating asks run() to quit
     * after its current measure. isCalculating is true from just before a thread starts until
     * run() finishes or stops.
     */
    private volatile boolean stopCalculating = false;
    private volatile boolean isCalculating = false;
    /**
     * groupBy and measureFrom hold the constants below. totalMeasures and calculationProgress are
     * reset at the start of each run and passed to progress listeners.
     */
    private int groupBy, measureFrom, totalMeasures, calculationProgress;
    private Vector<DistanceMeasureListener> listeners = new Vector<DistanceMeasureListener>();
    // Table listeners repaint Swing components, so the worker fires its changes on the event thread.
    private final Runnable fireDataChanged = new Runnable() {
        public void run() {
            model.fireTableDataChanged();
        }
    };
    
    /**
     * The first pair chooses which groups form the matrix axes, and the second chooses how each
     * distance is measured. The constructor rejects any other value.
     */
    public static final int GROUP_BY_COLOUR = 1;
    public static final int GROUP_BY_SPATIAL = 2;
    public static final int MEASURE_BY_PIXEL = 3;
    public static final int MEASURE_FROM_CENTRE = 4;
    
    /**
     * Both options are validated before anything is stored, so a bad value throws before a thread
     * exists. The calculation starts at once, so listeners added after construction may miss the
     * earliest progress updates.
     */
    public DistanceMeasureSet(GroupCollection collection, int groupBy, int measureFrom) {
        this.groupBy = groupBy;
        this.measureFrom = measureFrom;
        if (!(groupBy == GROUP_BY_COLOUR || groupBy == GROUP_BY_SPATIAL)) {
            throw new IllegalArgumentException("Group by value not allowed");
        }
        if (!(measureFrom == MEASURE_BY_PIXEL || measureFrom == MEASURE_FROM_CENTRE)) {
            throw new IllegalArgumentException("Measure from value not allowed");
        }
        this.collection = collection;
        colourGroups = collection.getColourGroups();
        spatialGroups = collection.getSpatialGroups();
        if (groupBy == GROUP_BY_COLOUR) {
            distances = new DistanceMeasure[colourGroups.length][colourGroups.length];
        } else {
            distances = new DistanceMeasure[spatialGroups.length][spatialGroups.length];
        }
        // The model must exist before the thread starts, because run() queues fireDataChanged,
        // which calls it.
        model = new DistanceTableModel(this);
        isCalculating = true;
        Thread t = new Thread(this);
        t.start();
    }
    
    /**
     * Null and duplicate listeners are ignored. Listeners are called from the worker thread, not
     * the event thread.
     */
    public void addListener(DistanceMeasureListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }
    
    public void removeListener(DistanceMeasureListener l) {
        if (l != null && listeners.contains(l)) {
            listeners.remove(l);
        }
    }
    
    /**
     * If a calculation is running, this raises the stop flag and waits until run() clears it or
     * ends. run() checks the flag only after finishing each measure, so the wait can last up to one
     * measure plus its pause. The new options are not range-checked here.
     */
    public void ChangeMeasureOptions(int groupBy, int measureFrom) {
        if (isCalculating) {
            stopCalculating = true;
            while (stopCalculating && isCalculating) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            // A run that ended before seeing the flag leaves it raised for the next run.
            stopCalculating = false;
        }
        this.groupBy = groupBy;
        this.measureFrom = measureFrom;
        // A new matrix drops all results from the old options. The structure-change event is
        // needed because the group count, and so the column count, can differ between colour and
        // spatial grouping.
        if (groupBy == GROUP_BY_COLOUR) {
            distances = new DistanceMeasure[colourGroups.length][colourGroups.length];
        } else {
            distances = new DistanceMeasure[spatialGroups.length][spatialGroups.length];
        }
        model.fireTableStructureChanged();
        // Set before the thread starts, as in the constructor, so that a caller polling
        // isCalculating() straight after this call sees true.
        isCalculating = true;
        Thread t = new Thread(this);
        t.start();
    }
    
    public TableModel getTableModel() {
        return model;
    }
    
    public GroupCollection getCollection() {
        return collection;
    }
    
    public boolean isCalculating() {
        return isCalculating;
    }
    
    /**
     * Column headers come from the model's getColumnName, which it does not override, so they are
     * AbstractTableModel's default lettered names. Colour cells become hex-coloured swatches, and
     * distances print rounded with a micrometre sign. Cells not yet calculated are written empty,
     * and any other cell type aborts with an IOException.
     */
    public void saveHTMLTable(File file) throws IOException {
        PrintWriter p = new PrintWriter(new FileWriter(file));
        p.println("<html>");
        p.println("<head>");
        p.println("<title>Distances</title>");
        p.println("<style type=\"text/css\">");
        p.println("td {");
        p.println("border-style:solid;");
        p.println("border-width: 1px;");
        p.println("}");
        p.println("</style>");
        p.println("</head>");
        p.println("<body>");
        p.println("<h1>Distances</h1>");
        p.println("<table>");
        if (groupBy == GROUP_BY_COLOUR) {
            p.println("<h2>Spatial Groups of similar colour were merged</h2>");
        } else {
            p.println("<h2>All Spatial Groups are shown separately</h2>");
        }
        if (measureFrom == MEASURE_BY_PIXEL) {
            p.println("<h2>Measures are the closest 2 pixels</h2>");
        } else {
            p.println("<h2>Measures are from the centre of mass of each spatial group</h2>");
        }
        p.println("<tr>");
        for (int c = 0; c < model.getColumnCount(); c++) {
            p.println("<th>" + model.getColumnName(c) + "</th>");
        }
        p.println("</tr>");
        for (int r = 0; r < model.getRowCount(); r++) {
            p.println("<tr>");
            for (int c = 0; c < model.getColumnCount(); c++) {
                Object o = model.getValueAt(r, c);
                if (o == null) {
                    p.println("<td></td>");
                } else if (o instanceof Color) {
                    Color col = (Color) o;
                    p.println("<td style=\"background:" + getHexString(col) + "\"><pre>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</pre></td>");
                } else if (o instanceof DistanceMeasure) {
                    DistanceMeasure d = (DistanceMeasure) o;
                    p.println("<td>" + d.roundedDistance() + "&micro;m</td>");
                } else {
                    throw new IOException("Don't know how to print " + o.getClass());
                }
            }
            p.println("</tr>");
        }
        p.println("</table></body></html>");
        p.close();
    }

    
    /**
     * Writes two '#' lines recording the grouping and the measure mode, then one tab-separated
     * line per model row. The top-left cell is null, so the first table line begins with a tab.
     * Header cells are written as the group's file name and average hue rather than as a colour.
     */
    public void saveTextTable(File file) throws IOException {
        PrintWriter p = new PrintWriter(new FileWriter(file));
        if (groupBy == GROUP_BY_COLOUR) {
            p.println("#merged=1");
        } else {
            p.println("#merged=0");
        }
        if (measureFrom == MEASURE_BY_PIXEL) {
            p.println("#measure=pixel");
        } else {
            p.println("#measure=centre");
        }

        for (int r=0; r<model.getRowCount(); r++) {
            for (int c=0; c<model.getColumnCount(); c++) {
                if (c !=0) {
                    p.print("\t");
                }
                Object o = model.getValueAt(r, c);
                if (o == null) {
                    // empty cells are left blank
                } else if (o instanceof Color) {
                    // Header cells map back to a group index: in row 0 the column gives it, and in
                    // column 0 the row does. For example, row 0, column 3 gives index 2, and row
                    // 2, column 0 gives index 1.
                    int index=c-1;
                    if (index == -1) {
                        index=r-1;
                    }
                    if (groupBy == GROUP_BY_COLOUR) {
                        // A colour group is described by the average hue of its first spatial
                        // group, so it needs at least one spatial group.
                        p.print(colourGroups[index].getFile().name()+":"+colourGroups[index].getSpatialGroups()[0].getAverageHue());
                    } else {
                        p.print(spatialGroups[index].getFile().name()+":"+spatialGroups[index].getAverageHue());
                    }
                } else if (o instanceof DistanceMeasure) {
                    DistanceMeasure d = (DistanceMeasure) o;
                    p.print(d.roundedDistance());
                } else {
                    throw new IOException("Don't know how to print "+o.getClass());
                }
            }
            // Rows end with a bare newline whatever the platform.
            p.print("\n");
        }
        p.close();
    }
    
    /**
     * Builds a CSS colour of the form #rrggbb, padding each channel to two hex digits. For
     * example, red 10, green 255 and blue 0 give #0aff00.
     */
    private String getHexString(Color c) {
        StringBuffer b = new StringBuffer("#");
        int i = c.getRed();
        String s = Integer.toHexString(i);
        if (s.length() ==1) {
            b.append("0");
        }
        b.append(s);

        i = c.getGreen();
        s = Integer.toHexString(i);
        if (s.length() ==1) {
            b.append("0");
        }
        b.append(s);

        i = c.getBlue();
        s = Integer.toHexString(i);
        if (s.length() ==1) {
            b.append("0");
        }
        b.append(s);

        return b.toString();
    }
    
    /**
     * Fills distances[i][j] for every j >= i. For each measure it counts it, tells listeners,
     * computes it and queues a table refresh. The stop flag is checked once after each measure.
     * The loop pauses 20 ms per measure for colour groups or 2 ms for spatial groups, plus 10 ms
     * per row.
     */
    public void run() {
        System.out.println("Starting to calculate distances");

        calculationProgress = 0;
        isCalculating = true;
        
        if (groupBy == GROUP_BY_COLOUR) {
            // n groups need n(n+1)/2 measures, including each group against itself. For 4 groups
            // that is 1+2+3+4 = 10.
            totalMeasures = 0;
            for (int i=0; i<colourGroups.length; i++) {
                totalMeasures += i + 1;
            }
            for (int i=0; i<colourGroups.length; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // ignore
                }
                for (int j=i; j<colourGroups.length; j++) {
                    calculationProgress++;
                    // Progress is reported before the measure is taken, so the count already
                    // includes the one about to be computed.
                    Enumeration<DistanceMeasureListener> e = listeners.elements();
                    while (e.hasMoreElements()) {
                        e.nextElement().progressUpdate(calculationProgress, totalMeasures, "Done "+calculationProgress+" out of "+totalMeasures+" measures");
                    }
                    if (measureFrom == MEASURE_BY_PIXEL) {
                        distances[i][j] = colourGroups[i].getClosestDistance(colourGroups[j]);
                    } else {
                        distances[i][j] = colourGroups[i].getCentralDistance(colourGroups[j]);
                    }
                    // One whole-table refresh is queued per measure, so the table shows each
                    // result as it arrives.
                    SwingUtilities.invokeLater(fireDataChanged);
                    
                    try {
                        // On a stop request the flag is cleared here, which ends the wait loop in
                        // ChangeMeasureOptions. Cells not yet reached stay null.
                        if (stopCalculating) {
                            System.out.println("We've dissapeared.  Better stop calculating");
                            stopCalculating = false;
                            isCalculating = false;
                            return;
                        }
                        Thread.sleep(20);
                    } catch (InterruptedException e1) {
                        // ignore
                    }
                }
            }
        } else {
            totalMeasures = 0;
            for (int i=0; i<spatialGroups.length; i++) {
                totalMeasures += i + 1;
            }
            // Here measureFrom is tested once per row rather than once per measure. The two inner
            // loops differ only in which distance method they call.
            for (int i=0; i<spatialGroups.length; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // ignore
                }
                if (measureFrom == MEASURE_BY_PIXEL) {
                    for (int j=i; j<spatialGroups.length; j++) {
                        calculationProgress++;
                        Enumeration<DistanceMeasureListener> e = listeners.elements();
                        while (e.hasMoreElements()) {
                            e.nextElement().progressUpdate(calculationProgress, totalMeasures, "Done "+calculationProgress+" out of "+totalMeasures+" measures");
                        }
                        distances[i][j] = spatialGroups[i].getClosestDistance(spatialGroups[j]);
                        SwingUtilities.invokeLater(fireDataChanged);

                    try {
                        if (stopCalculating) {
                            System.out.println("We've dissapeared.  Better stop calculating");
                            stopCalculating = false;
                            isCalculating = false;
                            return;
                        }
                        Thread.sleep(2);
                    } catch (InterruptedException e1) {
                        // ignore
                    }
                    }
                } else {
                    for (int j=i; j<spatialGroups.length; j++) {
                        calculationProgress++;
                        Enumeration<DistanceMeasureListener> e = listeners.elements();
                        while (e.hasMoreElements()) {
                            e.nextElement().progressUpdate(calculationProgress, totalMeasures, "Done "+calculationProgress+" out of "+totalMeasures+" measures");
                        }
                        distances[i][j] = spatialGroups[i].getCentralDistance(spatialGroups[j]);
                        SwingUtilities.invokeLater(fireDataChanged);
                        
                        try {
                            if (stopCalculating) {
                                System.out.println("We've dissapeared.  Better stop calculating");
                                stopCalculating = false;
                                isCalculating = false;
                                return;
                            }
                            Thread.sleep(2);
                        } catch (InterruptedException e1) {
                            // ignore
                        }
                    }
                }
            }
        }
        // Reached only after every measure is done. A stopped run has already cleared this flag.
        isCalculating = false;
    }
    
    /**
     * Presents the matrix with an extra header row and column. Cell (0,0) is null, the other
     * header cells return the Color of the group at index minus one, and every other cell (r,c)
     * returns distances[r-1][c-1]. Row and column counts are read from the current matrix on each
     * call.
     */
    private static class DistanceTableModel extends AbstractTableModel {
        final DistanceMeasureSet measureSet;
        private DistanceTableModel(DistanceMeasureSet set) {
            measureSet = set;
        }
        
        public int getColumnCount() {
            return measureSet.distances.length + 1;
        }
        
        public int getRowCount() {
            return measureSet.distances.length + 1;
        }
        
        public Object getValueAt(int row, int col) {
            if (row == 0) {
                if (col == 0) {
                    return null;
                } else if (measureSet.groupBy == GROUP_BY_COLOUR) {
                    // Colour groups are shown by their average colour, and spatial groups by their
                    // brightest colour.
                    return measureSet.colourGroups[col-1].getAverageColor();
                } else {
                    return measureSet.spatialGroups[col-1].getBrightestColor();
                }
            } else {
                if (col == 0) {
                    if (measureSet.groupBy == GROUP_BY_COLOUR) {
                        return measureSet.colourGroups[row-1].getAverageColor();
                    } else {
                        return measureSet.spatialGroups[row-1].getBrightestColor();
                    }
                } else {
                    // Null below the diagonal and for measures not yet calculated.
                    return measureSet.distances[row-1][col-1];
                }
            }        
        }
    }
}
