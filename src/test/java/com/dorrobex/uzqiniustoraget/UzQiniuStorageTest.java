/*
 * Checks UzQiniuStorage against a local upload server. Each test configures the uploader, writes
 * random bytes to the page's files directory, starts an upload and waits for the complete event.
 * Callbacks arrive as JSON strings and are kept in order in events. upload polls the main looper
 * until the last event is complete and, when it reports ok, compares the server's stored copy byte
 * for byte. The tests cover upload params, a larger file, cancelling from a progress event, a
 * malformed token, and start before configUploader.
 */
package com.dorrobex.uzqiniustoraget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.qiniu.android.utils.UrlSafeBase64;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import uploadserver.QiniuUploadServer;

/** UzQiniuStorage as the engine calls it, uploading to the upload-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UzQiniuStorageTest {

    /**
     * "accessKey:sign:" followed by the URL-safe Base64 of a JSON policy with scope and deadline.
     */
    private static final String TOKEN = "accessKey:sign:"
            + UrlSafeBase64.encodeToString("{\"scope\":\"bucket\",\"deadline\":4102444800}");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Copy-on-write, so callbacks can add events while the test thread reads them.
     */
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private QiniuUploadServer server;
    private File stored;
    private Activity page;
    private UzQiniuStorage module;

    @Before
    public void setUp() throws Exception {
        // A new storage folder per test, so stored.list() sees only that test's uploads.
        stored = folder.newFolder();
        server = new QiniuUploadServer(stored);
        server.useAsProxy();
        page = Robolectric.setupActivity(Activity.class);
        module = new UzQiniuStorage(new UZWebView(page));
        // Registered before each test so progress and complete events reach the context callback.
        module.jsmethod_addEventListener(context("{}"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Parses and records each callback. For a progress event with percent above 0 that mentions
     * the key cancel-me, it calls cancel from inside the callback.
     */
    private UZModuleContext context(String params) throws Exception {
        return new UZModuleContext(page, new JSONObject(params), ret -> {
            try {
                JSONObject event = new JSONObject(ret);
                events.add(event);
                if (event.optDouble("percent") > 0 && ret.contains("\"cancel-me\"")) {
                    module.jsmethod_cancel(null);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Starts the upload of size bytes under key, and waits for its complete event. */
    private JSONObject upload(String key, int size, String token) throws Exception {
        byte[] data = new byte[size];
        // Seeded by size, so each size always gives the same bytes.
        new Random(size).nextBytes(data);
        File file = new File(page.getFilesDir(), key + ".bin");
        Files.write(file.toPath(), data);
        module.jsmethod_start(context("{\"path\":\"fs://" + key + ".bin\",\"key\":\"" + key + "\",\"token\":\"" + token + "\"}"));
        // At most 10000 rounds, each idling the main looper then sleeping 1 ms, until the last
        // event is complete.
        for (int i = 0; i < 10000 && (events.isEmpty() || !last().getString("eventType").equals("complete")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        assertEquals("complete", last().getString("eventType"));
        // Only a successful upload must match the stored copy.
        if (last().getBoolean("ok")) {
            assertArrayEquals(data, Files.readAllBytes(server.file(key).toPath()));
        }
        return last();
    }

    private JSONObject last() {
        return events.get(events.size() - 1);
    }

    @Test
    public void smallFileIsUploadedWithParams() throws Exception {
        // Sends custom params, CRC checking and zone z1.
        module.jsmethod_configUploader(context("{\"params\":{\"x:user\":\"li\"},\"checkCrc\":true,\"zone\":\"z1\"}"));
        JSONObject complete = upload("small", 2000, TOKEN);
        assertTrue(complete.getBoolean("ok"));
        assertEquals(200, complete.getInt("statusCode"));
        assertEquals("small", complete.getString("key"));
        // The first event is progress, with a percent above 0.
        assertEquals("uploading", events.get(0).getString("eventType"));
        assertTrue(events.get(0).getDouble("percent") > 0);
        // The custom x: params reach the server.
        assertEquals(Map.of("x:user", "li"), server.xFields("small"));
    }

    @Test
    public void fileOverPutThresholdArrivesWhole() throws Exception {
        module.jsmethod_configUploader(context("{\"params\":{\"x:user\":\"li\"},\"zone\":\"na0\"}"));
        // 600 * 1024 = 614400 bytes.
        assertTrue(upload("big", 600 * 1024, TOKEN).getBoolean("ok"));
        assertEquals(Map.of("x:user", "li"), server.xFields("big"));
    }

    @Test
    public void cancelDuringUpload() throws Exception {
        module.jsmethod_configUploader(context("{}"));
        // 16 * 1024 * 1024 = 16777216 bytes, large enough for a progress event to arrive and
        // trigger the cancel before the upload ends.
        JSONObject complete = upload("cancel-me", 16 * 1024 * 1024, TOKEN);
        assertTrue(complete.getBoolean("canceled"));
        // A cancelled upload leaves no stored file.
        assertFalse(server.file("cancel-me").exists());
    }

    @Test
    public void malformedTokenFails() throws Exception {
        module.jsmethod_configUploader(context("{}"));
        // A token without the expected form ends in a complete event with ok false and nothing
        // stored.
        assertFalse(upload("bad", 100, "not-a-token").getBoolean("ok"));
        assertEquals(0, stored.list().length);
    }

    @Test
    public void startBeforeConfigUploaderDoesNothing() throws Exception {
        // Without configUploader, start produces no events, even after 200 ms and a looper idle.
        module.jsmethod_start(context("{\"path\":\"/none\",\"key\":\"k\",\"token\":\"" + TOKEN + "\"}"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
    }
}
