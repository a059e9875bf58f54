/*
 * Checks the smaller activities and FileProvider on their own. WebViewer should load its url
 * extra, and ReceiverMode should close from its back button. FileProvider should serve a file
 * under Launcher.m_filesDir with a type from its extension, and refuse paths that resolve outside
 * that root.
 */
package com.galvevia.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class OtherActivitiesTest extends LauncherTestBase {

    @Test
    public void webViewerShowsItsUrl() {
        WebViewer viewer = Robolectric.buildActivity(WebViewer.class,
                new Intent().putExtra("url", "http://news.example/")).setup().get();
        assertEquals("http://news.example/", shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void receiverModeBackButtonClosesIt() {
        ReceiverMode mode = Robolectric.buildActivity(ReceiverMode.class).setup().get();
        mode.findViewById(R.id.backToLauncher).performClick();
        assertTrue(mode.isFinishing());
    }

    @Test
    public void fileProviderGivesFilesUnderTheStorageRootWithTheirType() throws Exception {
        // FileProvider takes its root from this static field, which setUpDevice clears.
        Launcher.m_filesDir = storage();
        File clip = write(new File(storage(), "zklauncher/clip.mp4"), "MP4DATA");
        // The URI is CONTENT_URI followed by the absolute file path.
        Uri uri = Uri.parse(FileProvider.CONTENT_URI + clip.getPath());
        assertEquals("video/*", context().getContentResolver().getType(uri));
        try (InputStream in = context().getContentResolver().openInputStream(uri)) {
            assertEquals("MP4DATA", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void fileProviderRefusesPathsOutsideTheStorageRoot() throws Exception {
        Launcher.m_filesDir = storage();
        File outside = write(new File(context().getFilesDir(), "secret.txt"), "secret");
        // One path is plainly outside storage; the other starts inside storage and climbs out with
        // '..', and both must fail to open.
        for (String path : new String[] {outside.getPath(), storage() + "/../" + outside.getName()}) {
            try {
                context().getContentResolver().openInputStream(Uri.parse(FileProvider.CONTENT_URI + path)).close();
                fail(path + " was opened");
            } catch (FileNotFoundException expected) {
            }
        }
        // A path outside the root whose extension is uppercase .JPG gets a null type.
        assertNull(context().getContentResolver().getType(Uri.parse(FileProvider.CONTENT_URI + "/x/notes.JPG")));
    }
}
