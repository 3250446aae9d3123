/*
 * Robolectric tests of saving web images into DCIM/Camera on external storage. setUp serves one
 * small PNG for every path from a local JDK HttpServer, marks storage mounted and starts the main
 * activity. Saves are triggered by a long press on an image or by the saveImage page call. Tests
 * then wait for the file or toast to appear, because the save completes only after the looper has
 * run. Failure cases cover removed storage, unwritable names, bad data URLs and denied
 * permissions.
 */
package com.syrenex.app.ui.view.web;

import static com.syrenex.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.syrenex.app.jsbridge.TbsBridgeWebView;
import com.syrenex.app.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import cn.xyouxi.dfhuj.R;

@RunWith(RobolectricTestRunner.class)
public class WebImageSaverTest {

    private HttpServer server;
    private String host;
    private ActivityController<MainActivity> controller;
    private TbsBridgeWebView web;
    private File camera;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 RGB image encoded once. Every request is answered with these same bytes.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back into host after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Sends the exact length so the client reads the whole body. The saved name depends
            // only on the URL.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        host = "127.0.0.1:" + server.getAddress().getPort();
        // Saving checks the external storage state, so it is set to mounted before the activity
        // starts. One test switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = startMain(true);
        web = bridge(controller.get());
        // Directory under external storage where every expected file name is looked up.
        camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    }

    @After
    public void tearDown() {
        server.stop(0);
        release(controller.get());
    }

    /**
     * Waits for the file to exist, then idles once more so the save's follow-up work, such as its
     * toast, has run before the caller asserts.
     */
    private File awaitFile(String name) throws InterruptedException {
        File file = new File(camera, name);
        idleUntil(file::exists);
        idle();
        return file;
    }

    /**
     * Clicks a button on the most recent dialog and runs the resulting main-looper work.
     */
    private void clickDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    @Test
    public void longPressOnImageAsksThenSavesUnderUniqueNames() throws Exception {
        // The long-press listener reads this image-type hit test result and offers to save its
        // URL. Saving the same name again appends (1) before the extension.
        inner(web).setHitTestResult(ShadowWebView.createHitTestResult(android.webkit.WebView.HitTestResult.IMAGE_TYPE, "http://" + host + "/img/a.png"));
        for (String expected : new String[]{"pic_a.png", "pic_a(1).png"}) {
            assertTrue(shadowOf(web.getView()).getOnLongClickListener().onLongClick(web.getView()));
            // A confirmation dialog is shown first, and the download begins only after its confirm
            // button is clicked.
            assertEquals("是否保存该图片到您的手机相册？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitle)).getText().toString());
            clickDialog(R.id.dialogConfirm);
            assertTrue(expected, awaitFile(expected).length() > 0);
            assertEquals("保存图片成功", ShadowToast.getTextOfLatestToast());
        }
        // A 260-character query makes the derived name too long to write, so the save fails with
        // the failure toast.
        pageCall(web, "saveImage", "http://" + host + "/img/f.png?sign=" + "0".repeat(260));
        idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("保存图片失败"));
        assertEquals("a name too long to write", "保存图片失败，请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageSavesProtocolRelativeAndDataImages() throws Exception {
        // Protocol-relative URLs are accepted. A name already ending in (2) continues at (3)
        // rather than gaining (1), while an empty () stays part of the name.
        pageCall(web, "saveImage", "//" + host + "/img/b(2).jpg");
        assertTrue(awaitFile("pic_b(2).jpg").exists());
        pageCall(web, "saveImage", "//" + host + "/img/b(2).jpg");
        assertTrue("counting goes on from (2)", awaitFile("pic_b(3).jpg").exists());
        pageCall(web, "saveImage", "//" + host + "/img/e().jpg");
        assertTrue(awaitFile("pic_e().jpg").exists());

        // A data URL is saved as picsave_ followed by digits and .png, with the success toast. A
        // data URL with no comma and payload shows the failure toast.
        pageCall(web, "saveImage", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
        String[] saved = camera.list((dir, name) -> name.matches("picsave_\\d+\\.png"));
        assertEquals(1, saved.length);
        assertEquals("保存图片成功", ShadowToast.getTextOfLatestToast());

        pageCall(web, "saveImage", "data:image/png;base64");
        assertEquals("保存图片失败，请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStorageSaveTellsToInsertCard() throws Exception {
        // With storage removed, the save stops with a toast asking for a card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pageCall(web, "saveImage", "http://" + host + "/img/c.png");
        assertEquals("请插入Sdcard，再进行保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedForGoodSavesAfterComingBackFromSettings() throws Exception {
        // Denies both storage permissions and answers the request with a denial. This leads to a
        // dialog whose confirm button opens the app-details settings screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        pageCall(web, "saveImage", "http://" + host + "/img/d.png");
        answerPermissions(controller, false);
        assertEquals("前往设置", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogConfirm)).getText().toString());
        clickDialog(R.id.dialogConfirm);
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        // Granting write permission while paused and then resuming lets the pending save go ahead,
        // and the file appears.
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller.resume();
        assertTrue(awaitFile("pic_d.png").exists());
    }
}
