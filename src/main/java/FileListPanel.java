/*
 * Swing panel that lets the user pick image files into a FileList and remove selected ones. It
 * tells FilesListeners whether any file remains. The table shows the list's model, with column 1
 * drawn by ColorCellRenderer. Both buttons go through actionPerformed, which afterwards reports
 * filesOK if at least one file is listed and filesNotOK otherwise, except when the file dialog is
 * cancelled.
 */
import ij.ImagePlus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;

public class FileListPanel extends JPanel implements ActionListener {
    private FileList list;
    private JButton addButton, deleteButton;
    private JTable table;
    private Vector<FilesListener> listeners = new Vector<FilesListener>();
    
    public FileListPanel(FileList list) {
        super();
        this.list = list;
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        add(new JLabel("Files to Process", JLabel.CENTER), BorderLayout.NORTH);
        table = new JTable(list.getTableModel());
        table.getColumnModel().getColumn(1).setCellRenderer(new ColorCellRenderer());
        add(new JScrollPane(table), BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel();
        addButton = new JButton("Add files");
        addButton.addActionListener(this);
        addButton.setActionCommand("add");
        buttonPanel.add(addButton);
        deleteButton = new JButton("Delete");
        deleteButton.addActionListener(this);
        deleteButton.setActionCommand("delete");
        buttonPanel.add(deleteButton);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    public void addListener(FilesListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(FilesListener l) {
        if (listeners.contains(l)) {
            listeners.remove(l);
        }
    }

    private void filesOK() {
        Enumeration<FilesListener> e = listeners.elements();
        while (e.hasMoreElements()) {
            e.nextElement().filesOK();
        }
    }

    private void filesNotOK() {
        Enumeration<FilesListener> e = listeners.elements();
        while (e.hasMoreElements()) {
            e.nextElement().filesNotOK();
        }
    }

    public void actionPerformed(ActionEvent ae) {
        if (ae.getActionCommand().equals("add")) {
            JFileChooser chooser = new JFileChooser();
            chooser.setMultiSelectionEnabled(true);
            chooser.setFileFilter(new FileFilter() {
                public String getDescription() { return "Image Files"; }
                // Accepts directories and files ending in .tif, .tiff or .lsm, in any letter case.
                public boolean accept(File f) {
                    if ( !(f.isDirectory() ||
                            f.getName().toLowerCase().endsWith(".tiff") ||
                            f.getName().toLowerCase().endsWith(".tif") ||
                            f.getName().toLowerCase().endsWith(".lsm")) ) {
                        return false;
                    } else {
                        return true;
                    }
                }
            });
            int result = chooser.showOpenDialog(this);
            // A cancelled dialog returns before the listeners are told anything.
            if (result == JFileChooser.CANCEL_OPTION) {
                return;
            }
            File[] files = chooser.getSelectedFiles();
            for (int f=0; f<files.length; f++) {
                try {
                    // An LSM file can yield several images, and each is added as its own entry
                    // sharing the same File. If one is rejected, the images after it in that file
                    // are skipped.
                    if (files[f].getName().toLowerCase().endsWith(".lsm")) {
                        LSM_Reader lsmReader = new LSM_Reader();
                        ImagePlus[] ips = lsmReader.open(files[f].getParent(), files[f].getName(), false, false);
                        for (int i=0; i<ips.length; i++) {
                            list.addFile(new StackMeasureFile(files[f], ips[i]));
                        }
                    } else {
                        list.addFile(new StackMeasureFile(files[f]));
                    }
                } catch (IllegalArgumentException e) {
                    JOptionPane.showMessageDialog(this, e.getMessage(), "Error adding image", JOptionPane.ERROR_MESSAGE);
                }
            }
        } else if (ae.getActionCommand().equals("delete")) {
            int[] rows = table.getSelectedRows();
            // The file objects are collected before any removal, because removing a row shifts the
            // indices of the rows after it.
            StackMeasureFile[] filesToDelete = new StackMeasureFile[rows.length];
            for (int r=0; r<rows.length; r++) {
                filesToDelete[r] = (StackMeasureFile) table.getModel().getValueAt(rows[r], 0);
            }
            for (int f=0; f<filesToDelete.length; f++) {
                list.removeFile(filesToDelete[f]);
            }
        }
        // Runs for every command, so listeners hear the list's state even when nothing changed.
        if (list.getFileCount() > 0) {
            filesOK();
        } else {
            filesNotOK();
        }
    }
}
