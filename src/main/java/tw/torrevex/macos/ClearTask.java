/*
 * Runs on the UI thread after sign-out: it empties the action's tab, adds the contact section
 * again and rebuilds the tab so the change appears.
 */
package tw.torrevex.macos;

final class ClearTask implements Runnable {
    private ClearAction action;

    ClearTask(final ClearAction action) {
        this.action = action;
    }

    @Override
    public final void run() {
        this.action.tab.clear();
        SettingsApp.addContactSection(this.action.display, this.action.tab);
        this.action.tab.rebuild();
    }
}
