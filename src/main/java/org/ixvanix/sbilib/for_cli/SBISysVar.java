package org.ixvanix.sbilib.for_cli;

/**
 * Handed in by a caller of SBIMacro.realizeAllMacros to answer sysvar macros before the built-in
 * sources are consulted.
 */
public interface SBISysVar {
	/**
	 * The value of valueOp from source (OS, SDK, TOOLCHAIN, ROOTSTRAP, PROJECT), or null.
	 */
	public String getSysVar(String source, String valueOp);
}
