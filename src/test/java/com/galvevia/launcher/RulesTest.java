package com.galvevia.launcher;

import static com.galvevia.launcher.FileInfo.zkFileType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules under the jobs: file types and paths, downloads, the index, the server's parameters, shared streams. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends LauncherTestBase {

    @Test
    public void fileTypeComesFromTheExtensionUnlessASuffixIsForced() {
        String[][] cases = {
            {"/m/a.b.MP4", "ZK_FT_VIDEO"}, {"/m/song.flac", "ZK_FT_AUDIO"}, {"/m/p.jpeg", "ZK_FT_PHOTO"},
            {"/m/doc.pdf", "ZK_FT_PDF"}, {"/m/r.txt", "ZK_FT_TXT"}, {"/m/w.docx", "ZK_FT_MSWORD"},
            {"/m/s.xlsx", "ZK_FT_XLS"}, {"/m/t.ppt", "ZK_FT_PPT"}, {"http://h/page.php", "ZK_FT_HTML"},
            {"/m/a.zip", "ZK_FT_UNKNOWN"}, {"http://h/loginXML.php", "ZK_FT_INDEX"},
        };
        for (String[] c : cases) assertEquals(c[0], c[1], new FileInfo(c[0], false).fileType.toString());
        assertEquals(ZK_FT_PHOTO, new FileInfo("http://h/get", "jpg", false).fileType);
        assertEquals(ZK_FT_UNKNOWN, new FileInfo("http://h/a.jpg", "fdir", false).fileType);
    }

    @Test
    public void foldersKeepTheirWholePath() {
        FileInfo dir = new FileInfo("/sdcard/music", true);
        assertEquals(ZK_FT_DIR, dir.fileType);
        assertEquals("/sdcard/music/", dir.filepath);
        assertEquals("", dir.filename);
        assertEquals("music/", dir.fileFolder());

        FileInfo web = new FileInfo("http://h/media/", false);
        assertEquals(ZK_FT_WEB_DIR, web.fileType);
        assertEquals("http://h/media/", web.filepath);
        assertFalse(web.isLocal);

        FileInfo file = new FileInfo("/mnt/sd/movie/foo.mkv", false);
        assertEquals("/mnt/sd/movie/", file.filepath);
        assertEquals("movie/", file.fileFolder());

        FileInfo sub = new FileInfo("/sdcard", "music");
        assertEquals(ZK_FT_DIR, sub.fileType);
        assertEquals("/sdcard/music/", sub.filepath);
        assertEquals("", sub.filename);

        assertEquals("/a", FileInfo.upperDir("/a/b/"));
        assertEquals("/a", FileInfo.upperDir("/a/b"));
        assertEquals("", FileInfo.upperDir("/a"));
        assertEquals("", FileInfo.upperDir("abc"));
    }

    @Test
    public void intentTypeFollowsTheFileType() {
        String[][] cases = {
            {"a.mp4", "video/*"}, {"a.mp3", "audio/*"}, {"a.png", "image/*"}, {"a.pdf", "application/pdf"},
            {"a.doc", "application/msword"}, {"a.xls", "application/vnd.ms-excel"},
            {"a.ppt", "application/vnd.ms-powerpoint"}, {"a.txt", "text/plain"}, {"a.htm", "text/html"}, {"a.zip", "unknown"},
        };
        for (String[] c : cases) assertEquals(c[0], c[1], new FileInfo("/m/" + c[0], false).intentType());
        FileInfo media = new FileInfo("/m/x", false);
        media.fileType = ZK_FT_MEDIA_VIDEO;
        assertEquals("video/*", media.intentType());
    }

    static class Client implements DownloadFileClient {
        ArrayList<FileInfo> index;
        FileInfo file;
        String failure;
        public void receiveIndexCallback(ArrayList<FileInfo> fi) { index = fi; }
        public void receiveFileCallback(FileInfo fi) { file = fi; }
        public void onProgressUpdate(int percent) { }
        public void onDownloadFail(String message) { failure = message; }
    }

    Client download(String url, String type) throws Exception {
        Client client = new Client();
        DownloadFile task = new DownloadFile(client);
        task.execute(url, type, "0");
        waitFor(url, () -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        return client;
    }

    @Test
    public void downloadsTakeTempNamesByType() throws Exception {
        startFileServer();
        Launcher.m_filesDir = storage();
        new File(storage(), "zklauncher").mkdirs();
        String server = "http://127.0.0.1:" + FILE_SERVER_PORT + "/";

        FileInfo pdf = download(server + "paper.pdf", "ZK_FT_PDF").file;
        assertEquals(new File(storage(), "zklauncher/tmp.pdf").getPath(), pdf.filePathAndName);
        assertEquals(8, pdf.size);
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(pdf.filePathAndName).toPath()), "UTF-8"));
        assertEquals("tmp.mpeg", download(server + "paper.pdf", "ZK_FT_VIDEO").file.filename);

        Client index = download(server + "loginXML.php", "ZK_FT_INDEX");
        assertNull(index.file);
        assertEquals(3, index.index.size());
    }

    @Test
    public void failedDownloadIsReportedButABareRequestIsNot() throws Exception {
        startFileServer();
        Launcher.m_filesDir = storage();
        assertTrue(download("http://127.0.0.1:8090/missing.pdf", "ZK_FT_PDF").failure
                .startsWith("Error getting file from Server : java.io.FileNotFoundException"));
        Client request = download("http://127.0.0.1:8091/zk_ctl?k=65360", "ZK_FT_HTTPREQUEST");
        assertNull(request.failure);
    }

    @Test
    public void indexEntriesBecomeFilesAndRemoteFolders() throws Exception {
        File index = write(new File(context().getCacheDir(), "index.xml"), "<?xml version=\"1.0\"?><list>"
                + "<file name=\"Summer 2024\" type=\"fdir\" /><file name=\"a.mp3\" type=\"mp3\" size=\"1234\" />"
                + "<file name=\"b\" type=\"jpg\" /></list>");
        List<FileInfo> list = new ParseXmlFile("http://h:1/music/", index.getPath()).getFileInfoArray();
        assertEquals(3, list.size());
        assertEquals(ZK_FT_WEB_DIR, list.get(0).fileType);
        assertEquals("http://h:1/music/Summer 2024/", list.get(0).filepath);
        assertFalse(list.get(0).isLocal);
        assertEquals(ZK_FT_AUDIO, list.get(1).fileType);
        assertEquals("http://h:1/music/a.mp3", list.get(1).filepath + list.get(1).filename);
        assertEquals(1234, list.get(1).size);
        assertEquals(ZK_FT_PHOTO, list.get(2).fileType);
        assertEquals(-1, list.get(2).size);

        write(index, "<list><file name=");
        assertTrue(new ParseXmlFile("http://h/", index.getPath()).getFileInfoArray().isEmpty());
        assertTrue(new ParseXmlFile("http://h/", index.getPath() + ".gone").getFileInfoArray().isEmpty());
    }

    @Test
    public void serverLoginIsSentToTheFileServerUntilCleared() throws Exception {
        startFileServer();
        startDisplay();
        String server = "http://127.0.0.1:" + FILE_SERVER_PORT + "/";
        assertEquals("<html><body></body></html>", get("http://127.0.0.1:8082/?u=ann&p=s3cret&url=" + server));
        tab(R.id.radio_file);
        click(server);
        waitFor("the login", () -> fileServerOut.toString().contains("GET /loginXML.php?u=ann&p=s3cret\n"));

        get("http://127.0.0.1:8082/?u=&p=");
        waitFor("the index", () -> entries().size() == 3);
        launcher.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        click(server);
        waitFor("no login", () -> fileServerOut.toString().endsWith("GET /loginXML.php\n"));
    }

    @Test
    public void vncAddressIsSplitIntoHostAndPort() throws Exception {
        PackageInfo vnc = new PackageInfo();
        vnc.packageName = "com.galvevia.vnc";
        shadowOf(context().getPackageManager()).installPackage(vnc);
        startDisplay();
        String[][] cases = {{"vnc://10.0.0.9:5902", "10.0.0.9", "5902"}, {"vnc://10.0.0.9", "10.0.0.9", "5901"}};
        for (String[] c : cases) {
            get("http://127.0.0.1:8082/?fileurl=" + c[0] + "&filetype=ZK_FT_VIDEO&filesize=-1");
            waitFor("the viewer", () -> shadowOf(launcher).peekNextStartedActivity() != null);
            Intent login = nextStarted(launcher);
            assertEquals("com.galvevia.vnc.Login", login.getComponent().getClassName());
            assertEquals(c[1], login.getStringExtra("ip"));
            assertEquals(c[2], login.getStringExtra("port"));
        }
    }

    @Test
    public void sharedStreamsTheMediaStoreCannotPlaceAreCopiedByTheirType() throws Exception {
        TableProvider.rows = List.<Object[]>of(new Object[] {42});
        TableProvider.stream = write(new File(context().getCacheDir(), "blob"), "PNGDATA");
        Robolectric.setupContentProvider(TableProvider.class, "com.example.files");
        write(new File(storage(), "zklauncher/loginPref.txt"), "127.0.0.1");
        Uri content = Uri.parse("content://com.example.files/42");
        Intent[] shares = {new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, content),
                new Intent(Intent.ACTION_VIEW).setDataAndType(content, "video/mp4"),
                new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, content),
                new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, content)};
        String[] temps = {"temp.png", "temp.mp4", "temp.pdf", "temp.jpg"};
        String[][] columns = {null, null, null, {"_id"}}; // no rows at all, or the item with no path
        for (int i = 0; i < shares.length; i++) {
            TableProvider.columns = columns[i];
            ActivityController<ActionSendView> share = Robolectric.buildActivity(ActionSendView.class, shares[i]).setup();
            try {
                File temp = new File(storage(), "zklauncher/" + temps[i]);
                assertEquals("PNGDATA", new String(Files.readAllBytes(temp.toPath()), "UTF-8"));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                assertEquals(temp.getPath(), LauncherServer.m_downloadFileUrl);
            } finally {
                stopShareServer(share.get());
            }
        }
    }
}
