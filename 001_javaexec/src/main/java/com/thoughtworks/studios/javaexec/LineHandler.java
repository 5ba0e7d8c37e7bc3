/*
 * Callback contract where implementers receive text one line per handleLine call.
 */
package com.thoughtworks.studios.javaexec;

public interface LineHandler {
	void handleLine(String line);
}
