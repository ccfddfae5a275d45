package com.ixlerel.dev5820.app645061;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a url into a file over HTTP.
 */
final class UrlFetcher {

    interface FetchListener {
        /** How many bytes to read between progress reports. */
        int getBufferSize();

        /** @return true to stop fetching */
        boolean reportProgress(long progressBytes);

        /** The size of the answer, or 0 when the server does not say. */
        void setTotalBytes(long totalBytes);
    }

    private UrlFetcher() {
    }

    /**
     * Writes the answer to the file, reporting progress after each buffer. A stop, or a failure
     * while writing, deletes the part written so far.
     *
     * @param unacceptableMimeTypes content types refused (an IOException says so), or null
     */
    static void fetch(String url, File file, String acceptHeader,
                      Collection<String> unacceptableMimeTypes, FetchListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any 2xx status is accepted. Redirects or errors left unresolved end the fetch with
            // an IOException.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                for (String refused : unacceptableMimeTypes) {
                    // Only the answer's type is lowercased, so refused entries must be given in
                    // lower case. A prefix such as "text/html" also refuses "text/html;
                    // charset=utf-8".
                    if (type.toLowerCase(Locale.US).startsWith(refused)) {
                        throw new IOException("Unacceptable MIME type " + type + ": " + url);
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown, and that is reported as 0.
            listener.setTotalBytes(Math.max(0, connection.getContentLength()));
            File folder = file.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            boolean end = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[listener.getBufferSize()];
                long done = 0;
                while (!end) {
                    int filled = 0;
                    // The buffer is filled completely before each write and report, so progress
                    // steps by whole buffers except at the end.
                    while (filled < buffer.length) {
                        int n = in.read(buffer, filled, buffer.length - filled);
                        if (n < 0) {
                            end = true;
                            break;
                        }
                        filled += n;
                    }
                    out.write(buffer, 0, filled);
                    done += filled;
                    if (listener.reportProgress(done)) {
                        break;
                    }
                }
            } catch (IOException | RuntimeException e) {
                file.delete();
                throw e;
            }
            // Reached without reaching the end only when the listener asked to stop. The partial
            // file is deleted and no exception is thrown.
            if (!end) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
