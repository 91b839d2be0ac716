package tw.torrevex.macos;

final class CloudSyncAction extends org.mihalis.opal.utils.g {
    final org.mihalis.opal.b.e owner;

    CloudSyncAction(final org.mihalis.opal.b.e owner) {
        this.owner = owner;
    }

    @Override
    public final void a() {
        SettingsApp.importButton.a(false);
        new Thread(new CloudSyncTask(this)).start();
    }
}
