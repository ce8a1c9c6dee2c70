/*
 * Each test builds a fresh Host and sends bridge calls with exec, which returns a call id. It then
 * waits up to 1000 ms with await for the reply and checks the reply's ok flag and payload. Storage
 * tests first grant write permission through Robolectric's shadow application. The battery case
 * sends a sticky broadcast before asking for platform data.
 */
package com.elnotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.webkit.CookieManager;

import com.webileapps.fragments.Host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ICMedia, ICPlatformData and XHCacheClear through the host's bridge. */
@RunWith(RobolectricTestRunner.class)
public class HostPluginsTest {
    private Host host;

    @Before
    public void start() {
        host = new Host();
    }

    /**
     * Without this grant the ICMedia calls fail, as saveImageWithoutPermissionFails checks.
     */
    private void grantStorage() {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void saveBase64ImageWritesPngToPictures() throws Exception {
        grantStorage();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Encodes an 8 by 6 JPEG and sends it as a data URL; the saved copy is expected as a
        // non-empty PNG in the public Pictures directory.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        String data = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg.toByteArray());
        String id = host.exec("ICMedia", "saveBase64ImageToCameraRoll", new JSONArray().put(data).toString());
        Host.Message m = host.await(id, "IMG_", 1000);
        File saved = new File(m.payload);
        assertTrue(m.ok);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".png") && saved.length() > 0);

        // An empty string must fail with a fixed message instead of writing a file.
        id = host.exec("ICMedia", "saveBase64ImageToCameraRoll", "[\"\"]");
        m = host.await(id, "", 1000);
        assertFalse(m.ok);
        assertEquals("Missing base64 string", m.payload);
    }

    @Test
    public void saveImageWithoutPermissionFails() throws Exception {
        // Both calls run without the storage grant and must fail; the video call is expected to
        // report the exact text asserted below.
        String id = host.exec("ICMedia", "saveBase64ImageToCameraRoll", "[\"/9j/\"]");
        assertFalse(host.await(id, "", 1000).ok);
        id = host.exec("ICMedia", "saveVideoToCameraRoll", "[\"/nowhere.mp4\"]");
        assertEquals("Error while saving image", host.await(id, "", 1000).payload);
    }

    @Test
    public void saveVideoCopiesFileToPictures() throws Exception {
        grantStorage();
        File video = File.createTempFile("clip", ".mp4");
        // Writes eight bytes of content, so a copy length of 8 shows the file was copied in full.
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        String id = host.exec("ICMedia", "saveVideoToCameraRoll", new JSONArray().put("file://" + video).toString());
        Host.Message m = host.await(id, "VID_", 1000);
        assertTrue(m.ok);
        assertTrue(m.payload.endsWith(".mp4"));
        assertEquals(8, new File(m.payload).length());

        // A path to no file must fail with the exception message.
        id = host.exec("ICMedia", "saveVideoToCameraRoll", "[\"/no/such/clip.mp4\"]");
        m = host.await(id, "", 1000);
        assertFalse(m.ok);
        assertEquals("An exception occured while saving the video", m.payload);
    }

    @Test
    public void platformDataReportsBatteryLocaleScreenAndStorage() throws Exception {
        // Level 30 of scale 60 must be reported as BP 50, that is 30 * 100 / 60.
        host.activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 60));
        String id = host.exec("ICPlatformData", "getPlatformData", "[]");
        Host.Message m = host.await(id, "platformData", 1000);
        JSONObject data = new JSONObject(m.payload).getJSONObject("platformData");
        assertEquals(50, data.getInt("BP"));
        assertEquals(java.util.Locale.getDefault().getLanguage(), data.getString("LL"));
        // FF is expected to be 1 and ST at least SA under Robolectric.
        assertEquals(1, data.getInt("FF"));
        assertTrue(data.getLong("ST") >= data.getLong("SA"));
        assertTrue(new JSONObject(m.payload).has("other"));
    }

    @Test
    public void platformDataWithoutBatteryStillSucceeds() throws Exception {
        String id = host.exec("ICPlatformData", "getPlatformData", "[]");
        Host.Message m = host.await(id, "platformData", 1000);
        assertTrue(m.ok);
        // With no battery broadcast the BP key is left out, and the call still succeeds.
        assertFalse(new JSONObject(m.payload).getJSONObject("platformData").has("BP"));
    }

    @Test
    public void cacheClearRemovesCookies() throws Exception {
        // Sets a cookie first, so hasCookies would stay true unless clear removes it.
        CookieManager.getInstance().setCookie("https://example.com", "a=b");
        String id = host.exec("XHCacheClear", "clear", "[]");
        Host.Message m = host.await(id, "OK", 1000);
        assertTrue(m.ok);
        assertFalse(CookieManager.getInstance().hasCookies());
    }
}
