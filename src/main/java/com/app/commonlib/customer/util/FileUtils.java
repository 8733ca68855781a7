package com.app.commonlib.customer.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtils {
	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Copies src to dest in 1 KB chunks. It returns silently if src is not a readable file or dest
	 * exists and overwrite is false, and I/O errors are swallowed, so callers cannot tell whether
	 * the copy succeeded.
	 */
	public static void copyFile(File src, File dest, Boolean overwrite) {
		if (src.exists() == false || src.isFile() == false || src.canRead() == false) {
			return;
		}
		if (dest.getParentFile().exists() == false) {
			dest.getParentFile().mkdirs();
		}
		if (dest.exists() && overwrite) 
			dest.delete();
		else if (dest.exists())
			return;
		
		try {
			FileInputStream is = new FileInputStream(src);
			FileOutputStream os = new FileOutputStream(dest);
			byte buf[] = new byte[1024];
			do {
				int numread = is.read(buf);
				// read returns -1 at the end of the stream, which ends the loop.
				if (numread <= 0) break;
				os.write(buf, 0, numread);
			} while (true);
			
			os.flush();
			is.close();
			os.close();
		} catch (Exception e) {
			// copy errors are ignored
		}
	}
}
