import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Core plug-in class.  In charge of displaying a list of input files the user
 * wants to search, options the user has specified and then initiating the
 * search process.
 */
public class StackMeasure_ extends JDialog implements PlugInFilter, ActionListener, PreferencesListener, FilesListener, StackMeasureProcessorListener{

    // Search result
    private GroupCollection collection;
    // Preferences coming from the preferences panel
    private StackMeasurePreferences prefs;
    // List of files from the file list panel
    private FileList fileList;
    // The button on the main window to kick off processing...
    private JButton runSearchButton;
    
    // State of preferences.  prefs without problems - ie prefsOK=true - means
    // that all is OK and the user is allowed to start searching.
    private boolean prefsOK;
    /**
     * Starts false, so the search button stays disabled until the file list reports it is usable.
     */
    private boolean filesOK;
    /**
     * True from Start Search until the search fails, so edits made meanwhile leave the button off.
     */
    private boolean searching = false;
    
    /**
     * We use this to determine what to do when the window is closed.
     */
    private static boolean launchedDirectly = false;
    
    public StackMeasure_(){
        prefs = new StackMeasurePreferences();
        fileList = new FileList();
        prefsOK = true;
        filesOK = false;
        setTitle("Stack Measurer");
        
        // Look and feel
        try{
           // If the system look and feel cannot be set, the default one stays in use.
           UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }catch(Exception e){}
        
        getContentPane().setLayout(new BorderLayout());
        
        // Preferences Panel
        PreferencesPanel optionsPanel = new PreferencesPanel(prefs);
        optionsPanel.addListener(this);
        getContentPane().add(optionsPanel, BorderLayout.EAST);
        
        // List of files panel
        FileListPanel filePanel = new FileListPanel(fileList);
        filePanel.addListener(this);
        getContentPane().add(filePanel, BorderLayout.CENTER);
        
        JPanel buttonPanel = new JPanel();
        JButton closeButton = new JButton("Close");
        closeButton.setActionCommand("close");
        closeButton.addActionListener(this);
        buttonPanel.add(closeButton);
        
        runSearchButton = new JButton("Start Search");
        runSearchButton.setActionCommand("search");
        runSearchButton.addActionListener(this);
        runSearchButton.setEnabled(false);
        buttonPanel.add(runSearchButton);
        
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        
        setSize(600, 300);
        setLocationRelativeTo(null);
        // Standalone, closing the window ends the JVM; a JDialog refuses EXIT_ON_CLOSE, so a
        // listener does it. Inside ImageJ it only disposes this dialog so the host keeps running.
        if (launchedDirectly) addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent e){ System.exit(0); }
        });
        else setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setVisible(true);
    }
    
    public void run(ImageProcessor ip){
        // We don't need any of this since we do our own window management and
        // get set info from the point of view of this as a GUI tool rather
        // than a simple PlugInFilter.
    }

    /**
     * NO_IMAGE_REQUIRED lets the plugin start with no open image; run(ip) then does nothing.
     */
    public int setup(String options, ImagePlus imagePlus){
        // We behave like an interactive program really.
        return PlugInFilter.NO_IMAGE_REQUIRED;
    }

    private void checkReady(){
        // Searching is allowed only while both the preferences and the file list are OK and no
        // search is running.
        if (prefsOK && filesOK && !searching) runSearchButton.setEnabled(true);
        else runSearchButton.setEnabled(false);
    }

    public void actionPerformed(ActionEvent ae){
        if (ae.getActionCommand().equals("close")) {
            setVisible(false);
            dispose();
        } else if (ae.getActionCommand().equals("search")){
            // Disabled for the whole run so a second search cannot start. Only exceptionReceived
            // enables it again; on success the window is disposed.
            runSearchButton.setEnabled(false);
            searching = true;
            // Each search builds a new collection from the current prefs and file list.
            collection = new GroupCollection(prefs, fileList);
            StackMeasureProcessor processor = new StackMeasureProcessor(collection);
            processor.addSparkMeasureProcessorListener(this);
            processor.addSparkMeasureProcessorListener(new ProgressDialog(this));
            processor.startProcessing(fileList);
        }else{
            System.err.println("Unknown action command '" + ae.getActionCommand() + "'");
        }
    }

    /**
     * This is called by the Java VM when launching the JAR - we instantiate
     * our class here.
     */
    public static void main(String [] args) {
        // Must be set before the constructor runs, since the constructor reads it to pick the
        // close operation.
        launchedDirectly = true;
        new StackMeasure_();
    }
    
    /**
     * Runs on the processing thread. It re-enables the button so the user can try again.
     */
    public void exceptionReceived(Exception e){
        e.printStackTrace();
        searching = false;
        runSearchButton.setEnabled(true);
    }
    
    /**
     * Opens the results window for the finished collection, then closes this dialog.
     */
    public void processingComplete(){
        // Display the results to the user
        new CombinedResultsWindow(collection);
        
        // Nothing more to do - this object should be destroyed
        setVisible(false);
        dispose();
    }
    
    public void progressUpdate(int current, int total, String message){
        // Implemented by the ProgressDialog class which registers to listen
        // to these events.
    }
    
    public void preferencesNotOK(){
        prefsOK = false;
        checkReady();
    }
    
    public void preferencesOK(){
        prefsOK = true;
        checkReady();
    }
    
    public void filesNotOK(){
        filesOK = false;
        checkReady();
    }
    
    public void filesOK(){
        filesOK = true;
        checkReady();
    }

}
