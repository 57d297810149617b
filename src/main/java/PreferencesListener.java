/**
 * Callbacks reporting whether the preferences panel's current field values were accepted.
 */
public interface PreferencesListener {
	public void preferencesOK();
	public void preferencesNotOK();
}
