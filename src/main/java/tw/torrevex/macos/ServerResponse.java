package tw.torrevex.macos;

import java.util.Date;

// The licence server's answer, read with Gson.
final class ServerResponse {
	boolean validLicensed;
	boolean trialPeriodExpired;
	Date startDate;

	@Override
	public final String toString() {
		return "validLicensed=" + this.validLicensed + ", trialPeriodExpired=" + this.trialPeriodExpired
				+ ", startDate=" + this.startDate;
	}
}
