package com.wellanix.appmanagerpro.lib.raw;

import android.content.Context;

/**
 * Stand-in for the licensing library's policy; the stand-in checker never consults it.
 */
public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
