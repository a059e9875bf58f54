package com.galvevia.launcher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DisplayFirmware;
import standin.FileServer;

/** Starts Launcher as Android does, with Robolectric's shadows as the device and the stand-ins as the outside. */
abstract class LauncherTestBase {
    static final int FILE_SERVER_PORT = 8090;
    /**
     * The firmware and the file server print the requests they receive into these buffers, and
     * tests search that text.
     */
    final ByteArrayOutputStream firmwareOut = new ByteArrayOutputStream();
    final ByteArrayOutputStream fileServerOut = new ByteArrayOutputStream();
    DisplayFirmware firmware;
    FileServer fileServer;
    /**
     * Set by start; tearDownDevice destroys it unless a test already has.
     */
    ActivityController<Launcher> controller;
    Launcher launcher;

    @Before
    public void setUpDevice() throws Exception {
        // Mounted state, so storage() gives a directory the file tests can write to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wifi()).setConnectionInfo(info);
        // APmode off is what makes ZKWifiActivity offer Change to Direct mode.
        context().getSharedPreferences("ApPrefs", 0).edit().putString("APmode", "off").commit();
        // These fields are static and would otherwise carry over from one test to the next;
        // m_fileServer gets the fixed URL the tests expect as the second source.
        Launcher.m_filesDir = null;
        Launcher.m_remoteIP = null;
        Launcher.m_apEnabled = false;
        Launcher.mWithoutGallery = false;
        Launcher.m_fileServer = "http://files.example/content/";
        LauncherServer.m_downloadFileUrl = null;
        // These three fields are private, so reflection is needed to null them.
        for (String list : new String[] {"mFileInfoArray", "mFileInfoArrayStack", "mCurrentDirTextStack"}) {
            java.lang.reflect.Field f = Launcher.class.getDeclaredField(list); // a new process starts without them
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void tearDownDevice() throws Exception {
        // The isDestroyed check skips tests that destroyed the activity themselves, such as the
        // port-8082 test.
        if (controller != null && !launcher.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (firmware != null) firmware.close();
        if (fileServer != null) fileServer.close();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static WifiManager wifi() {
        return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
    }

    static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * The display role starts with MAIN/LAUNCHER; the phone role starts with an ip extra naming
     * the display.
     */
    Launcher startDisplay() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    Launcher startPhone(String ip) {
        return start(new Intent(Intent.ACTION_MAIN).putExtra("ip", ip));
    }

    Launcher start(Intent intent) {
        // setup runs create, start and resume and makes the activity visible; idle then runs
        // whatever those steps posted.
        controller = Robolectric.buildActivity(Launcher.class, intent).setup();
        launcher = controller.get();
        idle();
        return launcher;
    }

    void startFirmware() throws Exception {
        // The auto-flushing stream lets tests read the log while the firmware is running; the
        // tests look for lines prefixed [8173] and [8123].
        firmware = new DisplayFirmware(new PrintStream(firmwareOut, true), 8173, 8123);
    }

    /** Serves a folder holding sub/ (with inner.txt), photo.jpg and paper.pdf. */
    File startFileServer() throws Exception {
        // The served files sit in the cache directory, outside external storage, so the launcher
        // can reach them only over HTTP.
        File root = new File(context().getCacheDir(), "served");
        new File(root, "sub").mkdirs();
        write(new File(root, "sub/inner.txt"), "inner");
        // JPEGDATA is 8 bytes, the size the download test checks.
        write(new File(root, "photo.jpg"), "JPEGDATA");
        // %PDF-1.4 is also 8 bytes, which gives filesize=8 in the commands sent for paper.pdf.
        write(new File(root, "paper.pdf"), "%PDF-1.4");
        fileServer = new FileServer(new PrintStream(fileServerOut, true), FILE_SERVER_PORT, root);
        return root;
    }

    static File write(File f, String text) throws Exception {
        // The parent folders are created first, so callers can pass nested paths such as
        // docs/report.pdf.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
        return f;
    }

    static void idle() {
        // Runs every task posted to the main looper; without this call, posted UI work never runs
        // in a test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds, while background tasks and servers work for real. */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        // Up to 15 s, sleeping 20 ms between checks so background threads can progress between
        // looper turns; on timeout the test fails and names what it waited for.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    static String get(String url) throws Exception {
        // A real socket connection, so the request reaches the launcher's server or FileServer as
        // a remote client's would.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    String title() {
        return ((TextView) launcher.findViewById(R.id.dir_text)).getText().toString();
    }

    GridView grid() {
        return (GridView) launcher.findViewById(R.id.gridView1);
    }

    /** What each grid entry shows. */
    List<String> entries() {
        List<String> names = new ArrayList<>();
        Adapter a = grid().getAdapter();
        // Start.label turns each adapter item into its shown text, so entries of any adapter type
        // compare as strings.
        for (int i = 0; i < a.getCount(); i++) names.add(Start.label(a.getItem(i)));
        return names;
    }

    void click(String entry) {
        // The first entry with that text is clicked; a missing entry fails the test and prints the
        // whole list.
        int pos = entries().indexOf(entry);
        if (pos < 0) fail(entry + " not in " + entries());
        // performItemClick runs the grid's OnItemClickListener for that position, as a tap would;
        // the position doubles as the id.
        grid().performItemClick(null, pos, pos);
        idle();
    }

    void tab(int id) {
        launcher.findViewById(id).performClick();
        idle();
    }

    static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** ActionSendView leaves its server running for the display; a test stops it. */
    static void stopShareServer(ActionSendView share) throws Exception {
        // The server sits in a private field, so reflection reaches it; stopping it frees port
        // 8082 for the next test.
        java.lang.reflect.Field server = ActionSendView.class.getDeclaredField("mServer");
        server.setAccessible(true);
        ((LauncherServer) server.get(share)).stop();
    }

    /** What ZK logged, where the app logs the requests it sends. */
    static String zkLog() {
        StringBuilder sb = new StringBuilder();
        // Joins every message logged under the ZK tag, one per line, so tests can search for the
        // command URLs the app logs.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZK")) sb.append(item.msg).append('\n');
        return sb.toString();
    }

    /** The media store as the gallery's provider answers: the file under that id. */
    static void mediaStore(int id, File file) {
        // One row with two columns: the id and the file's path.
        TableProvider.columns = new String[] {"_id", "_data"};
        TableProvider.rows = List.<Object[]>of(new Object[] {id, file.getPath()});
        // Clearing the list means a test sees only the cursors from its own queries.
        TableProvider.cursors.clear();
        // media is the media store's authority, so the image and video content URIs reach this
        // provider.
        Robolectric.setupContentProvider(TableProvider.class, "media");
    }

    /** Answers as the media store, the browser or another app's provider would: rows of the given columns, or a stream. */
    public static class TableProvider extends ContentProvider {
        /**
         * The fields are static so a test can set the answers before the provider is created; null
         * columns make query return null.
         */
        static String[] columns;
        static List<Object[]> rows = new ArrayList<>();
        /**
         * openFile gives this file for every URI.
         */
        static File stream;
        /**
         * Every cursor query returns, kept so tests can check which ones were closed.
         */
        static List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (columns == null) return null;
            String last = uri.getLastPathSegment();
            // A projection of _id, _data and title against columns _id and _data gives a cursor
            // with just _id and _data.
            List<String> known = new ArrayList<>(Arrays.asList(projection)); // it leaves out columns it lacks
            known.retainAll(Arrays.asList(columns));
            MatrixCursor c = new MatrixCursor(known.toArray(new String[0]));
            for (Object[] row : rows) {
                // A numeric last segment keeps only the row whose first value equals it, so .../7
                // keeps the row with id 7; a non-numeric last segment keeps every row.
                if (last.matches("\\d+") && !last.equals(String.valueOf(row[0]))) continue;
                Object[] out = new Object[known.size()];
                // Each output value is taken from the row at that column's position in columns.
                for (int i = 0; i < out.length; i++) out[i] = row[Arrays.asList(columns).indexOf(known.get(i))];
                c.addRow(out);
            }
            cursors.add(c);
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(stream, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
