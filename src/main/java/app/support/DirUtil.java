/*
 * Deletes the contents of a directory tree: files are removed directly, and subdirectories are
 * emptied recursively and then removed. deleteDirectory leaves the top directory itself in place,
 * while deleteDirectorySafely also removes it and swallows exceptions.
 */
package app.support;

import java.io.File;

public class DirUtil {

	public static boolean deleteDirectory(String path) {
		boolean delFlag = false;
		// A null, empty, missing or non-directory path, or a directory that cannot be listed,
		// returns false without deleting anything.
		if (null == path || path.length() <= 0) {
			return false;
		}

		File dirFile = new File(path);
		if (!dirFile.exists()) {
			return false;
		}
		if (!dirFile.isDirectory()) {
			return false;
		}

		String[] tempList = dirFile.list();
		if (null == tempList) {
			return false;
		}

		File temp = null;
		int len = tempList.length;
		for (int i = 0; i < len; i++) {
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				// delete directory recursively
				deleteDirectory(path + File.separatorChar + tempList[i]);
				deleteDirectorySafely(path + File.separatorChar + tempList[i]);
				delFlag = true;
			}
		}
		// True only when at least one subdirectory was found; a directory holding only files
		// returns false even though those files were deleted.
		return delFlag;
	}

	public static void deleteDirectorySafely(String filePath) {

		try {
			deleteDirectory(filePath);

			File myFilePath = new File(filePath);
			myFilePath.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
