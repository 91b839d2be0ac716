/*
 * Thread body for CloudSyncAction; it passes the action's tab to SettingsApp.signInWithGoogle.
 */
package tw.torrevex.macos;

final class CloudSyncTask implements Runnable {
    private CloudSyncAction action;

    CloudSyncTask(final CloudSyncAction action) {
        this.action = action;
    }

    @Override
    public final void run() {
        SettingsApp.signInWithGoogle(this.action.tab);
    }
}
