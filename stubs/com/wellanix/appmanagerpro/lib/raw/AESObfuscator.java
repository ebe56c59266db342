package com.wellanix.appmanagerpro.lib.raw;

/**
 * Stand-in for the licensing library's obfuscator of the stored licence responses; the stand-in
 * checker stores none.
 */
public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
