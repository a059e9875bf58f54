/*
 * An embedded HTTP server that, in dongle mode, turns request parameters into playback commands,
 * stored settings and handler messages, and otherwise serves files through the parent NanoHTTPD.
 * In dongle mode, /zkvideo_ctl requests are rebroadcast as "zkvideo_ctl" intents, which
 * VideoPlayer's receiver acts on. Other dongle requests update the credential string and web URL
 * that getusr_passwd and geturl return. When those requests carry no user parameter, they also
 * post a LauncherServerMessage to the handler and echo the file parameters as HTML. Outside dongle
 * mode, a non-null static m_downloadFileUrl replaces every requested URI, so each request gets
 * that one path.
 */
package com.galvevia.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class LauncherServer extends NanoHTTPD {
    /**
     * Static, so it is shared by every server instance; only the non-dongle branch reads it.
     */
    public static String m_downloadFileUrl = null;
    /**
     * Holds "u=<usr>&p=<passwd>" from the last request that carried both parameters; null before
     * any such request or after one with an empty user.
     */
    private String m_usr_passwd;
    private String m_url;
    private boolean mIsDongle = false;
    private Handler mHandler;
    private Activity m_activity;

    public LauncherServer(int port, File wwwroot, boolean isDongle, Handler handler, Activity activity) throws IOException {
        super(port, wwwroot);
        mIsDongle = isDongle;
        mHandler = handler;

        m_usr_passwd = null;
        m_url = null;
        m_activity = activity;
    }

    public String getusr_passwd() {
        return m_usr_passwd;
    }

    public String geturl() {
        return m_url;
    }

    @Override
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        Log.v("ZK", "httpd - " + uri);
        if (mIsDongle) {
            // Example: /zkvideo_ctl?cmd=seek&pos=30 broadcasts cmd "seek" with pos "30", and the
            // player then seeks to 30000 ms.
            if (uri.startsWith("/zkvideo_ctl")) {
                String action = parms.getProperty(LauncherServerMessage.paramAction);
                Intent VideoIntent = new Intent("zkvideo_ctl");
                VideoIntent.putExtra("cmd", action);

                //seek
                    if (action.startsWith("seek")) {
                        String pos = parms.getProperty(LauncherServerMessage.paramPos);
                        Log.v("ZK", "seek pos - " + pos);
                        VideoIntent.putExtra(LauncherServerMessage.paramPos, pos);
                    }

                // The activity is used as the Context for broadcasting, since the server itself
                // has none.
                m_activity.sendBroadcast(VideoIntent);

                String msg = "";
                // return msg
                return new NanoHTTPD.Response("200 OK", "text/html", msg);

            }

            String fileUrl = parms.getProperty(LauncherServerMessage.paramFileUrl);
            String fileType = parms.getProperty(LauncherServerMessage.paramFileType);
            String fileSize = parms.getProperty(LauncherServerMessage.paramFileSize);
            String usr = parms.getProperty(LauncherServerMessage.paramUsr);
            String passwd = parms.getProperty(LauncherServerMessage.paramPasswd);
            String url = parms.getProperty(LauncherServerMessage.paramUrl);
            String seek = parms.getProperty(LauncherServerMessage.paramSeek);

            // for video, seek
            if (seek != null) {
                // A seek value takes the place of the file size, so it reaches the handler in the
                // message's size field.
                fileSize = seek;
            }

            // for web view, url
            // for video, http;usr;passwd
            if (usr != null && passwd != null) {
                // Both parameters must be present to change the stored value; an empty user clears
                // it instead of storing "u=&p=...".
                if (usr.length() == 0) {
                    m_usr_passwd = null;
                } else {
                    m_usr_passwd = "u=" + usr + "&p=" + passwd;
                }
            }

            if (url != null) {
                // An empty url clears the stored URL; an absent url leaves the previous one in
                // place.
                if (url.length() == 0) {
                    m_url = null;
                } else {
                    m_url = url;
                }
            }

            // for file list
            String msg = "<html><body>";
            // Requests carrying a user are credential updates only and get an empty page; the rest
            // notify the handler with what, arg1 and arg2 all 0.
            if (usr == null) {
                if (mHandler != null) {
                    LauncherServerMessage srvMsg = new LauncherServerMessage(fileUrl, fileType, fileSize);
                    Message msg1 = Message.obtain(mHandler, 0,
                            0, 0, srvMsg);
                    mHandler.sendMessage(msg1);
                }

                // String.valueOf turns a missing parameter into the text "null", and htmlEncode
                // escapes each value before it is echoed back.
                msg += "<li>" + TextUtils.htmlEncode(String.valueOf(fileUrl)) + "</li>";
                msg += "<li>" + TextUtils.htmlEncode(String.valueOf(fileType)) + "</li>";
                msg += "<li>" + TextUtils.htmlEncode(String.valueOf(fileSize)) + "</li>";
            }

            msg += "</body></html>";

            // return msg
            return new NanoHTTPD.Response("200 OK", "text/html", msg);
        } else {
            Log.v("ZK", "serve m_downloadFileUrl = " + m_downloadFileUrl);
            // The override applies to the whole URI, whatever path the client asked for.
            if (m_downloadFileUrl != null) {
                uri = m_downloadFileUrl;
            }

            return super.serve(uri, method, header, parms, files);
        }
    }
}
