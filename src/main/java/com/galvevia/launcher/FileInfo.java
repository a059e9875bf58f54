/*
 * Classifies a local path or http URL into a file type by its extension, and turns a tap on a grid
 * item into an action: open it in a viewer app, list a folder, download it, or ask a remote
 * display to fetch it. Each constructor splits the name into filepath, which always ends in a
 * slash, and filename. It clears isLocal when filepath begins with "http" and reads the size of
 * local entries, while lookupFileType runs the extension checks in a fixed order. bindFiles
 * installs a click listener that routes each FileInfo to dongleModeClickHandle or
 * phoneModeClickHandle depending on the Launcher's mIsDongle flag, and both handlers call back
 * into Launcher for listing and downloading. The listener is kept in one static field, so the
 * latest bind call replaces it.
 */
package com.galvevia.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

/**
 * Instances are mutable holders whose public fields are read and even overwritten by the static
 * click handlers, as with fileType for "fdir" entries.
 */
class FileInfo {

    /**
     * Matched with equals against fileExt(), which lowercases extensions it derives from the name,
     * so entries must be lowercase; "CLIP.MKV" yields "mkv" and matches here.
     */
    public static final String[] video_ext = {"mp4", "3gp", "3g2", "avi", "mov", "mpg", "mpeg", "rm", "rmvb", "rv", "wmv", "asf", "mkv", "vob", "dat", "ts", "m4v", "flv" };
    public static final String[] audio_ext = {"mp3", "mp2", "m4a", "aac", "flac", "mid", "wav", "ogg", "ac3", "wma", "ra", "amr", "ape", "awb", "mka", "flac", "midi", };
    public static final String[] photo_ext = {"jpg", "gif", "png", "bmp", "jpeg"};
	public static final String[] html_ext = {"htm", "html", "php", "asp", "aspx"};
	public static final String[] pdf_ext = {"pdf"};
	public static final String[] txt_ext = {"txt"};
	public static final String[] msword_ext = {"doc","docx"};
	public static final String[] excel_ext = {"xls","xlsx"};
	public static final String[] ppt_ext = {"ppt"};
	public static final String[] dir_ext = {"dir"};
	
	/**
	 * A filename equal to this gets ZK_FT_INDEX before any extension check, so it is never classed
	 * as HTML despite its "php" extension.
	 */
	final static String serverListFilename = "loginXML.php";
    /**
     * The enum names are sent as strings through toString() to downloadFile and inside
     * remote-display URLs, so renaming a value changes what is sent. Values from
     * ZK_FT_LIST_MEDIA_PHOTO on are never derived from a name; the click handlers map several of
     * them to Launcher actions.
     */
    public enum zkFileType {
        ZK_FT_UNKNOWN,
        ZK_FT_HTML,
        ZK_FT_INDEX,
        
        ZK_FT_VIDEO,
        ZK_FT_AUDIO,
        ZK_FT_PHOTO,
        ZK_FT_PDF,
        ZK_FT_MSWORD,
        ZK_FT_XLS,
        ZK_FT_PPT,
        ZK_FT_TXT,
        
        ZK_FT_DIR,
        ZK_FT_WEB_DIR,
        ZK_FT_MEDIA_PHOTO,
        ZK_FT_MEDIA_VIDEO,
        ZK_FT_LIST_MEDIA_PHOTO,
        ZK_FT_LIST_MEDIA_VIDEO,
        ZK_FT_LIST_BOOKMARKS,
        ZK_FT_HTTPREQUEST,
        ZK_FT_STOP,
        ZK_FT_SELECT_SOURCE,
        ZK_FT_SMARTSHOW
    }

    // example: ~/movies/ohmy.mp4
    public String filePathAndName; // parent dir + file name  ~/movies/ohmy.mp4
    public String filepath; // parent dir                     ~/movies/
    public String filename; // filename                       ohmy.mp4
    public byte[] icon_data;
    public zkFileType fileType; // media file type
    public String fileext;  // media file extension
    /**
     * Stays -1 when no size is read: remote entries, and folders in the first two constructors.
     * Local sizes are narrowed from long to int.
     */
    public int size = -1; //file size
    public String uri;
    public String displayName;
    /**
     * Cleared by each constructor when filepath begins with "http"; the handlers use it to choose
     * between a file URI and a network URL.
     */
    public boolean isLocal = true; // default is local file
    
    /**
     * isFileDir true presets ZK_FT_DIR, which makes setFullPathName keep the whole name as
     * filepath with an empty filename; false leaves the type to the extension. Example:
     * "/sdcard/movies/ohmy.mp4" gives filepath "/sdcard/movies/", filename "ohmy.mp4", type
     * ZK_FT_VIDEO and the size read from disk.
     */
    public FileInfo(String f, boolean isFileDir) {
        if (isFileDir == false) {
            fileType = zkFileType.ZK_FT_UNKNOWN;
        } else {
            fileType = zkFileType.ZK_FT_DIR;
        }
        fileext = null; // will be lookup in fileExt()
        displayName = null;
        setFullPathName(f);
        if (filepath.startsWith("http", 0)) {
        	isLocal = false;
        }
        // append a slash to directory
        if (!filepath.endsWith("/")) {
        	filepath = filepath + "/";
        }
        if (!isFileDir && isLocal) {
        	File file = new File(filePathAndName);
        	size = (int)file.length();
        }
    }

    /**
     * Like the first constructor, except fileExt() returns forcedSuffix as given, without
     * lowercasing, instead of the name's own extension. A suffix found in no list, such as "fdir",
     * leaves ZK_FT_UNKNOWN unless isFileDir is true, and an empty suffix makes the entry a folder.
     */
    public FileInfo(String fullPathName, String forcedSuffix, boolean isFileDir) {
        if (isFileDir == false) {
            fileType = zkFileType.ZK_FT_UNKNOWN;
        } else {
            fileType = zkFileType.ZK_FT_DIR;
        }
        fileext = forcedSuffix;
        displayName = null;
        setFullPathName(fullPathName);
        if (filepath.startsWith("http", 0)) {
        	isLocal = false;
        }
        // append a slash to directory
        if (!filepath.endsWith("/")) {
        	filepath = filepath + "/";
        }
        if (!isFileDir && isLocal) {
        	File file = new File(filePathAndName);
        	size = (int)file.length();
        }
    }
    /**
     * Takes the folder and name already split; the slash is added before joining so
     * filePathAndName gets one separator, e.g. "/sdcard" and "a.pdf" give "/sdcard/a.pdf". With no
     * isFileDir flag, a name without an extension is classed as a folder, and the size is read for
     * every local entry.
     */
    public FileInfo(String path, String filename)    {
        displayName = null;
        fileType = zkFileType.ZK_FT_UNKNOWN;
        this.filepath = path;
        
        // append a slash for directory 
        if (!filepath.endsWith("/")) {
            filepath = filepath + "/";
        }
        
        this.filename = filename;
        filePathAndName = this.filepath + this.filename;
        // lookupFileType needs filepath already set, since the folder tests look at its "http"
        // prefix.
        lookupFileType();
        // directories keep the whole name as their path, as in setFullPathName
        if (fileType == zkFileType.ZK_FT_DIR || fileType == zkFileType.ZK_FT_WEB_DIR) {
            this.filepath = filePathAndName + "/";
            this.filename = "";
        }
        if (this.filepath.startsWith("http", 0)) {
        	isLocal = false;
        }
        if (isLocal) {
        	File file = new File(filePathAndName);
        	size = (int)file.length();
        }
    }

    /**
     * Sets and returns fileType. Order matters: the index name wins over its extension, and an
     * empty extension means a folder, local or web by the "http" prefix of filepath, before any
     * list is tried. Example: "notes" under "/sdcard" has extension "" and becomes ZK_FT_DIR,
     * while "notes.txt" reaches isTxt and becomes ZK_FT_TXT.
     */
    private zkFileType lookupFileType() {
        if (filename == null) {
            fileType = zkFileType.ZK_FT_UNKNOWN;
        } else if (filename.equals(serverListFilename)) {//"loginXML.php"
            fileType = zkFileType.ZK_FT_INDEX;
        } else if (isDir()) {
            fileType = zkFileType.ZK_FT_DIR;
        } else if (isWebDir()) {
            fileType = zkFileType.ZK_FT_WEB_DIR;
        } else if (isHtml()) {
            fileType = zkFileType.ZK_FT_HTML;
        } else if (isPhoto()) {
            fileType = zkFileType.ZK_FT_PHOTO;
        } else if (isVideo()) {
            fileType = zkFileType.ZK_FT_VIDEO;
        } else if (isAudio()) {
            fileType = zkFileType.ZK_FT_AUDIO;
        } else if (isPdf()) {
            fileType = zkFileType.ZK_FT_PDF;
        } else if (isTxt()) {
            fileType = zkFileType.ZK_FT_TXT;
        } else if (isMsword()) {
            fileType = zkFileType.ZK_FT_MSWORD;
        } else if (isExcel()) {
            fileType = zkFileType.ZK_FT_XLS;
        } else if (isPpt()) {
            fileType = zkFileType.ZK_FT_PPT;
        } else {
            fileType = zkFileType.ZK_FT_UNKNOWN;
        }
        return fileType;
    }

    private void setFullPathName(String fullPathName) {
        filePathAndName = fullPathName;
        int last_slash = fullPathName.lastIndexOf('/');
        if (last_slash == -1) {
            filepath = "";
            filename = fullPathName;
            if ( fileType ==  FileInfo.zkFileType.ZK_FT_UNKNOWN) {
                lookupFileType();
            }
        } else {
            filepath = fullPathName.substring(0, last_slash);
            filename = fullPathName.substring(last_slash + 1);
            if (fileType == FileInfo.zkFileType.ZK_FT_UNKNOWN) {
                lookupFileType();
            }

            if (fileType == zkFileType.ZK_FT_DIR || fileType == zkFileType.ZK_FT_WEB_DIR) {
                filepath = fullPathName;
                filename = "";
            }
        }
    }

    /**
     * Returns the parent of a path: "a/b/c" gives "a/b", and a name without a slash gives "".
     */
    public static String upperDir(String path) {
        int last_slash = path.lastIndexOf('/');
        if (last_slash == -1) {
            return "";
        }

        // A trailing slash is stepped over so "a/b/c/" also gives "a/b" instead of "a/b/c".
        if (last_slash == path.length() - 1) {
            last_slash = path.lastIndexOf('/', path.length() - 2);
        }

        // For "/" the second search returns -1; clamping to 0 makes the result "" instead of
        // throwing.
        if (last_slash < 0) last_slash = 0;

        return path.substring(0, last_slash);
    }

    /**
     * Both folder tests depend on an empty extension and differ only in whether filepath starts
     * with "http".
     */
    private boolean isWebDir() {
        return fileExt().equals("") && filepath.startsWith("http");
    }
    private boolean isDir() {
        return fileExt().equals("") && !filepath.startsWith("http");
    }
    /**
     * Each is* helper scans one extension list with equals, calling fileExt() again each time; a
     * forced suffix is compared as given.
     */
    private boolean isHtml() {
    	boolean found = false;
        String ext = fileExt();
        for (int i = 0; i < html_ext.length; i++) {
        	if (ext.equals(html_ext[i])) { found =  true; break; }
        }
        return found;
    }
    private boolean isVideo() {
    	boolean found = false;
        String ext = fileExt();
        for (int i = 0; i < video_ext.length; i++) {
        	if (ext.equals(video_ext[i])) { found =  true; break; }
        }
        return found;
    }
    private boolean isAudio() {
    	boolean found = false;
        String ext = fileExt();
        for (int i = 0; i < audio_ext.length; i++) {
        	if (ext.equals(audio_ext[i])) { found = true; break; }
        }
        return found;
    }
    
    private boolean isPhoto() {
    	boolean found = false;
        String ext = fileExt();
        for (int i = 0; i < photo_ext.length; i++) {
            if (ext.equals(photo_ext[i])) { found = true; break; }
        }
        return found;
    }

    private boolean isPdf() {
        boolean found = false;
        String ext = fileExt();
        for (int i = 0; i < pdf_ext.length; i++) {
            if (ext.equals(pdf_ext[i])) { found = true; break; }
        }
        return found;
    }
    
    private boolean isTxt() {
        boolean found = false;
        String ext = fileExt();
        for (int i = 0; i < txt_ext.length; i++) {
            if (ext.equals(txt_ext[i])) { found = true; break; }
        }
        return found;
    }
    private boolean isMsword() {
        boolean found = false;
        String ext = fileExt();
        for (int i = 0; i < msword_ext.length; i++) {
            if (ext.equals(msword_ext[i])) { found = true; break; }
        }
        return found;
    }
    private boolean isExcel() {
        boolean found = false;
        String ext = fileExt();
        for (int i = 0; i < excel_ext.length; i++) {
            if (ext.equals(excel_ext[i])) { found = true; break; }
        }
        return found;
    }
    private boolean isPpt() {
        boolean found = false;
        String ext = fileExt();
        for (int i = 0; i < ppt_ext.length; i++) {
            if (ext.equals(ppt_ext[i])) { found = true; break; }
        }
        return found;
    }
    
    
    /**
     * A forced suffix wins; otherwise the text after the last dot is lowercased, so "Report.PDF"
     * gives "pdf" and "a.tar.gz" gives "gz". A null filename gives "".
     */
    public String fileExt() {
    	if (fileext != null) return fileext;
        if (filename == null) return "";
        int i = filename.lastIndexOf('.');
        String ext = "";
        // Requiring i > 0 means a leading dot, as in ".nomedia", yields "", so such names have no
        // extension and are classed as folders.
        if (i > 0) {
            ext = filename.substring(i + 1).toLowerCase();
        }
        return ext;
    }

    /**
     * Starting the search at length - 2 steps over the trailing slash every constructor puts on
     * filepath, so the previous slash bounds the last folder name.
     */
    public String fileFolder() {
        // e.g. for a file in /mnt/external_sdcard/movie/foo.mkv, this
        // function returns "movie/"
        int last_slash = filepath.lastIndexOf('/', filepath.length() - 2);
        return filepath.substring(last_slash + 1);
    }

    /**
     * Fills the grid with the adapter's items at 200-pixel columns, selects the first item and
     * installs the click dispatcher. When gdv is null the grid is looked up in the activity's
     * layout.
     */
    public static GridView bindFiles(final Activity activity, GridView gdv,
            FileAdapter fa) {
        if (gdv == null) {
            gdv = (GridView) activity.findViewById(R.id.gridView1);
        }
        gdv.setColumnWidth(200);
        gdv.setAdapter(fa);
        gdv.setSelection(0);

        m_onClickListener = new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int pos,
                    long id) {
                FileInfo fi = (FileInfo) parent.getItemAtPosition(pos);
                Log.v("ZK", "Launch : " + fi.filepath + fi.filename);
                // The activity is cast to Launcher on every click, so these grids only work inside
                // a Launcher; mIsDongle is read at click time, not at bind time.
                if (((Launcher) activity).mIsDongle) {
                    dongleModeClickHandle(activity, fi);
                } else {
                    phoneModeClickHandle(activity, fi);
                }

            }

        };

        gdv.setOnItemClickListener(m_onClickListener);
        return gdv;

    }
    
    /**
     * Same binding with 800-pixel columns; its no-op listener also replaces the shared static
     * field.
     */
    public static GridView bindSmartshow(final Activity activity, GridView gdv, FileAdapter fa) {
    	if (gdv == null) {
            gdv = (GridView) activity.findViewById(R.id.gridView1);
        }
        gdv.setColumnWidth(800);
        gdv.setAdapter(fa);
        gdv.setSelection(0);

        // clicks on smartshow items are ignored
        m_onClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
        };

        gdv.setOnItemClickListener(m_onClickListener);
        return gdv;
    }

    /**
     * Shared by both bind methods; holds whichever listener was installed last.
     */
    static AdapterView.OnItemClickListener m_onClickListener;

    /**
     * Acts on a tapped item on this device: viewable types start a viewer activity, remote
     * documents are downloaded, folders are listed through Launcher and the list and source
     * entries call the matching Launcher screen.
     */
    public static void dongleModeClickHandle(Activity activity, FileInfo fi) {
        try {

            Intent i = new Intent(Intent.ACTION_VIEW);

            // Rewrites the item's own fileType, so "fdir" entries are then handled, and stay
            // typed, as web folders.
            if (fi.fileext != null && fi.fileext.equals("fdir")) {
                fi.fileType = FileInfo.zkFileType.ZK_FT_WEB_DIR;
            }

            switch (fi.fileType) {
            case ZK_FT_HTML:
            case ZK_FT_VIDEO:
            case ZK_FT_MEDIA_VIDEO:
            	// remote files of these types are opened directly from their url
            	if (fi.isLocal) {
                	File file = new File(fi.filepath + fi.filename);
            		i.setDataAndType(Uri.fromFile(file), fi.intentType());
            	} else {
            		i.setDataAndType(Uri.parse(fi.filepath + fi.filename), fi.intentType());
            	}
            	// Without braces this check guards only setClassName: when the named viewer is
            	// missing the intent stays implicit and Android picks an app by the MIME type,
            	// while finishing and starting run either way.
            	if (isActivityAvailable(activity, fi.intentPackageName(), fi.intentActivityName()))
            	i.setClassName(fi.intentPackageName(), fi.intentActivityName());
                // Closes any viewer still open under Launcher.mActivityRequestCode before starting the
                // next one under the same code.
                activity.finishActivity(Launcher.mActivityRequestCode);
                activity.startActivityForResult(i, Launcher.mActivityRequestCode);
                break;
            case ZK_FT_AUDIO:
            case ZK_FT_PHOTO:
            case ZK_FT_PDF:
            case ZK_FT_MSWORD:
            case ZK_FT_XLS:
            case ZK_FT_PPT:
            case ZK_FT_TXT:
            case ZK_FT_MEDIA_PHOTO:

            	if (fi.isLocal) {
                	File file = new File(fi.filepath + fi.filename);
            		i.setDataAndType(Uri.fromFile(file), fi.intentType());
            		if (isActivityAvailable(activity, fi.intentPackageName(), fi.intentActivityName()))
            		i.setClassName(fi.intentPackageName(), fi.intentActivityName());    			
                    activity.finishActivity(Launcher.mActivityRequestCode);
                    activity.startActivityForResult(i, Launcher.mActivityRequestCode);
            	} else {
        			// Remote documents are fetched rather than opened by URL. initZkFilesDir first
        			// empties the download folder except the login preference file; downloadFile
        			// then gets the type name and size as strings.
        			Launcher.m_filesDir = initZkFilesDir(activity, Launcher.zkdir);
            		((Launcher)activity).downloadFile(fi.filepath + fi.filename, fi.fileType.toString(), Integer.toString(fi.size));
            	}
            	
                break;
            case ZK_FT_DIR:
                ((Launcher) activity).listLocalDir(fi.filepath);
                break;
            case ZK_FT_WEB_DIR:
                ((Launcher) activity).getServerFileList(fi.filepath);
                break;
            case ZK_FT_LIST_MEDIA_PHOTO:
            	((Launcher)activity).showMediaPhoto();
                break;
            case ZK_FT_LIST_MEDIA_VIDEO:
            	((Launcher)activity).showMediaVideo();
                break;
            case ZK_FT_LIST_BOOKMARKS:
            	((Launcher)activity).showBrowserBookmarks();
                break;
            case ZK_FT_SELECT_SOURCE:
            	((Launcher)activity).initialFileView(false);
                break;
            default:
                break;
            }
        } catch (Exception e) {
            // Any failure in the try block, including no app able to handle the intent, ends here
            // with two log lines and a toast; nothing is rethrown.
            Log.e("ZK", "exception: " + e.getMessage());
            Log.e("ZK", "exception: " + e.toString());
            Toast.makeText(activity, "No Application to open this file type.", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Sends files to a remote display instead of opening them here. Remote files other than web
     * folders are passed by their own URL; local files of viewable types are offered through a URL
     * on this device; folders and list entries act as in dongle mode.
     */
    public static void phoneModeClickHandle(Activity activity, FileInfo fi) {
        if (fi.isLocal == false && fi.fileType != zkFileType.ZK_FT_WEB_DIR) {
            // First step of two: a request to the remote's port 8173 with a fixed query, passing
            // "100" as the size string.
            String url = "http://" + Launcher.m_remoteIP + ":8173/zk_ctl?k=65360";

            ((Launcher)activity).downloadFile(url, FileInfo.zkFileType.ZK_FT_HTTPREQUEST.toString(), "100");
            Toast.makeText(activity, "Preparing and sending to remote display", Toast.LENGTH_LONG).show();

            // Handler() uses the Looper of the calling thread, here the thread delivering the
            // click, and runs the second request 2000 ms after the first.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
        	    public void run() {
        	    	String url = "http://" + Launcher.m_remoteIP + ":8082/";
        	    	// The file URL, type name and size are appended to the query as plain strings,
        	    	// without encoding.
        	    	url += "?fileurl=" + fi.filepath + fi.filename;
        	    	url += "&filetype=" + fi.fileType.toString();
        	    	url += "&filesize=" + Integer.toString(fi.size);
        	    	Log.v("ZK", "phoneModeClickHandle : " + url);
        	    	((Launcher)activity).downloadFile(url, FileInfo.zkFileType.ZK_FT_HTTPREQUEST.toString(),  Integer.toString(fi.size));
           	    }
        	}, 2000);  // delay
        } else {
            switch (fi.fileType) {
            case ZK_FT_VIDEO:
            case ZK_FT_AUDIO:
            case ZK_FT_PHOTO:
            case ZK_FT_PDF:
            case ZK_FT_MSWORD:
            case ZK_FT_XLS:
            case ZK_FT_PPT:
            case ZK_FT_TXT:
            case ZK_FT_HTML:
            case ZK_FT_MEDIA_PHOTO:
            case ZK_FT_MEDIA_VIDEO:
            	// Same two-step exchange as for remote files, but the URL sent to the remote
            	// display points back at this device.
            	String url = "http://" + Launcher.m_remoteIP + ":8173/zk_ctl?k=65360";

            	((Launcher)activity).downloadFile(url, FileInfo.zkFileType.ZK_FT_HTTPREQUEST.toString(), "100");
            	Toast.makeText(activity, "Preparing and sending to remote display", Toast.LENGTH_LONG).show();
            	
            	Handler handler = new Handler();
            	handler.postDelayed(new Runnable() {
        		    public void run() {
        		    	String url = "http://" + Launcher.m_remoteIP + ":8082/";
        		    	// The URL carries only "static." plus the extension, e.g. "static.mp4" on
        		    	// this device's port 8082; the real path goes into
        		    	// LauncherServer.m_downloadFileUrl.
        		    	url += "?fileurl=" + "http://" + ((Launcher)activity).getLocalIpAddress() + ":8082" + "/static." + fi.fileExt();
        		    	url += "&filetype=" + fi.fileType.toString();
        		    	url += "&filesize=" + Integer.toString(fi.size);
        		    	
        		    	// Set inside the delayed task just before the announcing request; it is
        		    	// one static value, so a newer click replaces the path.
        		    	LauncherServer.m_downloadFileUrl = fi.filepath + fi.filename;

        		    	Log.v("ZK", "phoneModeClickHandle : " + url);
        		    	((Launcher)activity).downloadFile(url, FileInfo.zkFileType.ZK_FT_HTTPREQUEST.toString(),  Integer.toString(fi.size));
           		    }
        		}, 2000);  // delay
                
                break;
			case ZK_FT_DIR:
				 ((Launcher)activity).listLocalDir(fi.filepath);
				 break;
			case ZK_FT_WEB_DIR:
				 ((Launcher)activity).getServerFileList(fi.filepath);
				 break;
		    case ZK_FT_LIST_MEDIA_PHOTO:
		    	((Launcher)activity).showMediaPhoto();
		        break;
		    case ZK_FT_LIST_MEDIA_VIDEO:
		    	((Launcher)activity).showMediaVideo();
		        break;
		    case ZK_FT_LIST_BOOKMARKS:
		    	((Launcher)activity).showBrowserBookmarks();
		        break;
		    case ZK_FT_SELECT_SOURCE:
		    	((Launcher)activity).initialFileView(false);
		        break;
            // Reached for ZK_FT_UNKNOWN, ZK_FT_INDEX and the other values with no case here; only
            // logged.
            default:
                Log.v("ZK", "phoneModeClickHandle - local file type not handled");
                break;
            }
        }
    }

    /**
     * Starts the VNC viewer activity by explicit class name in a new task; padMode adds the string
     * extra "1". An absent viewer app throws, since nothing here catches.
     */
    public static void startRemoteControl(Activity activity, boolean padMode) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setClassName("com.galvevia.vnc",
                "com.galvevia.vnc.VncCanvasActivity");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (padMode) {
        	i.putExtra("padMode", "1");
        }
        activity.startActivityForResult(i, 0);
    }

    /**
     * Returns true when the package manager resolves at least one activity for the explicit
     * package and class pair.
     */
    public static boolean isActivityAvailable(Context context, String packageName, String activityName){
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent();
        intent.setClassName(packageName, activityName);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if (list.size() > 0) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount falls through the empty branch and reports
     * false.
     */
    static boolean externalStorageAvailable() {
        boolean state = false;
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            state = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
        }
        return state;
    }

    /**
     * Picks the external storage root, or the app's internal files folder with an error toast,
     * makes zkSubDir under it readable by all and deletes its old entries. It returns the base
     * folder zk_dir, not the subfolder.
     */
    public static File initZkFilesDir(Activity activity, String zkSubDir) {

        File zk_dir = null;

        if (externalStorageAvailable()) {
            zk_dir = Environment.getExternalStorageDirectory();
        } else {
            zk_dir = activity.getFilesDir();
            Toast.makeText(activity, "Error : SD Card not found. This program requires SD card to run.", Toast.LENGTH_LONG).show();
        }
        
        File destDir = new File(zk_dir, zkSubDir);

        // mkdir creates one level only and returns false when the folder already exists; ret is
        // only logged.
        boolean ret = destDir.mkdir();

        // make the directory readable by other apps
        destDir.setReadable(true, false);

        // delete old files
        // but don't delete loginPref.txt
        String[] children = destDir.list();
        // list() returns null when destDir is not a readable folder, so nothing is deleted then.
        if (children != null) {
	        for (int i = 0; i < children.length; i++) {
	            File oldFile = new File(destDir, children[i]);
	            // Keeps any entry whose full path contains Launcher.m_loginPrefFile as a
	            // substring; delete() fails on non-empty subfolders and the result is just logged.
	            if (!oldFile.toString().contains(Launcher.m_loginPrefFile)) {
	                boolean deleted = oldFile.delete();
	                Log.v("ZK", "File " + oldFile.toString() + " deleted : "
	                        + deleted);
	            }
	
	        }
        }

        Log.v("ZK", "Download dir = " + zk_dir.toString());
        Log.v("ZK", "subdir = " + zkSubDir + " Create dir result = " + ret);

        return zk_dir;
    }

    

    /**
     * Maps the type to a MIME type for ACTION_VIEW; the media values share the photo and video
     * types, and folders, list entries and unknown files get "unknown".
     */
    public String intentType() {
    	String ftype = "unknown";
        switch (fileType) {
        case ZK_FT_VIDEO: ftype = "video/*"; break;
        case ZK_FT_AUDIO: ftype = "audio/*"; break;
        case ZK_FT_PHOTO: ftype = "image/*"; break;
        case ZK_FT_PDF: ftype = "application/pdf"; break;
        case ZK_FT_MSWORD: ftype = "application/msword"; break;
        case ZK_FT_XLS: ftype = "application/vnd.ms-excel"; break;
        case ZK_FT_PPT: ftype = "application/vnd.ms-powerpoint"; break;
        case ZK_FT_TXT: ftype = "text/plain"; break;
        case ZK_FT_HTML: ftype = "text/html"; break;
        case ZK_FT_MEDIA_PHOTO: ftype = "image/*"; break;
        case ZK_FT_MEDIA_VIDEO: ftype = "video/*"; break;
        default: break;
        }
        return ftype;
    }
    
    /**
     * Paired with intentActivityName to name a viewer. Document types return "unknown", and values
     * without a case return null; the click handlers pass this name to isActivityAvailable before
     * setClassName.
     */
    public String intentPackageName() {
    	String pkgname = null;
        switch (fileType) {
        case ZK_FT_VIDEO: pkgname = "com.android.gallery"; break;
        case ZK_FT_AUDIO: pkgname = "com.android.music"; break;
        case ZK_FT_PHOTO: pkgname = "com.android.gallery"; break;
        case ZK_FT_PDF: pkgname = "unknown"; break;
        case ZK_FT_MSWORD: pkgname = "unknown"; break;
        case ZK_FT_XLS: pkgname = "unknown"; break;
        case ZK_FT_PPT: pkgname = "unknown"; break;
        case ZK_FT_TXT: pkgname = "unknown"; break;
        case ZK_FT_MEDIA_PHOTO: pkgname = "com.android.gallery"; break;
        case ZK_FT_MEDIA_VIDEO: pkgname = "com.android.gallery"; break;
        case ZK_FT_HTML: pkgname = "com.android.browser"; break;
        default: break;
        }
        return pkgname;
    }
    
    /**
     * Must stay in step with intentPackageName case by case, since the two names form one
     * component, e.g. ZK_FT_AUDIO maps to the music package and its AudioPreview activity.
     */
    public String intentActivityName() {
    	String activityname = null;
        switch (fileType) {
        case ZK_FT_VIDEO: activityname = "com.android.camera.MovieView"; break;
        case ZK_FT_AUDIO: activityname = "com.android.music.AudioPreview"; break;
        case ZK_FT_PHOTO: activityname = "com.android.camera.ViewImage"; break;
        case ZK_FT_PDF: activityname = "unknown"; break;
        case ZK_FT_MSWORD: activityname = "unknown"; break;
        case ZK_FT_XLS: activityname = "unknown"; break;
        case ZK_FT_PPT: activityname = "unknown"; break;
        case ZK_FT_TXT: activityname = "unknown"; break;
        case ZK_FT_MEDIA_PHOTO: activityname = "com.android.camera.ViewImage"; break;
        case ZK_FT_MEDIA_VIDEO: activityname = "com.android.camera.MovieView"; break;
        case ZK_FT_HTML: activityname = "com.android.browser.BrowserActivity"; break;
        default: break;
        }
        return activityname;
    }
}
