/*
 * Adds nothing to the parent factory; the String constructor only wraps the path in a File.
 * SSLCertificateEnabler registers this as the https factory.
 */
package com.thoughtworks.studios.platform.net;

import java.io.File;

public class OauthDefaultSSLProtocolSocketFactory extends GadgetSSLProtocolSocketFactory {
  
  public OauthDefaultSSLProtocolSocketFactory(File trustStoreFile) throws Exception {
    super(trustStoreFile);
  }

  public OauthDefaultSSLProtocolSocketFactory(String trustStoreFile) throws Exception {
    this(new File(trustStoreFile));
  }

}
