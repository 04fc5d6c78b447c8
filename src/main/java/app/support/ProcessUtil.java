/*
 * Gets the current process's name from the kernel's /proc/self/cmdline, returning an empty string
 * when it cannot be read.
 */
package app.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ProcessUtil {

	public static String getProcessName() {
		// Load /proc/self/cmdline
		File cmdlineFile = new File("/proc/self/cmdline");

		InputStream fis = null;
		try {
			fis = new FileInputStream(cmdlineFile);
			// Only the first 256 bytes are read, so longer command lines are cut off.
			byte[] buffer = new byte[256];
			int nbread;
			if ((nbread = fis.read(buffer)) > 0) {
				// cmdline holds the arguments split by NUL: the name is the first one's last part
				String name = new String(buffer, 0, nbread).split("\0")[0];
				// When there is no slash, lastIndexOf gives -1 and the whole first argument is
				// kept.
				return name.substring(name.lastIndexOf('/') + 1).trim();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e2) {
				}
			}
		}

		return "";
	}
}
