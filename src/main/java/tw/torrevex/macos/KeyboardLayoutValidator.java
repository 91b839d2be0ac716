/*
 * Opal preference-window enabler that reports enabled unless the "keyboardLayout" value is empty
 * or equals one fixed layout name; in that disabled case it also forces the full-form combo to its
 * second entry.
 */
package tw.torrevex.macos;

import org.mihalis.opal.preferenceWindow.PreferenceWindow;
import org.mihalis.opal.preferenceWindow.enabler.Enabler;
import org.mihalis.opal.preferenceWindow.widgets.PWCombo;

final class KeyboardLayoutValidator extends Enabler {
	private PreferenceWindow settings;
	private PWCombo fullFormField;

	KeyboardLayoutValidator(String key, PreferenceWindow settings,
			PWCombo fullFormField) {
		super(key);
		this.settings = settings;
		this.fullFormField = fullFormField;
	}

	@Override
	public final boolean isEnabled() {
		String layout = (String) settings.getValueFor("keyboardLayout");
		boolean valid = !layout.equals("\u501a\u592926\u9375\uff08\u5fd8\u5f6226\u9375\uff09")
				&& !layout.equals("");
		org.eclipse.swt.widgets.Combo combo;
		// The combo is the second control of the full-form field, and it is touched only while not
		// disposed, since SWT throws on disposed widgets.
		if (!valid && (combo = (org.eclipse.swt.widgets.Combo) fullFormField.getControls().get(1)) != null
				&& !combo.isDisposed()) {
			combo.select(1);
		}
		return valid;
	}
}
