/*
 * Polls a trust store file on a daemon Timer and calls SSLCertificateEnabler.enable when the file
 * is missing or its MD5 changes. start runs the single PollTask at once and then every
 * pollInterval milliseconds. stop cancels the Timer, after which start cannot schedule again.
 */
package com.thoughtworks.studios.platform;

import com.thoughtworks.studios.platform.net.OauthDefaultSSLProtocolSocketFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.input.AutoCloseInputStream;
import org.apache.log4j.Logger;

public class TrustStoreMonitor {
  
  private class PollTask extends TimerTask {
    
    private File trustStoreFile;
    private String lastCheckSum;
    
    public PollTask(String trustStoreFile) {
      this.trustStoreFile = new File(trustStoreFile);
    }

    @Override
    public void run() {
      // A missing file is created and registered, and the checksum step is skipped this round. The
      // next run then sees a new checksum and calls enable again.
      if (!this.trustStoreFile.exists()) {
        try {
          SSLCertificateEnabler.enable(this.trustStoreFile);
          return;
        } catch (Exception e) {
          LOG.debug("Can not initialize Gadgets TrustStore at " + trustStoreFile.getAbsolutePath(), e);
        }
      }
      try {
        String currentCheckSum = DigestUtils.md5Hex(new AutoCloseInputStream(new FileInputStream(this.trustStoreFile)));
        // On the first run lastCheckSum is null, so enable always runs once.
        if (!currentCheckSum.equals(lastCheckSum)) {
          SSLCertificateEnabler.enable(this.trustStoreFile);
        }
        // Reached only if hashing and enable both succeed; after a failure the old checksum stays,
        // so the next tick retries.
        this.lastCheckSum = currentCheckSum;
      } catch (Exception e) {
        LOG.debug("Can not check checksum of Gadgets TrustStore at " + this.trustStoreFile.getAbsolutePath(), e);
      }
    }
    
  }
  
  /**
   * Messages are logged under the OauthDefaultSSLProtocolSocketFactory category.
   */
  private static final Logger LOG = Logger.getLogger(OauthDefaultSSLProtocolSocketFactory.class);
  
  private PollTask pollTask;
  private long pollInterval;
  private Timer timer;

  public TrustStoreMonitor(String trustStoreFile, long pollInterval) {
    this.pollInterval = pollInterval;
    this.pollTask = new PollTask(trustStoreFile);
    // A daemon thread, so the timer does not keep the JVM alive.
    this.timer = new Timer("GadgetTrustStoreChecksumTimer", true);
  }
  
  public void start() {
    this.timer.schedule(this.pollTask, 0, this.pollInterval);
  }
  
  public void stop() {
    this.timer.cancel();
  }

}
