/*
 * Runs Launcher in its phone role, started with the display's IP, and ActionSendView, and checks
 * what they send to the display. Button presses become zk_ctl key requests that DisplayFirmware
 * logs. Opening a file sends the Home key, waits two seconds on the main looper, then sends a
 * fileurl command that the app logs under ZK; afterHomeKey follows that order. A local or gallery
 * file is named as static.<ext> on the phone's own server on port 8082, while file-server files
 * and bookmarks are sent by their own URL.
 */
package com.galvevia.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Browser;
import android.provider.MediaStore;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneModeTest extends LauncherTestBase {
    /**
     * The start of the line the app logs under ZK for each command; tests append the expected rest
     * of the URL.
     */
    static final String SENT = "DownloadFile - input uri = http://127.0.0.1:8082/?fileurl=";
    ActivityController<ActionSendView> share;

    /**
     * ActionSendView leaves its server running, so it is stopped after each share test to free
     * port 8082.
     */
    @After
    public void stopShareServer() throws Exception {
        if (share != null) {
            stopShareServer(share.get());
        }
    }

    /** The 2 s after the Home key, then the request to the display. */
    void afterHomeKey(String what) throws Exception {
        waitFor("the Home key", () -> firmwareOut.toString().contains("GET /zk_ctl?k=65360"));
        // idleFor moves Robolectric's clock ahead 2 s, so the request posted after the Home key
        // runs without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(what, () -> zkLog().contains(SENT + what));
    }

    @Test
    public void startShowsSourcesAndButtonsSendKeys() throws Exception {
        startFirmware();
        startPhone("127.0.0.1");
        // The phone role adds Photo gallery, Video gallery and Bookmarks after the two file
        // sources.
        assertEquals(Arrays.asList(storage().toString(), "http://files.example/content/",
                "Photo gallery", "Video gallery", "Bookmarks"), entries());

        launcher.findViewById(R.id.buttonHome).performClick();
        launcher.findViewById(R.id.buttonMenu).performClick();
        // The key requests go out in the background, so the test waits for one and then checks
        // that the other was sent too.
        waitFor("the keys", () -> firmwareOut.toString().contains("[8173] GET /zk_ctl?k=65470 HTTP/1.1"));
        assertTrue(firmwareOut.toString().contains("[8173] GET /zk_ctl?k=65360 HTTP/1.1"));

        launcher.findViewById(R.id.buttonMirror).performClick();
        Intent mirror = nextStarted(launcher);
        assertEquals("com.galvevia.vnc.VncCanvasActivity", mirror.getComponent().getClassName());
        // Mirror starts the VNC canvas with no padMode; Pad starts it with padMode 1.
        assertNull(mirror.getStringExtra("padMode"));
        launcher.findViewById(R.id.buttonPad).performClick();
        assertEquals("1", nextStarted(launcher).getStringExtra("padMode"));
    }

    @Test
    public void menuStartsSmartCameraAndBackStartsRemoteControl() throws Exception {
        startPhone("127.0.0.1");
        shadowOf(launcher).clickMenuItem(R.id.smartcameraoptions);
        Intent camera = nextStarted(launcher);
        assertEquals("com.galvevia.ZkSmartCamera.ZkCameraActivity", camera.getComponent().getClassName());
        assertEquals("127.0.0.1", camera.getStringExtra("ip"));

        // checkActivities(true) makes starting an unresolvable activity throw, and the launcher
        // answers with the not-found toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // the camera app is missing
        shadowOf(launcher).clickMenuItem(R.id.smartcameraoptions);
        assertEquals("Galvevia SmartCamera not found.", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // In the phone role, Back starts the VNC canvas and finishes the launcher.
        launcher.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("com.galvevia.vnc.VncCanvasActivity", nextStarted(launcher).getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void localFileIsSentAndServedFromThePhone() throws Exception {
        File photo = write(new File(storage(), "holiday.jpg"), "JPEGDATA");
        startFirmware();
        startPhone("127.0.0.1");
        click(storage().toString());
        click("holiday.jpg");

        // JPEGDATA is 8 bytes, hence filesize=8; the display is told to fetch static.jpg from the
        // phone, whose server gives the file kept in m_downloadFileUrl.
        afterHomeKey("http://127.0.0.1:8082/static.jpg&filetype=ZK_FT_PHOTO&filesize=8");
        assertEquals(photo.getPath(), LauncherServer.m_downloadFileUrl);
        assertEquals("JPEGDATA", get("http://127.0.0.1:8082/static.jpg"));
    }

    @Test
    public void fileServerFileIsSentByItsUrl() throws Exception {
        startFileServer();
        startFirmware();
        // Set before start, so the source list shows the local file server.
        Launcher.m_fileServer = "http://127.0.0.1:" + FILE_SERVER_PORT + "/";
        startPhone("127.0.0.1");
        click(Launcher.m_fileServer);
        waitFor("the index", () -> entries().contains("paper.pdf"));
        click("paper.pdf");
        // A file-server entry is sent by its own URL; paper.pdf's 8 bytes give filesize=8.
        afterHomeKey("http://127.0.0.1:8090/paper.pdf&filetype=ZK_FT_PDF&filesize=8");
    }

    @Test
    public void galleryPickAndBookmarkAreSent() throws Exception {
        File picture = write(new File(storage(), "DCIM/cat.png"), "PNG");
        mediaStore(5, picture);
        startFirmware();
        startPhone("127.0.0.1");
        click("Photo gallery");
        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "5")));
        // PNG is 3 bytes, hence filesize=3, and a gallery pick is typed ZK_FT_MEDIA_PHOTO.
        afterHomeKey("http://127.0.0.1:8082/static.png&filetype=ZK_FT_MEDIA_PHOTO&filesize=3");
        assertEquals(picture.getPath(), LauncherServer.m_downloadFileUrl);

        // The provider now answers as the browser's bookmarks; only the row with bookmark 1 is
        // listed, so Visited is left out.
        TableProvider.columns = new String[] {"title", "url", "bookmark", "favicon"};
        TableProvider.rows = List.of(new Object[] {"News", "http://news.example/today.html", "1", null},
                new Object[] {"Visited", "http://other.example/", "0", null});
        Robolectric.setupContentProvider(TableProvider.class, Browser.BOOKMARKS_URI.getAuthority());
        // Back returns to the source list, where Bookmarks is an entry.
        launcher.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        click("Bookmarks");
        assertEquals(Arrays.asList("News"), entries());
        click("News");
        // A bookmark is sent as ZK_FT_HTML with filesize -1.
        afterHomeKey("http://news.example/today.html&filetype=ZK_FT_HTML&filesize=-1");
    }

    @Test
    public void sharedFileGoesToTheLoggedInDisplay() throws Exception {
        File photo = write(new File(storage(), "shared.jpg"), "JPEGDATA");
        // loginPref.txt holds the display's IP, and a freshly written file counts as a recent
        // login.
        write(new File(storage(), "zklauncher/loginPref.txt"), "127.0.0.1");
        startFirmware();
        share = Robolectric.buildActivity(ActionSendView.class, new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))).setup();
        // ActionSendView sends the file and finishes straight away.
        assertTrue(share.get().isFinishing());
        afterHomeKey("http://127.0.0.1:8082/static.jpg&filetype=ZK_FT_PHOTO&filesize=8");
        assertEquals("JPEGDATA", get("http://127.0.0.1:8082/static.jpg"));
    }

    @Test
    public void shareWithoutRecentLoginOpensLoginThenRefusesAnInvalidIp() throws Exception {
        File pref = write(new File(storage(), "zklauncher/loginPref.txt"), "127.0.0.1");
        // An 11-minute-old file does not count as recent, so sharing opens the login screen with
        // startSmartShow set to 1.
        pref.setLastModified(System.currentTimeMillis() - 11 * 60 * 1000);
        share = Robolectric.buildActivity(ActionSendView.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://video.example/clip")).setup();
        Intent login = nextStarted(share.get());
        assertEquals("com.galvevia.vnc.Login", login.getComponent().getClassName());
        assertEquals("1", login.getStringExtra("startSmartShow"));

        // Coming back from the login screen with no new login ends in the RemoteIP not valid
        // toast, and the activity finishes.
        share.pause().stop().restart();
        assertEquals("RemoteIP not valid", ShadowToast.getTextOfLatestToast());
        assertTrue(share.get().isFinishing());
    }
}
