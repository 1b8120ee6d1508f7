// Part of the start and the tests: while armed, System.exit throws instead of ending the JVM, so
// the run can report what the code did before it (StartGame, ExitGame and ExitAndRestart exit).
package com.obbenex.warcraft;

import java.security.Permission;

public final class ExitTrap extends SecurityManager {
	/** The status of the last trapped System.exit, or null. */
	public static volatile Integer m_nLastStatus = null;

	public static void Arm() {
		// Cleared on each arming, so a status read later came from an exit after this call.
		m_nLastStatus = null;
		System.setSecurityManager(new ExitTrap());
	}

	public static void Disarm() {
		System.setSecurityManager(null);
	}

	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkPermission(Permission perm, Object context) {
	}

	@Override
	public void checkExit(int status) {
		// The status is stored before throwing so the caller can print it after the exception
		// unwinds out of System.exit.
		m_nLastStatus = status;
		throw new SecurityException("System.exit(" + status + ") trapped");
	}
}
