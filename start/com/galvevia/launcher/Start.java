package com.galvevia.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;

/**
 * The start: does Android's part under Robolectric and no more. It starts Launcher as the launcher
 * intent does (phone mode when -Dip is given, with -Dusr_pwd as the remote-control app passes
 * them), keeps the main looper and background tasks going until stopped, and prints the screen's
 * title line and grid entries whenever they change and each activity that the app starts.
 *
 *   mvn -q test -Dtest=Start [-Dmode=network|direct] [-Dip=<display> [-Dusr_pwd=u=..&p=..]] [-Daddress=<this machine>]
 *
 * -Dmode is the mode the device was left in ("ApPrefs"), network by default; -Daddress is the Wi-Fi
 * address that the device has, 127.0.0.1 by default.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(System.getProperty("address", "127.0.0.1")));
        shadowOf(info).setSSID("HomeNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        if (!"direct".equals(System.getProperty("mode"))) {
            app.getSharedPreferences("ApPrefs", 0).edit().putString("APmode", "off").commit();
        }

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("ip") != null) {
            intent.putExtra("ip", System.getProperty("ip")).putExtra("usr_pwd", System.getProperty("usr_pwd"));
        }
        Launcher launcher = Robolectric.buildActivity(Launcher.class, intent).setup().get();
        System.out.println("Launcher started in " + (launcher.mIsDongle ? "display" : "phone") + " mode");

        String shown = "";
        long last = System.currentTimeMillis();
        while (!launcher.isFinishing()) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + started + " " + started.getExtras());
                if (started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName())) {
                    Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                            .asSubclass(android.app.Activity.class), started).setup();
                }
            }
            String screen = screen(launcher);
            if (!screen.equals(shown)) {
                System.out.println(screen);
                shown = screen;
            }
            Thread.sleep(100);
        }
    }

    private static String screen(Launcher launcher) {
        StringBuilder sb = new StringBuilder("[" + ((TextView) launcher.findViewById(R.id.dir_text)).getText() + "]");
        Adapter a = ((GridView) launcher.findViewById(R.id.gridView1)).getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            sb.append("\n  ").append(label(a.getItem(i)));
        }
        return sb.toString();
    }

    /** What a grid entry shows, as FileAdapter and ApplicationArrayAdapter label it. */
    static String label(Object item) {
        if (item instanceof FileInfo) {
            FileInfo fi = (FileInfo) item;
            return fi.displayName != null ? fi.displayName : fi.filename.isEmpty() ? fi.fileFolder() : fi.filename;
        }
        return ((Application) item).mTitle.toString();
    }
}
