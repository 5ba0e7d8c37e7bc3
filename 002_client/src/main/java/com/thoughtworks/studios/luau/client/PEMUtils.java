/*
 * Splits concatenated PEM certificates into separate blocks and decodes single PEM blocks into
 * Java objects with Bouncy Castle's PEMReader.
 */
package com.thoughtworks.studios.luau.client;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.openssl.PEMReader;

public class PEMUtils {
    private static final String PEM_CERT_DELIMITER = "\n-----END CERTIFICATE-----";

    /**
     * Splitting on the end marker removes it, so the marker is appended back. Pieces that are only
     * whitespace are dropped. For example, two certificates followed by a newline give two
     * strings, each ending in the marker. The marker includes a leading LF, so blocks must use LF
     * line endings to split.
     */
    public static List<String> splitPEMs(String x509CertsInPemFormat) {
        List<String> result = new ArrayList<String>();
        for (String pem : x509CertsInPemFormat.split(PEM_CERT_DELIMITER))
            if (pem.trim().length() > 0)
                result.add(pem + PEM_CERT_DELIMITER);
        return result;
    }

    public static Object readPEMObject(Reader reader) throws IOException {
        try {
            // Only the first object in the text is read.
            return new PEMReader(reader).readObject();
        } finally {
            // The reader is closed even when parsing throws.
            if (reader != null)
                reader.close();
        }
    }

    public static Object readPEMObject(String pemContent) throws IOException {
        return readPEMObject(new StringReader(pemContent));
    }

}
