package com.wellanix.appmanagerpro.lib.raw;

/**
 * Stand-in for the licensing library's callback (the licence server cannot be had here). Reason
 * codes: 769 licensed, 786 retry, 817 not licensed.
 */
public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
