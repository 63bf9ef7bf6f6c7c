/*
 * Exercises a share-receiving plugin through a page object: shares arrive with the launching
 * intent or with later intents, getPendingShares lists them, readChunk returns them as base64
 * chunks, uploadCached posts them, and consume drops them. Each test builds its own Page from an
 * intent and registers its listeners before acting, then checks the JSON answers and the events.
 * Helpers write files into fresh temporary folders to act as another app's shares. They fill those
 * files with a fixed byte pattern so reads and uploads can be compared byte for byte. Upload tests
 * start the HTTPS test server and stop it in finally, even when an assertion fails.
 */
package fr.welrotra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;

import androidx.core.content.FileProvider;

import fr.welrotra.stubs.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareReceiverPluginTest {
    @Test
    public void aLaunchShareIsListedAndReadInChunks() throws Exception {
        // 600,000 bytes is more than one 524,288-byte chunk, so reading takes exactly two calls:
        // 524,288 bytes and then the remaining 75,712.
        byte[] bytes = bytes(600_000);
        // A stream is preferred over the text that comes with it.
        Intent launch = send(shared("rapport.pdf", bytes)).putExtra(Intent.EXTRA_TEXT, "texte joint");
        Page page = new Page(launch);
        String received = page.listen("ShareReceiver", "shareReceived");
        JSONArray items = pending(page);
        assertEquals(1, items.length());
        JSONObject item = items.getJSONObject(0);
        // A file stream has no display name here: the default name, and the intent's type.
        assertEquals("document", item.getString("name"));
        assertEquals("application/pdf", item.getString("mime"));
        assertEquals(600_000, item.getLong("size"));
        assertEquals("file", item.getString("kind"));
        // A share that comes with the launching intent is found only by polling getPendingShares;
        // shareReceived is raised only for intents that arrive while the page runs, as the next
        // test shows.
        assertTrue("no event for a launch share", page.messages(received).isEmpty());

        String id = item.getString("id");
        // Asking for 10,000,000 bytes shows the cap: nextOffset stops at 524,288, so a reader must
        // loop on nextOffset until done rather than trust the length it asked for.
        JSONObject first = chunk(page, id, 0, 10_000_000);
        assertEquals(524_288, first.getLong("nextOffset"));
        assertFalse(first.getBoolean("done"));
        // From offset 524,288 only 75,712 bytes remain, so this call ends with done, and the two
        // decoded pieces joined must equal the original.
        JSONObject rest = chunk(page, id, 524_288, 524_288);
        assertTrue(rest.getBoolean("done"));
        byte[] read = concat(Base64.decode(first.getString("data"), 0), Base64.decode(rest.getString("data"), 0));
        assertArrayEquals(bytes, read);
        // A negative offset reads from 0, a length under 1 reads one byte, past the end reads nothing.
        JSONObject one = chunk(page, id, -5, 0);
        assertEquals(1, one.getLong("nextOffset"));
        JSONObject past = chunk(page, id, 10_000_000, 10);
        assertEquals("", past.getString("data"));
        assertTrue(past.getBoolean("done"));
        // An unknown id is answered with success false, not with an exception.
        assertFalse(page.call("ShareReceiver", "readChunk", "{\"id\":\"inconnu\"}").getBoolean("success"));
    }

    @Test
    public void sharesWhileRunningAreCachedAndAnnounced() throws Exception {
        // ACTION_MAIN carries no share, so every pending item below comes from a newIntent call
        // made while the page runs.
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        String received = page.listen("ShareReceiver", "shareReceived");
        char[] longText = new char[50_000];
        Arrays.fill(longText, 'a');
        // 50,000 characters is over the 40,000 cut, so this item reports a size of 40,000.
        page.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, new String(longText)));
        // An unreadable stream falls back to the text.
        page.controller.newIntent(send(Uri.fromFile(new File("/absent/rapport.pdf"))).putExtra(Intent.EXTRA_TEXT, "repli"));
        // PROCESS_TEXT carries its text in EXTRA_PROCESS_TEXT, not EXTRA_TEXT, and still counts as
        // a text share.
        page.controller.newIntent(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "sélection"));
        ArrayList<Uri> streams = new ArrayList<>(List.of(shared("a.txt", bytes(10)), shared("b.txt", bytes(20))));
        // Two streams in one SEND_MULTIPLE intent give two file items.
        page.controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        // An empty share adds nothing and says nothing; nor does a stream from this app's own files or provider.
        page.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        File own = new File(page.activity.getCacheDir(), "outgoing-shares/privé.txt");
        own.getParentFile().mkdirs();
        Files.write(own.toPath(), bytes(30));
        page.controller.newIntent(send(Uri.fromFile(own)));
        page.controller.newIntent(send(FileProvider.getUriForFile(page.activity, "fr.welrotra.app.fileprovider", own)));
        page.pump(200);
        // Four events for five items: one event per accepted intent, with the two-stream intent
        // counting once, and none for the empty intent or the app's own file.
        assertEquals(4, page.messages(received).size());

        List<Long> textSizes = new ArrayList<>();
        int files = 0;
        JSONArray items = pending(page);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if ("file".equals(item.getString("kind"))) files++;
            else textSizes.add(item.getLong("size"));
        }
        assertEquals(2, files);
        // The order of pending items is not asserted, so the sizes are sorted first: "repli" is 5,
        // "sélection" is 10 and the long text is 40,000.
        textSizes.sort(null);
        // Text is cut at 40,000 characters; "sélection" is 10 bytes in UTF-8.
        assertEquals(List.of(5L, 10L, 40_000L), textSizes);
    }

    @Test
    public void uploadSendsTheSharedBytesWithCookiesAndProgress() throws Exception {
        Path uploads = Files.createTempDirectory("uploads");
        StandInServer server = StandInServer.start(Files.createTempDirectory("documents"), uploads);
        try {
            byte[] bytes = bytes(300_000);
            Page page = new Page(send(shared("rapport.pdf", bytes)));
            // The server echoes the Cookie header it receives, so the contains check further down
            // proves that the upload carries the CookieManager cookie set for this URL.
            CookieManager.getInstance().setCookie("https://uploads.example/v1/orgs/acme/files/upload", "session=abc");
            String progress = page.listen("ShareReceiver", "shareUploadProgress");
            String id = pending(page).getJSONObject(0).getString("id");
            // A relative path goes to the upload host.
            JSONObject answer = page.call("ShareReceiver", "uploadCached", "{\"id\":\"" + id + "\",\"url\":\"/v1/orgs/acme/files/upload\"}");
            JSONObject data = answer.getJSONObject("data");
            assertEquals("acme", data.getString("org"));
            assertTrue(data.getString("cookie").contains("session=abc"));
            // The share's metadata is merged over the server's answer.
            assertEquals(id, data.getString("id"));
            assertEquals("application/pdf", data.getString("mime"));
            assertEquals(300_000, data.getLong("size"));
            // The body the server stored under the returned fileId must be the shared bytes
            // exactly.
            assertArrayEquals(bytes, Files.readAllBytes(uploads.resolve(data.getString("fileId"))));
            List<JSONObject> events = page.messages(progress);
            // Only the last progress event is checked: loaded has reached total, both 300,000.
            JSONObject last = events.get(events.size() - 1).getJSONObject("data");
            assertEquals(300_000, last.getLong("loaded"));
            assertEquals(300_000, last.getLong("total"));
            // A successful upload also removes the share from the pending list.
            assertEquals(0, pending(page).length());
        } finally {
            server.stop();
        }
    }

    @Test
    public void uploadRefusalsAndFailuresKeepTheShareUntilConsumed() throws Exception {
        StandInServer server = StandInServer.start(Files.createTempDirectory("documents"), Files.createTempDirectory("uploads"));
        // HttpServer picks the context with the longest matching prefix, so requests for the
        // broken org get this bare 500 instead of the default handler.
        server.server.createContext("/v1/orgs/broken/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        try {
            Page page = new Page(send(shared("rapport.pdf", bytes(1000))));
            String id = pending(page).getJSONObject(0).getString("id");
            assertEquals("SHARE_NOT_FOUND", Page.errorCode(page.call("ShareReceiver", "uploadCached", "{\"id\":\"inconnu\",\"url\":\"/v1/orgs/acme/files/upload\"}")));
            // Each URL differs from the accepted form in one way: plain http, another host, an
            // explicit port, user info, or a path that does not end in /files/upload. Passing the
            // URL as the message shows which one was let through.
            for (String url : new String[] {
                "http://uploads.example/v1/orgs/acme/files/upload",
                "https://appli.example/v1/orgs/acme/files/upload",
                "https://uploads.example:8443/v1/orgs/acme/files/upload",
                "https://agent@uploads.example/v1/orgs/acme/files/upload",
                "https://uploads.example/v1/orgs/acme/files"}) {
                assertEquals(url, "INVALID_UPLOAD_URL", Page.errorCode(page.call("ShareReceiver", "uploadCached", "{\"id\":\"" + id + "\",\"url\":\"" + url + "\"}")));
            }
            // A 500 from the server gives UPLOAD_FAILED, and the share stays pending, as the next
            // line checks.
            assertEquals("UPLOAD_FAILED", Page.errorCode(page.call("ShareReceiver", "uploadCached", "{\"id\":\"" + id + "\",\"url\":\"/v1/orgs/broken/files/upload\"}")));
            assertEquals(1, pending(page).length());

            assertTrue(page.call("ShareReceiver", "consume", "{\"id\":\"" + id + "\"}").getBoolean("success"));
            assertEquals(0, pending(page).length());
            // consume also deletes the cached copy, leaving the shared-documents folder in the
            // cache empty.
            assertEquals(0, new File(page.activity.getCacheDir(), "shared-documents").list().length);
        } finally {
            server.stop();
        }
    }

    private static Uri shared(String name, byte[] bytes) throws Exception {
        // Another app's file, outside this app's data folder.
        File file = Files.createTempDirectory("other-app").resolve(name).toFile();
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    private static Intent send(Uri stream) {
        return new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, stream);
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // i*31 + i/7 cast to byte gives a varied pattern, so a misplaced or repeated chunk would
        // show; for example, i=8 gives 248+1=249, which is the byte -7.
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + i / 7);
        return bytes;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads with zeros up to the full length, and arraycopy then writes b after a.
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static JSONArray pending(Page page) throws Exception {
        return page.call("ShareReceiver", "getPendingShares", "{}").getJSONObject("data").getJSONArray("items");
    }

    private static JSONObject chunk(Page page, String id, long offset, int length) throws Exception {
        // Only the data object is returned, so callers that need the success flag use page.call
        // directly.
        return page.call("ShareReceiver", "readChunk", "{\"id\":\"" + id + "\",\"offset\":" + offset + ",\"length\":" + length + "}").getJSONObject("data");
    }
}
