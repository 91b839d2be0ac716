/*
 * Selection listener that passes the Display given at construction to SettingsApp.choosePhraseFile
 * each time its widget is selected.
 */
package tw.torrevex.macos;

import org.mihalis.opal.utils.SimpleSelectionAdapter;

final class ImportPhraseFileAction extends SimpleSelectionAdapter {
    private org.eclipse.swt.widgets.Display display;

    ImportPhraseFileAction(final org.eclipse.swt.widgets.Display display) {
        this.display = display;
    }

    @Override
    public final void handle() {
        SettingsApp.choosePhraseFile(this.display);
    }
}
