/*
 * Extracts a zip archive, read from an Android raw resource or from a file path, into the
 * directory given to the constructor, which is created up front. Both unzip overloads open a
 * stream and pass it to _unzip, which walks the entries, creates directories, skips any entry that
 * resolves outside the target and copies file bytes; any exception is logged and reported as
 * false.
 */
package tv.elrarex.bojo;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
	private String location_;

	/**
	 * Paths are joined by plain concatenation, so location needs a trailing separator: with
	 * "/data/x" an entry "a.txt" becomes "/data/xa.txt", which fails the containment check and is
	 * skipped.
	 */
	public Decompress(String location) {
		location_ = location;
		_dirChecker("");
	}

	public boolean unzip(Context context, int id)
	{
		boolean bResult = false;
		try {
			InputStream is = context.getResources().openRawResource(id);
			bResult = _unzip(is);
		} catch (Exception e) {
			Logger.e("unzip resourse: ", e);
		}
		return bResult;
	}

	public boolean unzip(String zipFile)
	{
		boolean bResult = false;
		try {
			FileInputStream fin = new FileInputStream(zipFile);
			bResult = _unzip(fin);
		} catch(Exception e) {
			Logger.e(zipFile, e);
		}
		return bResult;
	}

	private boolean _unzip(InputStream fin)
	{
		boolean bResult = false;
		try (ZipInputStream zin = new ZipInputStream(fin)) {
			ZipEntry ze = null;
			while((ze = zin.getNextEntry()) != null) {
				if(ze.isDirectory()) {
					_dirChecker(ze.getName());
				} else {
					// Refuse entries whose path would resolve outside the target directory
					File outFile = new File(location_ + ze.getName());
					String targetDir = new File(location_).getCanonicalPath() + File.separator;
					if (!outFile.getCanonicalPath().startsWith(targetDir)) {
						Logger.w("unzip: skipping entry outside target: " + ze.getName());
						continue;
					}

					outFile.getParentFile().mkdirs();
					try (FileOutputStream fout = new FileOutputStream(location_ + ze.getName())) {
						byte[] buffer = new byte[8192];
						int byteCount;

						while ((byteCount = zin.read(buffer)) > 0) {
							fout.write(buffer, 0, byteCount);
						}

						zin.closeEntry();
					}
				}
			}
			// Still true when entries were skipped; only an exception leaves it false.
			bResult = true;
		} catch(Exception e) {
			Logger.e("unzip", e);
		}
		return bResult;
	}

	private void _dirChecker(String dir) {
		File f = new File(location_ + dir);

		if(!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
