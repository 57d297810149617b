/*
 * Shows a small progress dialog for measurement processing. progressUpdate stores the step count
 * and total, repaints the red bar and shows the message as the label text. exceptionReceived
 * reports the error in a dialog before closing, and batchProcessingComplete closes the dialog. The
 * inner bar reads the dialog's current and total fields each time it paints, so those two fields
 * are the state it shares with the dialog.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class BatchProgressDialog extends JDialog implements Runnable,
        StackMeasureProcessorListener, DistanceMeasureListener {

    private JLabel label;
    private int current = 0;
    /**
     * Starts at 1 so the bar paints as empty (0 / 1) before the first progressUpdate arrives.
     */
    private int total = 1;
    private ProgressBar progressBar = new ProgressBar(this);

    public BatchProgressDialog(final JDialog parent) {
        super(parent, "Processing Data...");
        setSize(300, 75);
        setLocationRelativeTo(parent);
        label = new JLabel("", SwingConstants.CENTER);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(label, BorderLayout.CENTER);
        getContentPane().add(progressBar, BorderLayout.SOUTH);
        Thread t = new Thread(this);
        t.start();
        // The window's close button does nothing, so the dialog is closed through
        // exceptionReceived or batchProcessingComplete.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setVisible(true);
    }

    public BatchProgressDialog(final JFrame parent) {
        super(parent, "Processing Data...");
        setSize(300, 75);
        setLocationRelativeTo(parent);
        label = new JLabel("", SwingConstants.CENTER);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(label, BorderLayout.CENTER);
        getContentPane().add(progressBar, BorderLayout.SOUTH);
        Thread t = new Thread(this);
        t.start();
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setVisible(true);
    }

    /**
     * Pause briefly and then finish
     */
    public void run() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException ie) {
        }
    }

    public void progressUpdate(int current, int total, String message) {
        this.current = current;
        this.total = total;
        progressBar.repaint();
        label.setText(message);
    }

    public void exceptionReceived(Exception e) {
        JOptionPane.showMessageDialog(this, e.getMessage(), "Error",
                JOptionPane.ERROR_MESSAGE);
        e.printStackTrace();
        setVisible(false);
        dispose();
    }

    /**
     * A single finished run leaves the dialog open; batchProcessingComplete is what closes it.
     */
    public void processingComplete() {
    }

    public void batchProcessingComplete() {
        setVisible(false);
        dispose();
    }

    /**
     * A progress bar for the user to know how much is done
     */
    private static class ProgressBar extends JPanel {

        final BatchProgressDialog owner;

        private ProgressBar(final BatchProgressDialog dialog) {
            owner = dialog;
        }

        public void paint(final Graphics g) {
            super.paint(g);
            g.setColor(Color.RED);
            // Fills the fraction current/total of the width in red: a 300 pixel wide bar with
            // current 3 and total 12 gets a 75 pixel fill. The float cast keeps the division from
            // truncating to 0 for every partial step.
            g.fillRect(0, 0, (int) (getWidth() * ((float) owner.current / owner.total)),
                    getHeight());
        }
    }
}
