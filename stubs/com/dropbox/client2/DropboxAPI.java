// Stand-in for the Dropbox v1 Android SDK (no registry serves it and its servers are gone).
// Its remote store is a local folder: the system property "dropbox.stub.root", by default
// "dropbox-stub" under the temp folder. Paths are taken from that folder's root, "/" first.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {
	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/** A file or folder of the store. */
	public static class Entry {
		/**
		 * This stub's Entry has only these five fields; the SDK's Entry also carries size, hash
		 * and more.
		 */
		public boolean isDir;
		public String path;
		public String modified;
		public String rev;
		public List<Entry> contents;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	/** An upload that starts when upload() is called. */
	public class UploadRequest {
		private final File target;
		private final InputStream in;
		private final long length;
		private final ProgressListener listener;

		UploadRequest(File target, InputStream in, long length, ProgressListener listener) {
			this.target = target;
			this.in = in;
			this.length = length;
			this.listener = listener;
		}

		public Entry upload() throws DropboxException {
			try {
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					copy(in, out, length, listener);
				} finally {
					out.close();
					in.close();
				}
			} catch (IOException e) {
				throw new DropboxIOException(e.toString());
			}
			return entry(target, false);
		}
	}

	public UploadRequest putFileOverwriteRequest(String path, InputStream is, long length,
			ProgressListener listener) throws DropboxException {
		return new UploadRequest(file(path), is, length, listener);
	}

	public void delete(String path) throws DropboxException {
		File f = existing(path);
		try {
			if (f.isDirectory()) {
				for (File sub : Files.walk(f.toPath()).sorted((a, b) -> b.compareTo(a))
						.map(p -> p.toFile()).toArray(File[]::new)) {
					Files.delete(sub.toPath());
				}
			} else {
				Files.delete(f.toPath());
			}
		} catch (IOException e) {
			throw new DropboxIOException(e.toString());
		}
	}

	public Entry move(String fromPath, String toPath) throws DropboxException {
		File from = existing(fromPath);
		File to = file(toPath);
		if (to.exists()) {
			throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "A file already exists at " + toPath);
		}
		try {
			to.getParentFile().mkdirs();
			Files.move(from.toPath(), to.toPath());
		} catch (IOException e) {
			throw new DropboxIOException(e.toString());
		}
		return entry(to, false);
	}

	public Entry createFolder(String path) throws DropboxException {
		File f = file(path);
		if (f.exists()) {
			throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "A file already exists at " + path);
		}
		if (!f.mkdirs()) {
			throw new DropboxIOException("Could not create " + path);
		}
		return entry(f, false);
	}

	/** The entry at path; with list set, a folder's entries too. */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		return entry(existing(path), list);
	}

	/**
	 * rev is ignored here, so the file's current content is always copied, where the SDK fetches
	 * the revision named.
	 */
	public void getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
		File f = existing(path);
		try {
			InputStream in = new FileInputStream(f);
			try {
				copy(in, os, f.length(), listener);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new DropboxIOException(e.toString());
		}
	}

	private static File root() {
		return new File(System.getProperty("dropbox.stub.root",
				new File(System.getProperty("java.io.tmpdir"), "dropbox-stub").getPath()));
	}

	private File file(String path) throws DropboxException {
		if (!session.isLinked()) {
			throw new DropboxUnlinkedException("The session is not linked");
		}
		return new File(root(), path);
	}

	private File existing(String path) throws DropboxException {
		File f = file(path);
		if (!f.exists()) {
			DropboxServerException e = new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path not found");
			e.body.userError = "Nothing is at " + path;
			throw e;
		}
		return f;
	}

	private Entry entry(File f, boolean list) {
		Entry e = new Entry();
		String rel = root().toPath().toAbsolutePath().normalize().relativize(f.toPath().toAbsolutePath().normalize()).toString();
		e.path = "/" + rel.replace(File.separatorChar, '/');
		e.isDir = f.isDirectory();
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		e.modified = sdf.format(new Date(f.lastModified()));
		// Here rev is the file's modification time in hex, not a revision id issued by the
		// service.
		e.rev = Long.toHexString(f.lastModified());
		if (list && e.isDir) {
			e.contents = new ArrayList<Entry>();
			File[] files = f.listFiles();
			if (files != null) {
				for (File sub : files) {
					e.contents.add(entry(sub, false));
				}
			}
		}
		return e;
	}

	private static void copy(InputStream in, OutputStream out, long total, ProgressListener listener) throws IOException {
		byte[] buf = new byte[8192];
		long done = 0, last = System.currentTimeMillis();
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
			done += n;
			if (listener != null && System.currentTimeMillis() - last >= listener.progressInterval()) {
				listener.onProgress(done, total);
				last = System.currentTimeMillis();
			}
		}
		if (listener != null) {
			listener.onProgress(done, total);
		}
	}
}
