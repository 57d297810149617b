/*
 * Checks that PreferencesPanel reports through its listener whether all five text fields hold
 * valid values each time checkReady runs, and that a valid set of values ends up in the
 * StackMeasurePreferences it was given.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Test;

public class PreferencesPanelTest {

    @Test
    public void checkReadyReportsWhetherEveryFieldIsValid() {
        StackMeasurePreferences prefs = new StackMeasurePreferences();
        PreferencesPanel panel = new PreferencesPanel(prefs);
        final List<Boolean> reports = new ArrayList<Boolean>();
        panel.addListener(new PreferencesListener() {
            public void preferencesOK() {
                reports.add(true);
            }

            public void preferencesNotOK() {
                reports.add(false);
            }
        });
        // Min Intensity, Hue Flexibility, Min pixels, pixel distance, stack distance.
        List<JTextField> fields = new ArrayList<JTextField>();
        // The fields are collected in component order, which the test relies on to pick each field
        // by index.
        for (Component c : panel.getComponents()) {
            if (c instanceof JTextField) fields.add((JTextField) c);
        }

        // Five calls must give exactly five reports: the defaults pass, then an empty intensity,
        // an intensity of 101 and a pixel distance of "a" each fail, and the final valid set
        // passes.
        panel.checkReady();
        fields.get(0).setText("");
        panel.checkReady();
        fields.get(0).setText("101");
        panel.checkReady();
        fields.get(0).setText("30");
        fields.get(3).setText("a");
        panel.checkReady();
        String[] valid = {"30", "15", "5", "0.2", "0.6"};
        for (int i = 0; i < valid.length; i++) fields.get(i).setText(valid[i]);
        panel.checkReady();

        assertEquals("[true, false, false, false, true]", reports.toString());
        // The valid values are written into the preferences the panel was built with.
        assertEquals("30 15 5 0.2 0.6", prefs.minIntensity() + " " + prefs.hueFlexibility() + " " + prefs.minPixels()
                + " " + prefs.pixelDistance() + " " + prefs.stackDistance());
    }
}
