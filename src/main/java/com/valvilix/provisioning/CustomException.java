/*
 * Checked exception that only passes a message string to its superclass.
 */
package com.valvilix.provisioning;

public class CustomException extends Exception {
	
	public CustomException(String message) {
        super(message);
    }

}
