package org.ixvanix.sbilib.ide;

/**
 * What a debug action needs beside the target: root path, password, gdb options and sysroot.
 */
public class DebugOption {
	private String rootPath;
	private String password;
	private String gdbOptions;
	private String sysroot = "/";

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getGdbOptions() {
		return gdbOptions;
	}

	public void setGdbOptions(String gdbOptions) {
		this.gdbOptions = gdbOptions;
	}

	/**
	 * "/": the libraries are found where this machine has them.
	 */
	public String getSysroot() {
		return sysroot;
	}
}
