package org.tallemex.util;

import com.google.common.io.BaseEncoding;

/**
 * Standard Base64 in one line, e.g. for HTTP Basic authentication headers.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return BaseEncoding.base64().encode(data);
	}
}
