/*
 * Drives Launcher in its display role, started as a MAIN/LAUNCHER activity, through its tabs, grid
 * entries, key events and broadcasts. Each test checks what the launcher shows, which activity it
 * starts, or what its HTTP server on port 8082 answers. Each test builds the device state it needs
 * first (files under external storage, package-manager entries, media-store rows, DisplayFirmware
 * or FileServer on local ports) and only then calls startDisplay, because the launcher reads that
 * state when it starts. Work done by background tasks or servers is awaited with waitFor, and
 * main-looper work with idle.
 */
package com.galvevia.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DisplayModeTest extends LauncherTestBase {

    @Test
    public void startShowsSmartShowAndServesOn8082() throws Exception {
        startDisplay();
        assertEquals(" Galvevia SmartShow", title());
        assertEquals(Arrays.asList("IP Address :127.0.0.1    SSID: \"HomeNet\""), entries());
        // The root page answers with no query parameters and then shows null in its list.
        assertTrue(get("http://127.0.0.1:8082/").contains("<li>null</li>"));

        controller.pause().stop().destroy();
        // Binding 8082 again throws if the server still holds the port.
        new ServerSocket(8082).close(); // onDestroy freed the port
    }

    @Test
    public void appsTabListsLaunchableAppsAndStartsOne() throws Exception {
        // Each app needs both a registered activity and a MAIN/LAUNCHER filter, because
        // loadApplicationArray finds apps only through queryIntentActivities on that intent.
        for (String name : new String[] {"Music", "Camera"}) {
            ComponentName app = new ComponentName("com.example." + name.toLowerCase(), "com.example.Main");
            shadowOf(context().getPackageManager()).addActivityIfNotPresent(app).nonLocalizedLabel = name;
            IntentFilter launchable = new IntentFilter(Intent.ACTION_MAIN);
            launchable.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(context().getPackageManager()).addIntentFilterForActivity(app, launchable);
        }
        startDisplay();
        tab(R.id.radio_app);

        assertEquals(" Apps", title());
        // containsAll leaves room for other launchable entries, and the message prints the whole
        // list when it fails.
        assertTrue(entries().toString(), entries().containsAll(Arrays.asList("Music", "Camera")));
        click("Camera");
        // The click runs the listener that bindApplicationArray set, which starts the stored
        // explicit intent, so the component is the package and class registered above.
        assertEquals(new ComponentName("com.example.camera", "com.example.Main"), nextStarted(launcher).getComponent());
    }

    @Test
    public void filesTabBrowsesLocalFoldersAndOpensAFile() throws Exception {
        File pdf = write(new File(storage(), "docs/report.pdf"), "%PDF");
        startDisplay();
        tab(R.id.radio_file);
        assertEquals(" Select source", title());
        // The sources are the storage root, then Launcher.m_fileServer, which setUpDevice sets to
        // files.example.
        assertEquals(Arrays.asList(storage().toString(), "http://files.example/content/"), entries());

        click(storage().toString());
        // Folders show with a trailing '/', and '..' goes up a level; zklauncher/ is listed even
        // though the test never created it.
        assertTrue(entries().containsAll(Arrays.asList("..", "zklauncher/", "docs/")));
        click("docs/");
        assertEquals(Arrays.asList("..", "report.pdf"), entries());
        click("report.pdf");
        Intent viewer = nextStarted(launcher);
        assertEquals(Uri.fromFile(pdf), viewer.getData());
        // The viewer gets a file URI plus a MIME type taken from the .pdf extension.
        assertEquals("application/pdf", viewer.getType());

        // The first Back goes from docs/ to the storage root and the second goes from the root to
        // the source list.
        launcher.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(entries().contains("docs/"));
        launcher.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(" Select source", title());
    }

    @Test
    public void fileServerListsFoldersAndDownloadsThenOpens() throws Exception {
        startFileServer();
        startDisplay();
        // The ?url= command sent to the display's own server makes this file server a source, so
        // clicking its URL below works.
        String server = "http://127.0.0.1:" + FILE_SERVER_PORT + "/";
        get("http://127.0.0.1:8082/?url=" + server);
        tab(R.id.radio_file);
        click(server);
        // The index is fetched in the background, so the test polls until all three entries are in
        // the grid.
        waitFor("the index", () -> entries().size() == 3);
        assertEquals(Arrays.asList("paper.pdf", "photo.jpg", "sub/"), entries());

        click("sub/");
        waitFor("the folder", () -> entries().equals(Arrays.asList("inner.txt")));
        // Opening a folder requests that folder's loginXML.php, the index that ParseXmlFile reads.
        assertTrue(fileServerOut.toString().contains("GET /sub/loginXML.php"));

        launcher.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        click("photo.jpg");
        // photo.jpg is downloaded before the viewer is started, so the test polls for the started
        // activity.
        waitFor("the viewer", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent viewer = nextStarted(launcher);
        File downloaded = new File(storage(), "zklauncher/tmp.jpg");
        assertEquals(Uri.fromFile(downloaded), viewer.getData());
        assertEquals("image/*", viewer.getType());
        // JPEGDATA is 8 bytes, so a length of 8 shows the whole file was saved to
        // zklauncher/tmp.jpg.
        assertEquals(8, downloaded.length());

        // Clearing the field keeps tearDownDevice from closing the server a second time; the next
        // listing then fails and shows the error toast.
        fileServer.close();
        fileServer = null;
        launcher.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        click(server);
        waitFor("the error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error getting file from Server"));
    }

    @Test
    public void photoTabPicksFromGalleryAndOpensIt() throws Exception {
        File picture = write(new File(storage(), "DCIM/beach.jpg"), "JPEG");
        // A media-store row whose id 7 maps to the picture's path; the pick result below names
        // that id.
        mediaStore(7, picture);
        startDisplay();
        tab(R.id.radio_photo);

        // The photo tab starts a gallery pick for a result instead of filling the grid.
        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));

        // The launcher resolves the picked content URI to its _data path and opens the file
        // itself.
        Intent viewer = nextStarted(launcher);
        assertEquals(Uri.fromFile(picture), viewer.getData());
        assertEquals("image/*", viewer.getType());

        // With columns null the provider's query returns null, and the assertion below expects the
        // launcher to start nothing.
        TableProvider.columns = null; // a pick that the media store cannot place
        // Clearing the queue means nextStarted is non-null only if this second result starts
        // something.
        shadowOf(launcher).clearNextStartedActivities();
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8")));
        assertNull(nextStarted(launcher));
    }

    @Test
    public void videoTabListsTheMediaStoreWithoutGallery() throws Exception {
        // The test expects the empty nogallery.txt file in storage to make the video tab list
        // media-store rows in the grid, not start a gallery pick.
        write(new File(storage(), "nogallery.txt"), "");
        File clip = write(new File(storage(), "Movies/trip.mp4"), "MP4");
        mediaStore(3, clip);
        startDisplay();
        tab(R.id.radio_video);

        assertEquals(" Video gallery", title());
        assertEquals(Arrays.asList("trip.mp4"), entries());
        click("trip.mp4");
        assertEquals(Uri.fromFile(clip), nextStarted(launcher).getData());

        // In this mode the photo tab also lists in the grid, under its own title.
        tab(R.id.radio_photo);
        assertEquals(" Photo gallery", title());
        // TableProvider records every cursor it returns; a cursor whose columns include _data must
        // have been closed once the list was built.
        for (Cursor c : TableProvider.cursors) {
            assertTrue(c.isClosed() || !Arrays.asList(c.getColumnNames()).contains("_data")); // only the list's own cursor stays
        }
    }

    @Test
    public void settingsTabSwitchesToDirectModeAfterYes() throws Exception {
        startFirmware();
        startDisplay();
        tab(R.id.radio_set);
        // The settings tab opens ZKWifiActivity rather than a page in the grid.
        Intent settings = nextStarted(launcher);
        assertEquals(ZKWifiActivity.class.getName(), settings.getComponent().getClassName());

        // The intent the launcher started is handed to a new ZKWifiActivity, as Android would do.
        ZKWifiActivity wifiActivity = Robolectric.buildActivity(ZKWifiActivity.class, settings).setup().get();
        wifiActivity.findViewById(R.id.wifisetting).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted(wifiActivity).getAction());

        // The button offers Direct mode because setUpDevice stored APmode off in ApPrefs.
        assertEquals("Change to Direct mode", wifiActivity.btnWifiAP.getText());
        wifiActivity.btnWifiAP.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The switch is awaited through isFinishing; after that, the firmware on port 8173 must
        // have logged the zk_ctl?q request.
        waitFor("the switch", wifiActivity::isFinishing);
        assertTrue(firmwareOut.toString().contains("[8173] GET /zk_ctl?q HTTP/1.0"));
    }

    @Test
    public void httpCommandsOpenWhatTheyName() throws Exception {
        startFileServer();
        startDisplay();
        String page = get("http://127.0.0.1:8082/?fileurl=http://127.0.0.1:8090/a%20b.mp4&filetype=ZK_FT_VIDEO&filesize=-1");
        // The page echoes the three parameters with %20 decoded to a space, which shows how the
        // server parsed them.
        assertEquals("<html><body><li>http://127.0.0.1:8090/a b.mp4</li><li>ZK_FT_VIDEO</li><li>-1</li></body></html>", page);
        waitFor("the player", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent player = nextStarted(launcher);
        // A video is handed to VideoPlayer as a url extra holding the remote address.
        assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8090/a b.mp4", player.getStringExtra("url"));

        get("http://127.0.0.1:8082/?fileurl=http://127.0.0.1:8090/paper.pdf&filetype=ZK_FT_PDF&filesize=8");
        waitFor("the viewer", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent viewer = nextStarted(launcher);
        // A PDF is first downloaded to zklauncher/tmp.pdf from FileServer on port 8090, then
        // opened from there.
        assertEquals(Uri.fromFile(new File(storage(), "zklauncher/tmp.pdf")), viewer.getData());
        assertEquals("application/pdf", viewer.getType());
    }

    @Test
    public void videoControlReachesThePlayerAndStatusTheFirmware() throws Exception {
        startFirmware();
        startDisplay();
        // The player has to exist before the zkvideo_ctl commands are sent; the finally block
        // destroys it even when an assertion fails.
        ActivityController<VideoPlayer> player = Robolectric.buildActivity(VideoPlayer.class,
                new Intent().putExtra("url", "http://127.0.0.1:8090/a.mp4")).setup();
        try {
            get("http://127.0.0.1:8082/zkvideo_ctl?cmd=status");
            // Status goes out as a POST to /AVTransport on port 8123, and the firmware logs
            // ZK_STATUS 1; after pause the same status request logs 3.
            waitFor("the status", () -> firmwareOut.toString().contains("[8123] ZK_STATUS: 1\n"));
            assertTrue(firmwareOut.toString().contains("[8123] POST /AVTransport HTTP/1.0"));
            assertTrue(firmwareOut.toString().contains("[8123] Accept: */*\n")); // a header, not past the blank line

            get("http://127.0.0.1:8082/zkvideo_ctl?cmd=pause");
            get("http://127.0.0.1:8082/zkvideo_ctl?cmd=status");
            waitFor("the paused status", () -> firmwareOut.toString().contains("[8123] ZK_STATUS: 3\n"));
        } finally {
            player.destroy();
        }
    }

    @Test
    public void broadcastsRefreshSmartShowRestoreWifiAndStop() throws Exception {
        startDisplay();
        tab(R.id.radio_file);
        // The Wi-Fi info changes only after start, so the refreshed entry differs from the one
        // shown at start.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("10.0.0.5"));
        shadowOf(info).setSSID("Office");
        shadowOf(wifi()).setConnectionInfo(info);

        String change = "android.net.wifi.supplicant.CONNECTION_CHANGE";
        // Broadcasts reach the launcher through the main looper, so idle must run before each
        // check.
        context().sendBroadcast(new Intent(change).putExtra("connected", true));
        idle();
        assertEquals(" Galvevia SmartShow", title());
        assertEquals(Arrays.asList("IP Address :10.0.0.5    SSID: \"Office\""), entries());

        wifi().setWifiEnabled(false);
        // A disconnected change makes the launcher turn Wi-Fi back on, which the test sees because
        // it disabled Wi-Fi first.
        context().sendBroadcast(new Intent(change).putExtra("connected", false));
        idle();
        assertTrue(wifi().isWifiEnabled());

        // A launcher_stop broadcast finishes the activity.
        context().sendBroadcast(new Intent("launcher_stop"));
        idle();
        assertTrue(launcher.isFinishing());
    }
}
