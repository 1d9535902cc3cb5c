package org.tallemex.util;

import android.content.Context;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * One random id per installation, kept in a private file that the backup agent leaves out, so a
 * restored device gets its own id.
 */
public class Installation {
	private static final String FILE_NAME = "INSTALLATION";
	private static String sID;

	public synchronized static String id(Context context) {
		if (sID == null) {
			File file = new File(context.getFilesDir(), FILE_NAME);
			try {
				if (!file.exists())
					Files.asCharSink(file, Charsets.UTF_8).write(UUID.randomUUID().toString());
				sID = Files.asCharSource(file, Charsets.UTF_8).read();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}
}
