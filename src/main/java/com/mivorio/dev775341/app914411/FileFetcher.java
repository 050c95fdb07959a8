/*
 * Streams an HTTP response body into a file in one blocking call. The status and content type are
 * checked before anything is written. The body is then copied through a buffer whose size the
 * callback chooses, and the callback sees the running byte total and can stop the copy. The
 * finally step always disconnects and removes a partly written file.
 */
package com.mivorio.dev775341.app914411;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HttpURLConnection, reporting progress to a callback.
 */
public final class FileFetcher {

	public interface DownloadCallback {
		int getBufferSize();

		// Returns true to stop the download.
		boolean reportProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	private FileFetcher() {
	}

	/**
	 * A non-2xx response, or one whose content type is in unacceptableMimeTypes, is refused with an
	 * IOException. A file that fails or is stopped part way is deleted.
	 */
	static void download(String from, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
		// written turns true once the output file is opened, and complete turns true only after
		// the loop ends without a stop, so the finally block deletes only a file this call created
		// and left unfinished.
		boolean written = false, complete = false;
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// For "audio/mpeg; charset=x" the type compared is "audio/mpeg": everything after
				// the first semicolon is dropped.
				String mimeType = contentType.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (unacceptable.equalsIgnoreCase(mimeType)) {
						throw new IOException("Unacceptable content type " + mimeType + ": " + from);
					}
				}
			}
			callback.setTotalBytes(connection.getContentLengthLong());
			byte[] buffer = new byte[callback.getBufferSize()];
			long progressBytes = 0;
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
				written = true;
				int count;
				while (!stopped && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					stopped = callback.reportProgress(progressBytes);
				}
			}
			complete = !stopped;
		} finally {
			connection.disconnect();
			if (written && !complete) {
				toFile.delete();
			}
		}
	}
}
