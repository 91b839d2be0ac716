package tw.torrevex.macos;

// What the licence server is told about the user; Gson writes the field names as the JSON keys.
final class UserInfo {
	String torrevexVersion;
	String userAccount;
	String name;
	String machineId;
	boolean licenseRegisterRequest;
}
