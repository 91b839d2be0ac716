/*
 * Selection listener that passes the Display given at construction to
 * SettingsApp.choosePhraseDatabase each time its widget is selected.
 */
package tw.torrevex.macos;

import org.mihalis.opal.utils.SimpleSelectionAdapter;

final class ImportPhraseDatabaseAction extends SimpleSelectionAdapter {
    private org.eclipse.swt.widgets.Display display;

    ImportPhraseDatabaseAction(final org.eclipse.swt.widgets.Display display) {
        this.display = display;
    }

    @Override
    public final void handle() {
        SettingsApp.choosePhraseDatabase(this.display);
    }
}
