package tw.torrevex.macos;

import org.mihalis.opal.preferenceWindow.PreferenceWindow;
import org.mihalis.opal.preferenceWindow.enabler.Enabler;
import org.mihalis.opal.preferenceWindow.widgets.PWCombo;

final class KeyboardLayoutValidator extends Enabler {
	private PreferenceWindow settings;
	private PWCombo widgetList;

	KeyboardLayoutValidator(String name, PreferenceWindow settings,
			PWCombo widgetList) {
		super(name);
		this.settings = settings;
		this.widgetList = widgetList;
	}

	@Override
	public final boolean isEnabled() {
		String mapping = (String) settings.getValueFor("keyboardLayout");
		boolean valid = !mapping.equals("\u501a\u592926\u9375\uff08\u5fd8\u5f6226\u9375\uff09")
				&& !mapping.equals("");
		org.eclipse.swt.widgets.Combo candidate;
		if (!valid && (candidate = (org.eclipse.swt.widgets.Combo) widgetList.getControls().get(1)) != null
				&& !candidate.isDisposed()) {
			candidate.select(1);
		}
		return valid;
	}
}
