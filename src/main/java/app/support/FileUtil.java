/*
 * Writes a file's bytes under an exclusive lock and reads a whole file back into memory.
 */
package app.support;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

public class FileUtil {

	public boolean writeFile(String directory, String fileName, byte[] data)
			throws IOException {
		boolean lockStatus = false;
		File tempFile = new File(directory + File.separator + fileName);
		// Opening the stream creates or truncates the file before the lock is tried, so a false
		// return can still leave the file emptied.
		FileOutputStream fileOutputStream = new FileOutputStream(tempFile);

		try {
			FileLock lock = fileOutputStream.getChannel().tryLock();
			// tryLock returns null when another program holds a lock; then nothing is written and
			// false is returned.
			if (lock != null) {
				fileOutputStream.write(data);
				// sync forces the bytes to storage before the lock is released.
				fileOutputStream.getFD().sync();
				lock.release();
				lockStatus = true;
			}
		} finally {
			fileOutputStream.close();
		}

		return lockStatus;
	}

	public static byte[] readFile(File file) throws IOException {
		FileInputStream fileInputStream = new FileInputStream(file);

		int bytesAvailable = fileInputStream.available();

		long maxBufferSize = 1024;
		// The buffer holds at most 1024 bytes; for example, a 5000-byte file is read in chunks of
		// up to 1024 until the end of the stream.
		int bufferSize = bytesAvailable > maxBufferSize ? (int) maxBufferSize
				: bytesAvailable;
		// An empty file, or one whose available count is zero, yields null rather than an empty
		// array.
		if (bufferSize <= 0) {
			fileInputStream.close();
			return null;
		}

		byte[] buffer = new byte[bufferSize];
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		int bytesRead = -1;

		while ((bytesRead = fileInputStream.read(buffer)) != -1) {
			byteArrayOutputStream.write(buffer, 0, bytesRead);

		}

		fileInputStream.close();
		return byteArrayOutputStream.toByteArray();
	}
}
