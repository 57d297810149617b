/*
 * Builds the main results frame, a split layout with the spatial group table on the left and, on
 * the right, the distance table above the volume display. A menu bar saves results, changes
 * distance options and reopens the merged image. The volume display is added as a listener of both
 * the table and the distance display, so selections from either reach it. The nested menu holds
 * the window and reads and writes its private fields, so groupBy and measureFrom are shared state:
 * each radio item updates one of them and passes both to the distance set. Save commands get a
 * file from getSaveFile and report failures in a dialog.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.filechooser.FileFilter;

/**
 * The CombinedResultsWindow is a window which displays a table of spatial
 * groups, a display of the volume, and a list of distances between the
 * groups.
 */
public class CombinedResultsWindow extends JFrame {

    /**
     * The main splitter dividing the table from the other components
     */
    private JSplitPane leftRightPane;

    /**
     * The component on the right of the window
     */
    private JSplitPane topBottomPane;

    /**
     * The set of data
     */
    private final GroupCollection collection;

    /**
     * Constants telling the distance measures how to group the volumes in the
     * distances window
     */
    private int groupBy = DistanceMeasureSet.GROUP_BY_COLOUR;

    /**
     * Constants telling the distance measures which measure option to use in
     * the distances window
     */
    private int measureFrom = DistanceMeasureSet.MEASURE_BY_PIXEL;

    /**
     * The distance display showing all the distances between all the spatial
     * groups in the collection
     */
    private DistanceDisplay gdd;

    /**
     * Kept as a field, like vd, so the menu's close action can reach it after construction.
     */
    private SpatialResultsViewer srv = null;

    /**
     * Volume display in the lower right pane; it is the common listener of srv and gdd.
     */
    private VolumeDisplay vd = null;

    /**
     * Distance set the menu sends option changes to. groupBy is set by By Colour and Keep Separate;
     * measureFrom is set by Closest pixel and Centre of mass.
     */
    private DistanceMeasureSet dms = null;

    /**
     * Create a new results window for the list of data
     *
     * @param collection The data to show
     */
    public CombinedResultsWindow(GroupCollection collection) {
        this.collection = collection;
        setTitle("Stack Measure");
        // The window's close button ends the whole JVM, whereas File > Close disposes this window
        // and removes listeners without exiting.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // The menu is built before the fields below are set, but it only stores the window here
        // and reads its fields when an action fires.
        setJMenuBar(new ResultsMenu(this));
        setSize(800, 600);
        // Centres over the ImageJ main window; if IJ.getInstance() returns null, Swing centres the
        // frame on the screen instead.
        setLocationRelativeTo(IJ.getInstance());

        leftRightPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        topBottomPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

        leftRightPane.setRightComponent(topBottomPane);

        srv = new SpatialResultsViewer(collection);
        leftRightPane.setLeftComponent(srv);

        vd = new VolumeDisplay(collection);
        srv.addListener(vd);
        topBottomPane.setBottomComponent(vd);

        // dms starts with GROUP_BY_COLOUR and MEASURE_BY_PIXEL, matching the radio items
        // ResultsMenu selects by default. gdd builds its table model from dms, so later option
        // changes go through dms.
        dms = new DistanceMeasureSet(collection, groupBy, measureFrom);
        gdd = new DistanceDisplay(dms);
        topBottomPane.setTopComponent(gdd);
        gdd.addDistanceSelectionListener(vd);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(leftRightPane, BorderLayout.CENTER);

        setVisible(true);
        // Proportional divider locations only take effect once the panes have a real size, so they
        // are set after setVisible(true).
        leftRightPane.setDividerLocation(0.5);
        topBottomPane.setDividerLocation(0.5);

        // Show the composite image
        collection.getFiles().getMergedImage().show();
    }

    /**
     * Create the ResultsMenu which allows the user to save the data, and
     * change some of the display options.
     */
    private static class ResultsMenu extends JMenuBar implements ActionListener {

        /**
         * The owning window; actionPerformed reads and writes its private fields directly, which a
         * nested class may do.
         */
        final CombinedResultsWindow window;

        public ResultsMenu(CombinedResultsWindow window) {
            this.window = window;

            JMenu fileMenu = new JMenu("File");
            JMenu fileSave = new JMenu("Save");
            JMenuItem fileSaveSpatialHTML = new JMenuItem("Spatial Group " +
                    "Results HTML");
            fileSaveSpatialHTML.setActionCommand("save_spatial_html");
            fileSaveSpatialHTML.addActionListener(this);
            fileSave.add(fileSaveSpatialHTML);

            JMenuItem fileSaveSpatialText = new JMenuItem("Spatial Group " +
                    "Results Text");
            fileSaveSpatialText.setActionCommand("save_spatial_text");
            fileSaveSpatialText.addActionListener(this);
            fileSave.add(fileSaveSpatialText);

            JMenuItem fileSaveDistanceHTML = new JMenuItem("Distance Measures " +
                    "HTML");
            fileSaveDistanceHTML.setActionCommand("save_distance_html");
            fileSaveDistanceHTML.addActionListener(this);
            fileSave.add(fileSaveDistanceHTML);

            JMenuItem fileSaveDistanceText = new JMenuItem("Distance Measures " +
                    "Text");
            fileSaveDistanceText.setActionCommand("save_distance_text");
            fileSaveDistanceText.addActionListener(this);
            fileSave.add(fileSaveDistanceText);

            JMenuItem fileSaveCompositeImage = new JMenuItem("Composite Image");
            fileSaveCompositeImage.setActionCommand("save_image");
            fileSaveCompositeImage.addActionListener(this);
            fileSave.add(fileSaveCompositeImage);

            fileMenu.add(fileSave);
            fileMenu.addSeparator();

            JMenuItem fileClose = new JMenuItem("Close");
            fileClose.setActionCommand("close");
            fileClose.addActionListener(this);
            fileMenu.add(fileClose);
            add(fileMenu);

            JMenu measuresMenu = new JMenu("Measures");

            JMenu groupColours = new JMenu("Group Colours");
            JRadioButtonMenuItem groupColoursGroup = new JRadioButtonMenuItem("By Colour");
            groupColoursGroup.setActionCommand("group_colour");
            groupColoursGroup.addActionListener(this);
            groupColoursGroup.setSelected(true);
            groupColours.add(groupColoursGroup);
            JRadioButtonMenuItem groupColoursSeparate = new JRadioButtonMenuItem("Keep Separate");
            groupColoursSeparate.setActionCommand("group_separate");
            groupColoursSeparate.addActionListener(this);
            groupColours.add(groupColoursSeparate);
            // The ButtonGroup makes By Colour and Keep Separate mutually exclusive, and selecting
            // either fires its own action command.
            ButtonGroup b = new ButtonGroup();
            b.add(groupColoursGroup);
            b.add(groupColoursSeparate);
            measuresMenu.add(groupColours);

            JMenu measuresMeasureFrom = new JMenu("Measure from");
            JRadioButtonMenuItem measurePixel = new JRadioButtonMenuItem("Closest pixel");
            measurePixel.setActionCommand("measure_pixel");
            measurePixel.setSelected(true);
            measurePixel.addActionListener(this);
            measuresMeasureFrom.add(measurePixel);
            JRadioButtonMenuItem measureCentre = new JRadioButtonMenuItem("Centre of mass");
            measureCentre.setActionCommand("measure_centre");
            measureCentre.addActionListener(this);
            measuresMeasureFrom.add(measureCentre);
            ButtonGroup b2 = new ButtonGroup();
            b2.add(measurePixel);
            b2.add(measureCentre);
            measuresMenu.add(measuresMeasureFrom);

            add(measuresMenu);

            JMenu viewMenu = new JMenu("View");
            JMenuItem viewComposite = new JMenuItem("View Composite Image");
            viewComposite.setActionCommand("composite");
            viewComposite.addActionListener(this);
            viewMenu.add(viewComposite);
            add(viewMenu);
        }

        // Handle the menu actions
        public void actionPerformed(ActionEvent ae) {
            String command = ae.getActionCommand();
            if (command.equals("close")) {
                // setVisible(false) here hides the menu bar itself, while window.dispose()
                // releases the frame. dispose does not go through the default close operation, so
                // the application keeps running.
                setVisible(false);
                window.dispose();
                // The table and the 3D view registered with ImageJ; release them with the window.
                ImagePlus.removeImageListener(window.srv);
                ImagePlus.removeImageListener(window.vd);
            } else if (command.equals("group_separate")) {
                // Each option command changes only its own field and then sends both current
                // values, so the other choice is kept. For example, choosing Keep Separate while
                // Centre of mass is active sends GROUP_BY_SPATIAL with MEASURE_FROM_CENTRE.
                window.groupBy = DistanceMeasureSet.GROUP_BY_SPATIAL;
                window.dms.ChangeMeasureOptions(window.groupBy, window.measureFrom);

            } else if (command.equals("group_colour")) {
                window.groupBy = DistanceMeasureSet.GROUP_BY_COLOUR;
                window.dms.ChangeMeasureOptions(window.groupBy, window.measureFrom);

            } else if (command.equals("measure_pixel")) {
                window.measureFrom = DistanceMeasureSet.MEASURE_BY_PIXEL;
                window.dms.ChangeMeasureOptions(window.groupBy, window.measureFrom);

            } else if (command.equals("measure_centre")) {
                window.measureFrom = DistanceMeasureSet.MEASURE_FROM_CENTRE;
                window.dms.ChangeMeasureOptions(window.groupBy, window.measureFrom);

            } else if (command.equals("composite")) {
                // The merged image window is hidden and then shown again, not only shown.
                window.collection.getFiles().getMergedImage().hide();
                window.collection.getFiles().getMergedImage().show();

            } else if (command.equals("save_spatial_html")) {
                // getSaveFile returns null when the user cancels or declines to overwrite, and in
                // that case nothing is written.
                File f = getSaveFile(new String[]{"html", "htm"}, "HTML files");
                if (f != null) {
                    try {
                        window.collection.saveSpatialHTMLTable(f);
                    } catch (IOException e) {
                        JOptionPane.showMessageDialog(this, "Failed to save " +
                                "table: " + e.getMessage(), "Save error",
                                JOptionPane.ERROR_MESSAGE);
                        e.printStackTrace();
                    }
                }
            } else if (command.equals("save_spatial_text")) {
                File f = getSaveFile(new String[]{"txt"}, "Text files");
                if (f != null) {
                    try {
                        window.collection.saveSpatialTextTable(f);
                    } catch (IOException e) {
                        JOptionPane.showMessageDialog(this, "Failed to save " +
                                "table: " + e.getMessage(), "Save error",
                                JOptionPane.ERROR_MESSAGE);
                        e.printStackTrace();
                    }
                }
            } else if (command.equals("save_distance_html")) {
                File f = getSaveFile(new String[]{"html", "htm"}, "HTML files");
                if (f != null) {
                    try {
                        window.dms.saveHTMLTable(f);
                    } catch (IOException e) {
                        JOptionPane.showMessageDialog(this, "Failed to save " +
                                "table: " + e.getMessage(), "Save error",
                                JOptionPane.ERROR_MESSAGE);
                        e.printStackTrace();
                    }
                }
            } else if (command.equals("save_distance_text")) {
                File f = getSaveFile(new String[]{"txt"}, "Text files");
                if (f != null) {
                    try {
                        window.dms.saveTextTable(f);
                    } catch (IOException e) {
                        JOptionPane.showMessageDialog(this, "Failed to save " +
                                "table: " + e.getMessage(), "Save error",
                                JOptionPane.ERROR_MESSAGE);
                        e.printStackTrace();
                    }
                }
            } else if (command.equals("save_image")) {
                File f = getSaveFile(new String[]{"tiff", "tif"}, "TIFF files");
                if (f != null) {
                    try {
                        // The merged image is written as a TIFF stack to the absolute path. This
                        // branch catches any Exception, not only IOException.
                        FileSaver fs = new FileSaver(window.collection.getFiles().getMergedImage());
                        fs.saveAsTiffStack(f.getAbsolutePath());
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(this, "Failed to save " +
                                "table: " + e.getMessage(), "Save error",
                                JOptionPane.ERROR_MESSAGE);
                        e.printStackTrace();
                    }
                }
            } else {
                // Every action command set in the constructor is handled above, so this branch
                // only logs commands that none of those items produce.
                System.err.println("Unkown action '" + command + "'");
            }
        }

        /**
         * Open a dialog get get a save location off the user
         *
         * @param extensions  The extensions to check for
         * @param description The file type description
         * @return The selected file
         */
        private File getSaveFile(final String[] extensions, final String description) {
            JFileChooser chooser = new JFileChooser();
            chooser.setMultiSelectionEnabled(false);
            // The filter only changes which files the chooser lists. Directories always pass so
            // the user can navigate, and other files pass when their name ends with one of the
            // extensions, ignoring case.
            chooser.setFileFilter(new FileFilter() {
                public String getDescription() {
                    return description;
                }

                public boolean accept(File f) {
                    if (f.isDirectory()) return true;
                    for (int i = 0; i < extensions.length; ++i) {
                        if (f.getName().toLowerCase().endsWith(
                                extensions[i].toLowerCase())) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            int result = chooser.showSaveDialog(this);
            // Cancelling the dialog gives null, so the caller writes nothing.
            if (result == JFileChooser.CANCEL_OPTION) return null;
            File file = chooser.getSelectedFile();
            boolean extOK = false;
            // Uses the same case-insensitive suffix test as the filter. So 'DATA.HTM' keeps its
            // name, while 'results' becomes 'results.html' using extensions[0].
            for (int i = 0; i < extensions.length; ++i) {
                if (file.getName().toLowerCase().endsWith(extensions[i].toLowerCase())) {
                    extOK = true;
                    break;
                }
            }
            if (!extOK) {
                file = new File(file.getPath() + "." + extensions[0]);
            }
            // The overwrite check runs after the extension is added, so it tests the name that
            // will actually be written.
            if (file.exists()) {
                // Check overwrite
                int answer = JOptionPane.showOptionDialog(this, file.getName() +
                        " exists.  Do you want to overwrite the existing file?",
                        "Overwrite file?", JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE, null,
                        new String[]{"Overwrite and Save", "Cancel"},
                        "Overwrite and Save");
                // answer is the index of the chosen option, 0 for Overwrite and Save. Cancel (1)
                // or closing the dialog (CLOSED_OPTION, -1) both return null.
                if (answer != 0) return null;
            }
            return file;
        }
    }
}
