/*
 * Shows editable fields for the shared preferences, each filled from the current values, and
 * validates them after every key release. Validation parses all the fields and writes them
 * straight into the preferences object. It then tells each registered listener whether the values
 * were accepted or rejected.
 */
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PreferencesPanel extends JPanel implements KeyListener {
	private StackMeasurePreferences	prefs;
	private JTextField				hueFlexibilityArea;
	private JTextField				minIntensityArea;
	private JTextField				minPixelsArea;
	private JTextField				pixelDistanceArea;
	private JTextField				stackDistanceArea;
	private Vector					listeners;
	
	public PreferencesPanel(StackMeasurePreferences prefs) {
		listeners = new Vector();
		this.prefs = prefs;
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		// Labels go in column 1 and fields in column 2; the title row gets a small vertical weight
		// so the field rows take most of the extra height.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx=1;
		gbc.gridy=1;
		gbc.weightx=0.5;
		gbc.weighty=0.01;
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridwidth=1;
		add(new JLabel("Preferences", JLabel.CENTER), gbc);
		gbc.gridy++;
		gbc.weighty = 0.5;
		add(new JLabel("Min Intensity (%)"), gbc);
		gbc.gridx++;
		minIntensityArea = new JTextField(String.valueOf(prefs.minIntensity()));
		minIntensityArea.addKeyListener(this);
		add(minIntensityArea, gbc);
		gbc.gridx=1;
		gbc.gridy++;
		add(new JLabel("Hue Flexibility (%)"), gbc);
		gbc.gridx++;
		hueFlexibilityArea = new JTextField(String.valueOf(prefs.hueFlexibility()));
		hueFlexibilityArea.addKeyListener(this);
		add(hueFlexibilityArea, gbc);
		gbc.gridx=1;
		gbc.gridy++;
		add(new JLabel("Min pixels per group"), gbc);
		gbc.gridx++;
		minPixelsArea = new JTextField(String.valueOf(prefs.minPixels()));
		minPixelsArea.addKeyListener(this);
		add(minPixelsArea, gbc);
		gbc.gridx=1;
		gbc.gridy++;
		add(new JLabel("Distance between pixels (\u00B5m)"), gbc);
		gbc.gridx++;
		pixelDistanceArea = new JTextField(String.valueOf(prefs.pixelDistance()));
		pixelDistanceArea.addKeyListener(this);
		add(pixelDistanceArea, gbc);
		gbc.gridx=1;
		gbc.gridy++;
		add(new JLabel("Distance between stacks (\u00B5m)"), gbc);
		gbc.gridx++;
		stackDistanceArea = new JTextField(String.valueOf(prefs.stackDistance()));
		stackDistanceArea.addKeyListener(this);
		add(stackDistanceArea, gbc);
	}
	public void addListener(PreferencesListener l) {
		// Duplicates are ignored, so each listener is notified once per check.
		if (!listeners.contains(l))
			listeners.add(l);
	}
	public void removeListener(PreferencesListener l) {
		if (listeners.contains(l))
			listeners.remove(l);
	}
	private void preferencesOK() {
		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			PreferencesListener l = (PreferencesListener)e.nextElement();
			l.preferencesOK();
		}
	}
	private void preferencesNotOK() {
		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			PreferencesListener l = (PreferencesListener)e.nextElement();
			l.preferencesNotOK();
		}
	}

	public void checkReady() {
		// Only these two fields are checked for emptiness; an empty min pixels or distance field
		// is caught later, when parsing fails.
		if (minIntensityArea.getText().length()==0 || hueFlexibilityArea.getText().length()==0) {
			preferencesNotOK();
			return;
		}
		// The setters run in order, so a failure on a later field leaves the earlier fields
		// already stored in prefs.
		try {
			prefs.setMinIntensity(Integer.parseInt(minIntensityArea.getText()));
			prefs.setHueFlexibility(Integer.parseInt(hueFlexibilityArea.getText()));
			prefs.setMinPixels(Integer.parseInt(minPixelsArea.getText()));
			prefs.setPixelDistance(Double.parseDouble(pixelDistanceArea.getText()));
			prefs.setStackDistance(Double.parseDouble(stackDistanceArea.getText()));
		} catch (NumberFormatException e) {
			preferencesNotOK();
			return;
		} catch (IllegalArgumentException e) {
			preferencesNotOK();
			return;
		}
		preferencesOK();
	}

	public void keyPressed(KeyEvent arg0) {		
	}
	/**
	 * By the time the key is released, the field's text already reflects the typed key.
	 */
	public void keyReleased(KeyEvent arg0) {
		checkReady();
	}
	public void keyTyped(KeyEvent arg0) {		
	}
}
