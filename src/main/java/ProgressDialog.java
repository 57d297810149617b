/*
 * Shows a non-modal progress window with a message and a red bar while processing runs elsewhere.
 * Processing code reports through the listener methods: progressUpdate sets the bar fraction and
 * the message. Either processingComplete or exceptionReceived then hides and disposes the window.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class ProgressDialog extends JDialog implements Runnable, StackMeasureProcessorListener {
	private JLabel	label;
	private int		current = 0;
	/**
	 * Starts at 1 so the bar draws 0 of 1, which is empty, before the first update.
	 */
	private int		total = 1;
	private ProgressBar	progressBar = new ProgressBar(this);
	
	public ProgressDialog(JDialog parent) {
		super(parent, "Processing Data...");
		setSize(300, 75);
		setLocationRelativeTo(parent);
		label = new JLabel("", JLabel.CENTER);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(label, BorderLayout.CENTER);
		getContentPane().add(progressBar, BorderLayout.SOUTH);
		Thread t = new Thread(this);
		t.start();
		// The user cannot close the window; only the two finishing callbacks remove it.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// super(parent, title) makes a non-modal dialog, so this returns without blocking the
		// caller.
		setVisible(true);
	}
	public ProgressDialog(JFrame parent) {
		super(parent, "Processing Data...");
		setSize(300, 75);
		setLocationRelativeTo(parent);
		label = new JLabel("", JLabel.CENTER);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(label, BorderLayout.CENTER);
		getContentPane().add(progressBar, BorderLayout.SOUTH);
		Thread t = new Thread(this);
		t.start();
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setVisible(true);
	}
	public void run() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {			
		}
	}
	public void progressUpdate(int current, int total, String message) {
		this.current = current;
		this.total = total;
		progressBar.repaint();
		label.setText(message);
	}
	public void exceptionReceived(Exception e) {
		// Shows the error message and prints the stack trace, then closes the dialog the same way
		// processingComplete does.
		JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		e.printStackTrace();
		setVisible(false);
		dispose();
	}
	public void processingComplete() {
		setVisible(false);
		dispose();
	}
	private static class ProgressBar extends JPanel {
		final ProgressDialog dialog;
		private ProgressBar(ProgressDialog dialog) {
			this.dialog=dialog;
		}
		public void paint(Graphics g) {
			super.paint(g);
			g.setColor(Color.RED);
			// The filled width scales with current/total, e.g. a 300-pixel bar at 1 of 4 fills 75
			// pixels.
			g.fillRect(0, 0, (int)(getWidth()*((float)dialog.current/dialog.total)), getHeight());
		}
	}
}
