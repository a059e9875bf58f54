/*
 * Holds the request parameter names that LauncherServer reads, plus the payload it posts to its
 * handler. One constructor sets only the wifi-update flag and leaves the file fields null. The
 * other fills the file fields and forces the flag to false.
 */
package com.galvevia.launcher;

public class LauncherServerMessage {

    static final String paramStatus = "status";
    static final String paramFileUrl = "fileurl";
    static final String paramFileType = "filetype";
    static final String paramFileSize = "filesize";
    static final String paramUsr = "u";
    static final String paramPasswd = "p";
    static final String paramUrl = "url";
    static final String paramSeek = "seek";
    static final String paramAction = "cmd";
    static final String paramPos = "pos";
    String mFileUrl = null;
    String mFileType = null;
    String mFileSize = null;
    boolean mWifiUpdate = false;

    LauncherServerMessage(boolean isWifiUpdate) {
        mWifiUpdate = isWifiUpdate;
    }

    LauncherServerMessage(String fileUrl, String fileType, String fileSize) {
        mFileUrl = fileUrl;
        mFileType = fileType;
        mFileSize = fileSize;
        mWifiUpdate = false;
    }
}
