/*
 * Streams an HTTP(S) response body into a file in fixed-size chunks. download() first checks the
 * status and content type, and opens (and so truncates) the target file only after both checks
 * pass. It then copies one full buffer at a time and reports the running total to the optional
 * listener after each write; the listener can stop the copy. Any exit before the end of the stream
 * deletes the file, and the outer finally always disconnects HTTP connections.
 */
package net.mivorio.dev528355.app520497;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP(S).
 */
public class UrlDownloader
{
	/**
	 * download() calls setTotalBytes first (with -1 when the server sends no length), then
	 * getBufferSize once to size its single buffer, then reportProgress after each write.
	 */
	public interface ProgressListener {
		/** Called after each full buffer and at the end; returning true cancels the download. */
		boolean reportProgress(long progressBytes);
		int getBufferSize();
		void setTotalBytes(long totalBytes);
	}

	/**
	 * The 30-second limit applies both to connecting and to each single read, not to the whole
	 * download.
	 */
	private static final int TIMEOUT_MS = 30000;

	/**
	 * Writes the response body to file, replacing it. An error status, or a Content-Type in
	 * unacceptableMimeTypes, throws before anything is written. A cancelled or failed download
	 * leaves no file.
	 */
	public static void download(String fromUrl, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
			ProgressListener listener) throws IOException {
		URLConnection connection = new URL(fromUrl).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		if (acceptHeader != null && acceptHeader.length() > 0)
			connection.setRequestProperty("Accept", acceptHeader);
		try {
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				// getResponseCode sends the request and reads the status line, so a 404 or 500
				// throws before the file is touched.
				int code = http.getResponseCode();
				if (code < 200 || code >= 300)
					throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + fromUrl);
			}
			String mimeType = connection.getContentType();
			if (mimeType != null && unacceptableMimeTypes != null) {
				// Parameters and case are dropped before comparing, e.g. "Text/HTML;
				// charset=utf-8" becomes "text/html" and matches a refused "text/html".
				mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
				for (String refused : unacceptableMimeTypes) {
					if (mimeType.equals(refused.toLowerCase(Locale.US)))
						throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUrl);
				}
			}
			// getContentLengthLong returns -1 when the response has no length, and that value is
			// passed on unchanged.
			if (listener != null)
				listener.setTotalBytes(connection.getContentLengthLong());

			boolean complete = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				// With no listener, a 64 KiB buffer is used and no progress is reported.
				byte[] buffer = new byte[(listener != null) ? listener.getBufferSize() : 65536];
				long total = 0;
				boolean end = false;
				while (!end) {
					int filled = 0;
					int n;
					// Keeps reading until the buffer is full or read() returns -1, so progress is
					// reported only per full buffer or at the end, never per short read.
					while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) != -1)
						filled += n;
					// A buffer that is not full means the stream ended, so this is the last pass.
					// A 5000-byte body with a 65536-byte buffer makes one pass and one report of
					// 5000. A body that is an exact multiple of the buffer size ends with an extra
					// empty pass, which reports the same total again.
					end = filled < buffer.length;
					out.write(buffer, 0, filled);
					total += filled;
					if (listener != null && listener.reportProgress(total))
						return;	// cancelled
				}
				// Reached only when the stream ends. A cancel return or any exception leaves the
				// flag false.
				complete = true;
			} finally {
				// Resources in a try-with-resources close before its finally runs, so the partial
				// file is closed when it is deleted.
				if (!complete)
					file.delete();
			}
		} finally {
			// Runs on every exit path, including the status and content-type throws, so the
			// connection is never left open.
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection) connection).disconnect();
		}
	}
}
