/*
 * Orders files by absolute path string, with a null file ahead of any non-null file and two equal
 * (or both null) files ranking equal; ReportStore uses it to sort directory listings.
 */
package cn.sybedor.android.log;

import java.io.File;
import java.util.Comparator;

import org.apache.http.util.LangUtils;

class FileComparator implements Comparator {

	final ReportStore logStore;

	FileComparator(ReportStore logStore) {
		this.logStore = logStore;
	}

	@Override
	public int compare(Object object1, Object object2) {
		return compareFiles((File) object1, (File) object2);
	}

	public int compareFiles(File file1, File file2) {
		if (LangUtils.equals(file1, file2)) {
			return 0;
		}
		if (file1 == null) {
			return -1;
		}
		if (file2 == null) {
			return 1;
		}

		String path1 = file1.getAbsolutePath();
		String path2 = file2.getAbsolutePath();
		return path1.compareTo(path2);
	}
}
