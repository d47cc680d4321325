/*
 * Named group of SBIExecute steps that share one working directory and one SBIMacro.
 */
package org.ixvanix.sbilib.for_cli;

import java.util.ArrayList;
import java.util.List;

public class SBIAction {
		public String name;
		private String curDir;
		private SBIMacro sbiMacro = null;
		public List<SBIExecute> execs = new ArrayList<SBIExecute>();
		
		public void setName(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
		
		public void setCurDir(String curDir) {
			this.curDir = curDir;
		}
		
		public String getCurDir() {
			return curDir;
		}
		
		public void addExec(SBIExecute exec) {
			execs.add(exec);
		}
		
		public void setMacro(SBIMacro sbiMacro) {
			this.sbiMacro = sbiMacro;
		}
		
		public int getExecCount() {
			return execs.size();
		}
		
		/**
		 * Indexes by insertion position, not by the step's order field. It also hands the action's
		 * macro to the step, so setMacro must come first for the step's commands and environment
		 * to resolve.
		 */
		public SBIExecute getExec(int order) {
			SBIExecute exec = execs.get(order);
			exec.setMacro(sbiMacro);
			return exec;
		}
}
