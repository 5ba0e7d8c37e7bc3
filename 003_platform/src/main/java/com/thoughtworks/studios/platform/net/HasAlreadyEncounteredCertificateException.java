/*
 * Thrown by AdminOverrideSSLProtocolSocketFactory.encounteredCertificate when more than one
 * certificate was recorded.
 */
package com.thoughtworks.studios.platform.net;

public class HasAlreadyEncounteredCertificateException extends IllegalStateException {

	public HasAlreadyEncounteredCertificateException() {
		super("AdminOverride socket factory must only be used once.");
	}

}
