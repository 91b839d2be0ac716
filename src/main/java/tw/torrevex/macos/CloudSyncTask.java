package tw.torrevex.macos;

final class CloudSyncTask implements Runnable {
    private CloudSyncAction action;

    CloudSyncTask(final CloudSyncAction action) {
        this.action = action;
    }

    @Override
    public final void run() {
        SettingsApp.access$200(this.action.owner);
    }
}
