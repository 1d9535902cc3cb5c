/*
 * Copies an input stream into an optional output stream in 1024-byte chunks while feeding the same
 * bytes to an MD5 digest; execute must run before getDigestAsHex, which formats the digest execute
 * stores.
 */
package org.tallemex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CopyStream {

    private InputStream from;
    private OutputStream to;
    private MessageDigest md5;
    private byte[] digestResult;

    public CopyStream(InputStream from, OutputStream to) {
        this.from = from;
        this.to = to;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            md5 = null;
        }
    }

    public void execute() throws IOException {
        byte[] buf = new byte[1024];

        try {
            while (true) {
                int len = from.read(buf);
                if (len <= 0)
                    break;
                if (to != null)
                    to.write(buf, 0, len);
                if (md5 != null)
                    md5.update(buf, 0, len);
            }
        } finally {
            // Both streams are closed even when a read or write throws.
            from.close();
            if (to != null)
                to.close();
        }

        digestResult = md5.digest();
    }

    public String getDigestAsHex() {
        if (md5 == null)
            return "*";
        StringBuilder sb = new StringBuilder();
        for (byte b : digestResult) {
            // Each byte becomes two lowercase hex digits, negative ones included (e.g. -1 gives
            // "ff"), so a 16-byte MD5 yields 32 characters; "*" is returned when no MD5 was
            // available.
            sb.append(String.format("%1$02x", b));
        }
        return sb.toString();
    }
}
