/*
 * Reports whether the device looks rooted. It first checks a fixed list of file paths for an su
 * binary, and it stops at the first one that exists. Only if none is found does it look at the
 * build tags.
 */
package com.solnonia.myplaysdk.util;

import android.os.Build;

import java.io.File;

public class RootChecker {

	private static final String[] SU_PATHS = {
			"/system/bin/su",
			"/system/xbin/su",
			"/sbin/su",
			"/system/su",
			"/system/bin/.ext/.su",
			"/system/usr/we-need-root/su-backup",
			"/system/xbin/mu",
			"/data/local/xbin/su",
			"/data/local/bin/su",
			"/data/local/su" };

	// rooted: an su binary on one of the usual paths, or a build signed with test keys
	public static boolean check() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		// Build.TAGS can be null, so it is tested before the substring check; a null tag counts as
		// not rooted.
		String tags = Build.TAGS;
		return tags != null && tags.contains("test-keys");
	}

}
