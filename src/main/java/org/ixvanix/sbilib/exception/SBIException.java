/*
 * Checked exception carrying either its own text or a wrapped exception; getMessage returns a
 * non-empty own text first, then the wrapped exception's message, else null.
 */
package org.ixvanix.sbilib.exception;

public class SBIException extends Exception {
	private static final long serialVersionUID = 1L;
	private String errMessage;
	private Exception exception = null;
	
	public SBIException(String error) {
		errMessage = error;
	}
	
	public SBIException(Exception e) {
		exception = e;
	}

	@Override
	public String getMessage() {
		if (errMessage != null && !errMessage.isEmpty()) {
			return errMessage;
		}
		else if (exception != null) {
			return exception.getMessage();
		}
		
		return null;
	}
	
	public void setMessage(String errMessage) {
		this.errMessage = errMessage;
	}
}
