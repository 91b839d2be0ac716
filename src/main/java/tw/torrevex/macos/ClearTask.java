package tw.torrevex.macos;

final class ClearTask implements Runnable {
    private ClearAction action;

    ClearTask(final ClearAction action) {
        this.action = action;
    }

    @Override
    public final void run() {
        this.action.owner.clear();
        SettingsApp.addContactSection(this.action.display, this.action.owner);
        this.action.owner.rebuild();
    }
}
