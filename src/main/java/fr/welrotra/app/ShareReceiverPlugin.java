/*
 * Receives documents and text shared into the app and copies each into a private cache folder. The
 * web page can then list them, read them in Base64 chunks, upload them or discard them. Incoming
 * intents pass through receive, which turns each stream that can be cached, or else the shared
 * text, into a CachedShare keyed by a random UUID in the pending map. uploadCached streams a file
 * on a single background thread to a checked HTTPS endpoint. A successful upload or consume
 * removes the entry and deletes its file; failed calls leave both in place.
 */
package fr.welrotra.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.CookieManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "ShareReceiver")
public class ShareReceiverPlugin extends Plugin {
    /**
     * Upper bound on one readChunk slice: 524,288 bytes, which Base64 turns into 699,052
     * characters.
     */
    private static final int CHUNK_MAX = 512 * 1024;
    /**
     * Largest upload response body readBounded accepts, 262,144 bytes; one byte more makes the
     * upload fail.
     */
    private static final int RESPONSE_MAX = 256 * 1024;
    /**
     * Shared text is cut to this many UTF-16 chars before encoding, so a text item holds at most
     * 120,000 UTF-8 bytes.
     */
    private static final int TEXT_CHAR_MAX = 40_000;
    /**
     * Copy limit per stream, 104,857,600 bytes; a stream of exactly that size is still kept.
     */
    private static final long FILE_MAX = 100L * 1024L * 1024L;
    /**
     * Cached shares by id; concurrent because the upload thread removes entries while plugin calls
     * read and remove them.
     */
    private final Map<String, CachedShare> pending = new ConcurrentHashMap<>();
    /**
     * A single worker, so uploads run one at a time in the order they were requested.
     */
    private final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();

    /**
     * On start the launching intent is cached without an event; the page picks it up through
     * getPendingShares.
     */
    @Override public void load() { receive(getActivity().getIntent(), false); }
    /**
     * Later intents arrive while the page is live, so they also fire shareReceived.
     */
    @Override protected void handleOnNewIntent(Intent intent) { super.handleOnNewIntent(intent); receive(intent, true); }
    @Override protected void handleOnDestroy() { uploadExecutor.shutdownNow(); }

    /**
     * Returns early for a null intent or any action other than send, send-multiple and
     * process-text; otherwise it records whether at least one new item was stored.
     */
    private void receive(Intent intent, boolean emit) {
        if (intent == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action) && !Intent.ACTION_PROCESS_TEXT.equals(action)) return;
        boolean added = false;
        ArrayList<Uri> streams = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // API 33 adds the typed getter; older releases fall back to the untyped one.
            ArrayList<Uri> extra = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
                : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (extra != null) streams.addAll(extra);
        } else if (Intent.ACTION_SEND.equals(action)) {
            Uri one = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                : intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one != null) streams.add(one);
        }
        for (Uri stream : streams) {
            // The intent's declared type is used only when the provider reports none; a stream
            // that fails to cache is skipped without stopping the rest.
            CachedShare item = cache(stream, intent.getType());
            if (item != null) { pending.put(item.shareId, item); added = true; }
        }
        // Fall back to shared or selected text when no stream could be cached
        if (!added && (Intent.ACTION_SEND.equals(action) || Intent.ACTION_PROCESS_TEXT.equals(action))) {
            // Send-multiple intents get no text fallback, and process-text intents carry no
            // stream, so those always reach this step.
            String key = Intent.ACTION_PROCESS_TEXT.equals(action) ? Intent.EXTRA_PROCESS_TEXT : Intent.EXTRA_TEXT;
            CachedShare item = cacheText(intent.getCharSequenceExtra(key));
            if (item != null) { pending.put(item.shareId, item); added = true; }
        }
        // Clearing the action makes a later receive of the same Intent object return at the action
        // check, so the launch intent is not cached twice.
        intent.setAction(null);
        // The event carries no data; listeners fetch the items with getPendingShares.
        if (emit && added) notifyListeners("shareReceived", new JSObject(), true);
    }

    @PluginMethod
    public void getPendingShares(PluginCall call) {
        // Lists without removing: items stay until consume or a successful upload, and
        // ConcurrentHashMap gives no fixed order.
        JSArray items = new JSArray();
        for (CachedShare item : pending.values()) items.put(item.toJson());
        JSObject result = new JSObject(); result.put("items", items); call.resolve(result);
    }

    @PluginMethod
    public void readChunk(PluginCall call) {
        // The page's offsets arrive as JSON ints, which PluginCall.getLong passes over for its default.
        String shareId = call.getString("id"); Long rawOffset = call.getData().optLong("offset", 0L); Integer rawLength = call.getInt("length", CHUNK_MAX);
        CachedShare item = shareId == null ? null : pending.get(shareId);
        if (item == null) { call.reject("Partage introuvable ou déjà consommé."); return; }
        // Offset is clamped to at least 0 and length to 1..CHUNK_MAX; e.g. a 1,200,000-byte file
        // read at 1,048,576 with the default length returns 151,424 bytes, nextOffset 1,200,000
        // and done true.
        long offset = Math.max(0, rawOffset == null ? 0L : rawOffset); int length = Math.min(CHUNK_MAX, Math.max(1, rawLength == null ? CHUNK_MAX : rawLength));
        try (RandomAccessFile file = new RandomAccessFile(item.file, "r")) {
            // An offset past the end is pulled back to the end, giving empty data with done true
            // rather than an error.
            if (offset > file.length()) offset = file.length(); file.seek(offset);
            byte[] data = new byte[(int) Math.min(length, file.length() - offset)]; file.readFully(data);
            JSObject result = new JSObject(); result.put("data", Base64.encodeToString(data, Base64.NO_WRAP)); result.put("nextOffset", offset + data.length); result.put("done", offset + data.length >= file.length()); call.resolve(result);
        } catch (Exception e) { call.reject("Lecture du document partagé impossible.", e); }
    }

    @PluginMethod
    public void uploadCached(PluginCall call) {
        String shareId = call.getString("id"); String rawUrl = call.getString("url"); CachedShare item = shareId == null ? null : pending.get(shareId);
        if (item == null) { call.reject("Partage introuvable ou déjà consommé.", "SHARE_NOT_FOUND"); return; }
        // A path starting with "/" is resolved against the upload host; anything else must parse
        // as a full URL, and null fails parsing. Each destination is checked before any work is
        // queued.
        URL target; try { if (rawUrl == null || !rawUrl.startsWith("/")) target = new URL(rawUrl); else target = new URL(new URL("https://uploads.example"), rawUrl); validateUploadUrl(target); } catch (Exception e) { call.reject("Destination d’envoi invalide.", "INVALID_UPLOAD_URL"); return; }
        uploadExecutor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // Redirects are not followed, so the request goes only to the URL that passed
                // validation.
                connection = (HttpURLConnection) target.openConnection(); connection.setInstanceFollowRedirects(false); connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setConnectTimeout(15_000); connection.setReadTimeout(120_000);
                // Declaring the length up front streams the body without buffering the whole file
                // in memory.
                connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Content-Type", "application/octet-stream"); connection.setRequestProperty("User-Agent", "ShareClient-Android"); connection.setFixedLengthStreamingMode(item.file.length());
                // Cookies the WebView holds for the target URL are attached, so the upload carries
                // the same cookies as the page's own requests there.
                String cookies = CookieManager.getInstance().getCookie(target.toString()); if (cookies != null && !cookies.isEmpty()) connection.setRequestProperty("Cookie", cookies);
                try (FileInputStream input = new FileInputStream(item.file); OutputStream output = connection.getOutputStream()) {
                    // With 64 KiB reads a 1 MiB file takes 16 writes; an event fires when 250 ms
                    // have passed since the last one and always on the write that reaches the full
                    // length.
                    byte[] buffer = new byte[64 * 1024]; long total = 0L; long notified = 0L; int read;
                    // Progress events are throttled to one every 250 ms, plus the final one
                    while ((read = input.read(buffer)) != -1) { output.write(buffer, 0, read); total += read; long now = SystemClock.elapsedRealtime(); if (!(now - notified >= 250L || total == item.file.length())) continue; JSObject progress = new JSObject(); progress.put("id", item.shareId); progress.put("loaded", total); progress.put("total", item.file.length()); notifyListeners("shareUploadProgress", progress, true); notified = now; }
                }
                // Error bodies come from getErrorStream, which may be null; readBounded turns that
                // into an empty string.
                int status = connection.getResponseCode(); String body = readBounded(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
                // Any non-2xx status ends in the catch below, which rejects with the fixed
                // UPLOAD_FAILED message and keeps the entry and its file for another attempt.
                if (status < 200 || status >= 300) throw new IllegalStateException(body.isEmpty() ? "HTTP " + status : body);
                // A 2xx body must be a JSON object or empty; its fields are kept, but id, name,
                // mime and size are overwritten with the cached item's values.
                JSObject result = body.isEmpty() ? new JSObject() : JSObject.fromJSONObject(new JSONObject(body)); result.put("id", item.shareId); result.put("name", item.displayName); result.put("mime", item.mimeType); result.put("size", item.file.length());
                // Two-argument remove drops the entry only if it still maps to this item; the call
                // is settled on the UI thread because this runs on the worker.
                pending.remove(item.shareId, item); item.file.delete(); resolveOnMain(call, result);
            } catch (Exception e) { rejectOnMain(call, "Le document n’a pas pu être envoyé vers l’espace de l’agent.", "UPLOAD_FAILED"); } finally { if (connection != null) connection.disconnect(); }
        });
    }

    @PluginMethod
    public void consume(PluginCall call) { String shareId = call.getString("id"); CachedShare item = shareId == null ? null : pending.remove(shareId); if (item != null) item.file.delete(); call.resolve(); }

    private CachedShare cache(Uri uri, String fallbackMime) {
        // A stream from this app's own data folder or its own providers is refused, so no private file reaches the share cache.
        try { if ("file".equalsIgnoreCase(uri.getScheme()) && new File(uri.getPath()).getCanonicalPath().startsWith(new File(getContext().getApplicationInfo().dataDir).getCanonicalPath() + File.separator)) return null; ProviderInfo provider = uri.getAuthority() == null ? null : getContext().getPackageManager().resolveContentProvider(uri.getAuthority(), 0); if (provider != null && getContext().getPackageName().equals(provider.packageName)) return null; } catch (Exception e) { return null; }
        ContentResolver resolver = getContext().getContentResolver(); String displayName = "document";
        // Lookup failures are ignored and keep the default name "document".
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) { if (cursor != null && cursor.moveToFirst()) { int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (index >= 0 && !cursor.isNull(index)) displayName = cursor.getString(index); } } catch (Exception ignored) {}
        if (displayName == null || displayName.trim().isEmpty()) displayName = "document";
        // MIME comes from the provider first, then the intent's type, then
        // application/octet-stream.
        String mime = resolver.getType(uri); if (mime == null || mime.isEmpty()) mime = fallbackMime == null ? "application/octet-stream" : fallbackMime;
        File directory = new File(getContext().getCacheDir(), "shared-documents"); if (!directory.exists() && !directory.mkdirs()) return null;
        // One random UUID names both the map key and the cache file, so files of different shares
        // do not share a name.
        String shareId = UUID.randomUUID().toString(); File file = new File(directory, shareId);
        try (InputStream input = resolver.openInputStream(uri); FileOutputStream output = new FileOutputStream(file)) {
            if (input == null) return null; byte[] buffer = new byte[64 * 1024]; long total = 0; int read;
            // The running total is checked before each write, so a copy that passes FILE_MAX is
            // deleted and the stream dropped.
            while ((read = input.read(buffer)) != -1) { total += read; if (total > FILE_MAX) { file.delete(); return null; } output.write(buffer, 0, read); }
            return new CachedShare(shareId, displayName, mime, file, false);
        } catch (Exception e) { file.delete(); return null; }
    }

    private CachedShare cacheText(CharSequence rawText) {
        // Null or empty text caches nothing, so receive reports no new item.
        if (rawText == null || rawText.length() == 0) return null;
        String text = rawText.length() > TEXT_CHAR_MAX ? rawText.subSequence(0, TEXT_CHAR_MAX).toString() : rawText.toString();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        File directory = new File(getContext().getCacheDir(), "shared-documents"); if (!directory.exists() && !directory.mkdirs()) return null;
        String shareId = UUID.randomUUID().toString(); File file = new File(directory, shareId);
        // The textShare flag makes toJson report kind "text"; the name is fixed and the type is
        // text/plain.
        try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); return new CachedShare(shareId, "texte sélectionné", "text/plain", file, true); }
        catch (Exception e) { file.delete(); return null; }
    }

    private String readBounded(InputStream input) throws Exception {
        // A null stream, as getErrorStream can return, reads as empty text.
        if (input == null) return "";
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read, total = 0;
            // Throws as soon as the body passes RESPONSE_MAX, so at most 262,144 bytes are held.
            while ((read = source.read(buffer)) != -1) { total += read; if (total > RESPONSE_MAX) throw new IllegalStateException("Response too large"); output.write(buffer, 0, read); }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
    /**
     * Upload results are delivered through the activity's UI thread because they finish on the
     * executor thread.
     */
    private void rejectOnMain(PluginCall call, String message, String code) { getActivity().runOnUiThread(() -> call.reject(message, code)); }
    private void resolveOnMain(PluginCall call, JSObject result) { getActivity().runOnUiThread(() -> call.resolve(result)); }
    // Only HTTPS uploads to the known host, default port, no user info and the upload endpoint path are accepted
    private void validateUploadUrl(URL url) {
        // For example, a.uploads.example passes through the dot suffix while xuploads.example
        // fails; an explicit 443 counts as the default port, and the path is checked only on its
        // prefix and suffix.
        String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT); boolean approved = host.equals("uploads.example") || host.endsWith(".uploads.example"); boolean defaultPort = url.getPort() == -1 || url.getPort() == 443; boolean agentEndpoint = url.getPath() != null && url.getPath().startsWith("/v1/orgs/") && url.getPath().endsWith("/files/upload");
        if (!"https".equalsIgnoreCase(url.getProtocol()) || !approved || !defaultPort || url.getUserInfo() != null || !agentEndpoint) throw new IllegalArgumentException("Untrusted upload URL");
    }

    /**
     * Immutable description of one cached share; its file is deleted on consume or after a
     * successful upload.
     */
    private static class CachedShare {
        final String shareId; final String displayName; final String mimeType; final File file; final boolean textShare;
        CachedShare(String shareId, String displayName, String mimeType, File file, boolean textShare) { this.shareId = shareId; this.displayName = displayName; this.mimeType = mimeType; this.file = file; this.textShare = textShare; }
        /**
         * Size is read from the file on each call rather than stored.
         */
        JSObject toJson() { JSObject result = new JSObject(); result.put("id", shareId); result.put("name", displayName); result.put("mime", mimeType); result.put("size", file.length()); result.put("kind", textShare ? "text" : "file"); return result; }
    }
}
