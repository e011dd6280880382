/*
 * Checked exception holding its text for getError; the no-argument form keeps its default text
 * there only and passes none to Exception, so getMessage returns null.
 */
package com.veldario.exceptions;

public class NoCropParamsException extends Exception {
	
	String error;
	
	public NoCropParamsException () {
		this.error = "No crop and target parameters";
	}
	
	public NoCropParamsException (String error) {
		super (error);
		this.error = error;
	}
	
	public String getError () {
		return this.error;
	}
}
