/*
 * Like Runnable, except run may throw a checked IOException to callers.
 */
package com.thoughtworks.studios.javaexec;

import java.io.IOException;

public interface PipeRunnable {

	void run() throws IOException;

}
