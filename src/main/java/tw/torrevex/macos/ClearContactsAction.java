package tw.torrevex.macos;

final class ClearContactsAction extends org.mihalis.opal.utils.g {
    @Override
    public final void a() {
        final org.eclipse.swt.widgets.z confirm = new org.eclipse.swt.widgets.z(SettingsApp.access$000(), 292);
        confirm.a("清除聯絡人姓名");
        confirm.b("確定要從用戶詞庫中刪除之前匯入的聯絡人姓名嗎？");
        if (confirm.c() == 32) {
            SettingsApp.clearContactNames();
            final org.eclipse.swt.widgets.z done = new org.eclipse.swt.widgets.z(SettingsApp.access$000(), 32);
            done.a("清除聯絡人姓名");
            done.b("");
            done.c();
        }
    }
}
