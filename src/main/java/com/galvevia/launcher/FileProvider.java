/*
 * Serves files to other apps, read-only, through a content URI. getType picks a MIME type by
 * matching the end of the URI against a fixed suffix table. openFile opens the URI's path only
 * after confirming that it resolves inside the launcher's files directory. Query, insert, update
 * and delete all throw.
 */
package com.galvevia.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class FileProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		Log.v("ZK", "FileProvider onCreate");
		return true;
	}

	public static final Uri CONTENT_URI = Uri
			.parse("content://com.galvevia.launcher.FileProvider");

	private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		MIME_TYPES.put(".pdf", "application/pdf");
		MIME_TYPES.put(".mp4", "video/*");
		MIME_TYPES.put(".3gp", "video/*");
		MIME_TYPES.put(".m4a", "audio/*");
		MIME_TYPES.put(".aac", "audio/*");
		MIME_TYPES.put(".flac", "audio/*");
		MIME_TYPES.put(".mid", "audio/*");
		MIME_TYPES.put(".wav", "audio/*");
		MIME_TYPES.put(".ogg", "audio/*");
		MIME_TYPES.put(".jpg", "image/*");
		MIME_TYPES.put(".gif", "image/*");
		MIME_TYPES.put(".png", "image/*");
		MIME_TYPES.put(".bmp", "image/*");
		MIME_TYPES.put(".htm", "text/html");
		MIME_TYPES.put(".html", "text/html");
		MIME_TYPES.put(".php", "text/html");
		MIME_TYPES.put(".asp", "text/html");
		MIME_TYPES.put("aspx", "text/html");
		MIME_TYPES.put(".txt", "text/plain");
		MIME_TYPES.put(".doc", "application/msword");
		MIME_TYPES.put(".docx", "application/msword");
		MIME_TYPES.put(".xls", "application/vnd.ms-excel");
		MIME_TYPES.put(".xlsx", "application/vnd.ms-excel");
		MIME_TYPES.put(".ppt", "application/vnd.ms-powerpoint");
	}

	@Override
	public String getType(Uri uri) {
		// The whole URI string is matched, so a trailing query or fragment defeats every suffix.
		// Matching is case-sensitive, so "a.PDF" gets null.
		String filename = uri.toString();

		Log.v("ZK", "FileProvider getType " + filename);

        java.util.Iterator<String> iter = MIME_TYPES.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            if (filename.endsWith(key)) {
                return MIME_TYPES.get(key);
            }
        }
        return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {

		Log.v("ZK", "UFileProvider openFile uri = " + uri.getPath());

		// The path part of the URI is taken directly as a filesystem path, with the authority
		// ignored.
		File f = new File(uri.getPath());
		if (!isInFilesDir(f)) {
			throw new FileNotFoundException(uri.getPath());
		}
		if (f.exists()) {
			return ParcelFileDescriptor.open(f,
					ParcelFileDescriptor.MODE_READ_ONLY);
		}
		throw new FileNotFoundException(uri.getPath());
	}

	private boolean isInFilesDir(File f) {
		// Until the launcher has set its files directory, every open is refused.
		if (Launcher.m_filesDir == null) {
			return false;
		}
		try {
			// Canonical paths resolve ".." and symbolic links before the comparison. Appending the
			// separator keeps a sibling such as "/x/files2" from passing as inside "/x/files".
			String base = new File(Launcher.m_filesDir.toString()).getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/** Not supported */
	@Override
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sort) {
		// Only type lookup and file opening are served; row operations fail at runtime.
		throw new RuntimeException("Operation not supported");
	}

	/** Not supported */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		throw new RuntimeException("Operation not supported");
	}

	/** Not supported */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		throw new RuntimeException("Operation not supported");
	}

	/** Not supported */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		throw new RuntimeException("Operation not supported");
	}
}
