/*
 * Builds a readable, multi-line description of an X509 certificate chain for use in error
 * messages. For each certificate it lists the subject, the issuer and a hex SHA1 fingerprint of
 * the encoded form. Digest or encoding failures do not throw: the exception's class name is
 * written in place of the fingerprint, so the description always completes.
 */
package com.thoughtworks.studios.luau.client;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Hex;

public class CertUtils {
    /**
     * Certificates appear in array order, and each block ends with a blank line. An empty array
     * gives an empty string.
     */
    public static String certDetails(X509Certificate[] x509Certificates) {
        StringBuffer result = new StringBuffer();
        for (X509Certificate c : x509Certificates) {
            result.append("\n Subject: ")
                    .append(c.getSubjectDN())
                    .append("\n Issuer: ")
                    .append(c.getIssuerDN())
                    .append("\n Fingerprint SHA1: ")
                    .append(calcSHA1Fingerprint(c))
                    .append("\n\n");
        }
        return result.toString();
    }

    private static String calcSHA1Fingerprint(X509Certificate c) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(c.getEncoded());
            // The 20-byte SHA1 digest becomes 40 lowercase hex characters.
            return Hex.encodeHexString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            return "NoSuchAlgorithmException";
        } catch (CertificateEncodingException e) {
            return "CertificateEncodingException";
        }
    }

}
