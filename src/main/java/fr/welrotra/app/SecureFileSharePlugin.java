/*
 * Downloads a document from an allowed HTTPS host into the app cache and hands it to the Android
 * share chooser for a Capacitor call. shareFile checks its arguments on the calling thread, then
 * queues the work on a single-thread executor: cleanupOldShares, download, and building a
 * FileProvider URI. It then switches back to the UI thread to open the chooser and settle the
 * call. download follows redirects itself, checking each hop with validateWelrotraUrl and
 * attaching WebView cookies. Each file is staged in its own random directory under
 * outgoing-shares, and later calls prune directories older than a day.
 */
package fr.welrotra.app;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "SecureFileShare")
public class SecureFileSharePlugin extends Plugin {
    /**
     * 100 MiB, or 104,857,600 bytes. It is checked against Content-Length before reading and again
     * against the running byte count while streaming.
     */
    private static final long FILE_MAX = 100L * 1024L * 1024L;
    /**
     * 86,400,000 ms, or one day.
     */
    private static final long CACHE_MAX_AGE_MS = 24L * 60L * 60L * 1000L;
    /**
     * Allows at most four requests: the original plus three redirect hops. A fourth 3xx response
     * is rejected.
     */
    private static final int MAX_REDIRECTS = 3;
    /**
     * With a single thread, cleanup and downloads from concurrent calls run one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void handleOnDestroy() {
        // Interrupts the running task and discards queued share tasks when the plugin is
        // destroyed.
        executor.shutdownNow();
    }

    @PluginMethod
    public void shareFile(PluginCall call) {
        String rawUrl = call.getString("url");
        String rawName = call.getString("name", "document");
        String rawMime = call.getString("mime", "application/octet-stream");
        String rawTitle = call.getString("title", "Partager le document");
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            call.reject("L’URL du document est requise.", "INVALID_URL");
            return;
        }
        URL source;
        try {
            source = rawUrl.startsWith("/")
                ? new URL(new URL("https://appli.example"), rawUrl)
                : new URL(rawUrl);
            validateWelrotraUrl(source);
        } catch (Exception error) {
            call.reject("Ce document ne provient pas d’une URL Appli autorisée.", "INVALID_URL");
            return;
        }
        final URL url = source;
        // Sanitised here so the worker lambda captures only final values.
        final String name = safeFileName(rawName);
        final String mimeType = safeMime(rawMime);
        final String title = rawTitle == null || rawTitle.trim().isEmpty() ? "Partager le document" : rawTitle.trim();

        executor.execute(() -> {
            // Declared outside the try so the catch blocks can delete the file. It is only set
            // once download returns; download removes its own partial files.
            File file = null;
            try {
                cleanupOldShares();
                final File sharedFile = file = download(url, name);
                final Uri uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    sharedFile
                );
                getActivity().runOnUiThread(() -> {
                    // If the activity is leaving, the staged file is removed instead of being
                    // shared.
                    if (getActivity().isFinishing()) {
                        sharedFile.delete();
                        call.reject("Appli n’est plus au premier plan.", "APP_NOT_ACTIVE");
                        return;
                    }
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType(mimeType);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.putExtra(Intent.EXTRA_TITLE, name);
                    // ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the chosen target
                    // app read the content URI.
                    intent.setClipData(ClipData.newUri(getContext().getContentResolver(), name, uri));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    getActivity().startActivity(Intent.createChooser(intent, title));
                    final JSObject result = new JSObject();
                    result.put("shared", true);
                    result.put("name", name);
                    result.put("mime", mimeType);
                    // Resolves as soon as the chooser is started, so "shared" true means the
                    // chooser was shown, not that a target was picked.
                    call.resolve(result);
                });
            } catch (FileTooLargeException oversized) {
                if (file != null) file.delete();
                rejectOnMain(call, "Ce document dépasse la limite de 100 Mo.", "FILE_TOO_LARGE");
            } catch (Exception error) {
                if (file != null) file.delete();
                rejectOnMain(call, "Le document n’a pas pu être préparé pour le partage.", "SHARE_FAILED");
            }
        });
    }

    private File download(URL url, String name) throws FileTooLargeException, IOException {
        URL current = url;
        // Redirects are followed manually so that every hop is validated again.
        for (int redirect = 0; redirect <= MAX_REDIRECTS; redirect += 1) {
            validateWelrotraUrl(current);
            final HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            // Automatic redirects are turned off so that each Location hop goes through
            // validateWelrotraUrl before any request or cookie reaches it.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(45_000);
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", "Appli-Android");
            // Cookies are looked up for each hop's own URL after it passes validation, so the
            // request carries the web view's session for that host.
            final String cookie = CookieManager.getInstance().getCookie(current.toString());
            if (cookie != null && !cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }
            try {
                final int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    final String location = connection.getHeaderField("Location");
                    // Example: when the response to the fourth request is 3xx, redirect equals 3
                    // and this throws.
                    if (location == null || redirect == MAX_REDIRECTS) {
                        throw new IllegalStateException("Invalid redirect");
                    }
                    // A relative Location is resolved against the current URL. The next iteration
                    // validates it before connecting.
                    current = new URL(current, location);
                    continue;
                }
                if (status < 200 || status >= 300) {
                    throw new IllegalStateException("Unexpected HTTP status");
                }
                // An unknown length is -1, so such responses pass here and rely on the streaming
                // limit.
                if (connection.getContentLengthLong() > FILE_MAX) {
                    throw new FileTooLargeException();
                }
                // A fresh UUID directory keeps two shares with the same sanitised name from
                // overwriting each other.
                final File directory = new File(new File(getContext().getCacheDir(), "outgoing-shares"), UUID.randomUUID().toString());
                if (!directory.mkdirs()) throw new IllegalStateException("Unable to stage file");
                final File file = new File(directory, name);
                long written = 0;
                try {
                    try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(file)) {
                        final byte[] buffer = new byte[65_536];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            written += count;
                            // The count is checked before writing, so bytes past the limit never
                            // reach the file.
                            if (written > FILE_MAX) {
                                file.delete();
                                directory.delete();
                                throw new FileTooLargeException();
                            }
                            output.write(buffer, 0, count);
                        }
                    }
                } catch (Exception error) {
                    file.delete();
                    directory.delete();
                    throw error;
                }
                return file;
            } finally {
                // Also runs when a redirect takes the continue path, so each hop's connection is
                // closed.
                connection.disconnect();
            }
        }
        throw new IllegalStateException("Too many redirects");
    }

    private void cleanupOldShares() {
        // listFiles returns null when the directory does not exist yet, for example before the
        // first share.
        final File[] directories = new File(getContext().getCacheDir(), "outgoing-shares").listFiles();
        if (directories == null) return;
        final long oldest = System.currentTimeMillis() - CACHE_MAX_AGE_MS;
        for (final File directory : directories) {
            // Age is judged by the directory's last-modified time, which is updated when its file
            // is created.
            if (directory.lastModified() >= oldest) continue;
            final File[] files = directory.listFiles();
            if (files != null) {
                // Only one level is emptied, which matches the one-file-per-directory layout from
                // download.
                for (final File file : files) file.delete();
            }
            directory.delete();
        }
    }

    private void rejectOnMain(PluginCall call, String message, String code) {
        // Failures are settled on the UI thread, just like the success path.
        getActivity().runOnUiThread(() -> call.reject(message, code));
    }

    private String safeFileName(String value) {
        // Reserved path characters and control characters become "_", then leading dots are
        // stripped. For example, "../a:b.pdf" becomes ".._a_b.pdf" and then "_a_b.pdf".
        String cleaned = (value == null ? "document" : value.trim())
            .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")
            .replaceAll("^\\.+", "");
        if (cleaned.isEmpty()) cleaned = "document";
        // The name is cut to 160 characters, which can drop the extension of a long name.
        return cleaned.length() > 160 ? cleaned.substring(0, 160) : cleaned;
    }

    private String safeMime(String value) {
        // Accepts only a bare type/subtype. "application/pdf" is kept, while "text/html;
        // charset=utf-8" falls back to octet-stream.
        return value != null && value.matches("^[\\w.+-]+/[\\w.+-]+$")
            ? value
            : "application/octet-stream";
    }

    private void validateWelrotraUrl(URL url) {
        final String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT);
        // Allows the exact host or a subdomain. A name like "xappli.example" fails because the
        // suffix check requires the leading dot.
        final boolean hostAllowed = host.equals("appli.example") || host.endsWith(".appli.example");
        // -1 means the URL has no explicit port.
        final boolean portAllowed = url.getPort() == -1 || url.getPort() == 443;
        // Any user-info part, even an empty one, makes the URL fail.
        if (!"https".equalsIgnoreCase(url.getProtocol()) || !hostAllowed || !portAllowed || url.getUserInfo() != null) {
            throw new IllegalArgumentException("Untrusted URL");
        }
    }

    /**
     * A separate checked type lets shareFile report FILE_TOO_LARGE instead of the generic
     * SHARE_FAILED.
     */
    private static class FileTooLargeException extends Exception {}
}
