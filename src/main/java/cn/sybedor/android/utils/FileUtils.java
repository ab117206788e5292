package cn.sybedor.android.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

	/** Copies the first length bytes of src over dest. Returns false on any error. */
	public static boolean copy(File src, File dest, long length) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			long left = length;
			int n;
			while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
				out.write(buf, 0, n);
				left -= n;
			}
			out.close();
			out = null;
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/** Copies the whole of src over dest; throws when it fails. */
	public static void copyFile(File src, File dest) throws IOException {
		if (!copy(src, dest, src.length())) {
			throw new IOException("Failed copy " + src + " to " + dest);
		}
	}

	/** Copies the file to a new file in destDir and returns the new file's path. */
	public static String copyTo(String srcPath, String destDir) throws IOException {
		File src = new File(srcPath);
		File dest = File.createTempFile(src.getName(), ".tmp", new File(destDir));
		copyFile(src, dest);
		return dest.getAbsolutePath();
	}

	/** Deletes a file, or a folder with everything in it. */
	public static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	/**
	 * Sets the read, write and execute bits of mode on path. java.io.File tells only the owner and
	 * everybody apart, so the group bits are not set apart; uid and gid are left as they are.
	 */
	public static boolean setPermissions(String path, int mode, int uid, int gid) {
		File file = new File(path);
		return file.setReadable((mode & 0400) != 0, (mode & 0004) == 0)
				& file.setWritable((mode & 0200) != 0, (mode & 0002) == 0)
				& file.setExecutable((mode & 0100) != 0, (mode & 0001) == 0);
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
