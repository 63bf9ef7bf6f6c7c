/*
 * Checks SecureFileShare against a StandInServer serving one document from a fresh temporary
 * folder, restarted for every test. Shares are checked from the answer and from the chooser intent
 * the activity started, reading the shared bytes back through the content resolver. The refusals
 * cover invalid URLs, redirect chains, redirects off the document host and an oversized declared
 * length, using extra handlers added to the server's HttpServer before the Page starts.
 */
package fr.welrotra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;

import fr.welrotra.stubs.StandInServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureFileSharePluginTest {
    /**
     * Served as contrat.pdf and compared byte for byte with what the chooser shares.
     */
    private static final byte[] CONTRACT = "%PDF-1.4 contrat de service Welrotra".getBytes();
    private StandInServer server;

    @Before
    public void serveDocuments() throws Exception {
        // New folders for every test, so no files carry over between tests.
        Path documents = Files.createTempDirectory("documents");
        Files.write(documents.resolve("contrat.pdf"), CONTRACT);
        server = StandInServer.start(documents, Files.createTempDirectory("uploads"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void sharesADownloadedDocumentThroughTheChooser() throws Exception {
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        File old = new File(page.activity.getCacheDir(), "outgoing-shares/old");
        old.mkdirs();
        new File(old, "ancien.pdf").createNewFile();
        // 25 hours old, past the one-day age at which staged folders are cleared.
        old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);

        // A relative path goes to the document host.
        JSONObject data = page.call("SecureFileShare", "shareFile",
            "{\"url\":\"/contrat.pdf\",\"name\":\"..con/trat?.pdf\",\"mime\":\"application/pdf\",\"title\":\"Envoyer\"}").getJSONObject("data");
        assertTrue(data.getBoolean("shared"));
        // "..con/trat?.pdf" becomes "con_trat_.pdf": the leading dots are dropped, and "/" and "?"
        // turn into underscores.
        assertEquals("con_trat_.pdf", data.getString("name"));
        assertEquals("application/pdf", data.getString("mime"));

        // The share is wrapped in a chooser, whose EXTRA_INTENT is the ACTION_SEND carrying the
        // file.
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("fr.welrotra.app.fileprovider", uri.getAuthority());
        // The ClipData carries the same URI as EXTRA_STREAM, and the read grant flag lets the
        // chosen app open it.
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading it back through the FileProvider depends on Page clearing FileProvider's static
        // cache for this test's cache folder.
        try (InputStream input = page.activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(CONTRACT, input.readAllBytes());
        }
        // Staged folders older than a day are removed on the next share.
        assertFalse(old.exists());
        // A type with parameters falls back to octet-stream.
        assertEquals("application/octet-stream", page.call("SecureFileShare", "shareFile",
            "{\"url\":\"https://appli.example/contrat.pdf\",\"mime\":\"text/plain; charset=utf-8\"}").getJSONObject("data").getString("mime"));
    }

    @Test
    public void refusesOtherPlacesRedirectsAwayTooManyHopsAndTooLargeFiles() throws Exception {
        // "/hop/N" strips the five-character "/hop/" prefix and redirects to N-1, down to 0, which
        // redirects to the document.
        server.server.createContext("/hop/", exchange -> {
            int left = Integer.parseInt(exchange.getRequestURI().getPath().substring(5));
            redirect(exchange, left == 0 ? "/contrat.pdf" : "/hop/" + (left - 1));
        });
        // The redirect points to another host, which the test expects to be refused.
        server.server.createContext("/away", exchange -> redirect(exchange, "https://ailleurs.example/contrat.pdf"));
        server.server.createContext("/huge", exchange -> {
            // Declares one byte over 100 MiB (104,857,601) yet sends no body, so the refusal is
            // expected from the declared length.
            exchange.sendResponseHeaders(200, 100L * 1024 * 1024 + 1);
            exchange.close();
        });
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        // An empty URL, another host, plain http and another port are all refused before any
        // download.
        for (String url : new String[] {"", "https://ailleurs.example/contrat.pdf", "http://appli.example/contrat.pdf", "https://appli.example:8443/contrat.pdf"}) {
            assertEquals(url, "INVALID_URL", Page.errorCode(page.call("SecureFileShare", "shareFile", "{\"url\":\"" + url + "\"}")));
        }
        // Three redirects are followed; a fourth, or one off the document host, fails.
        assertTrue(page.call("SecureFileShare", "shareFile", "{\"url\":\"/hop/2\"}").getBoolean("success"));
        // /hop/2 takes three redirects (2, 1, 0) and succeeds; /hop/3 takes four and fails.
        assertEquals("SHARE_FAILED", Page.errorCode(page.call("SecureFileShare", "shareFile", "{\"url\":\"/hop/3\"}")));
        assertEquals("SHARE_FAILED", Page.errorCode(page.call("SecureFileShare", "shareFile", "{\"url\":\"/away\"}")));
        assertEquals("FILE_TOO_LARGE", Page.errorCode(page.call("SecureFileShare", "shareFile", "{\"url\":\"/huge\"}")));
    }

    private static void redirect(HttpExchange exchange, String location) throws java.io.IOException {
        exchange.getResponseHeaders().set("Location", location);
        // A length of -1 sends the 302 with no body.
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }
}
