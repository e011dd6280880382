/*
 * Checked exception holding its text for getError; built without arguments, it keeps its default
 * text only in that field, so getMessage returns null.
 */
package com.veldario.exceptions;

public class NoTargetException extends Exception {
	
	String error;
	
	public NoTargetException () {
		this.error = "No target specified";
	}
	
	public NoTargetException (String error) {
		super (error);
		this.error = error;
	}
	
	public String getError() {
		return this.error;
	}

}
