/*
 * Takes share (SEND) and open (VIEW) intents from other apps and forwards the shared file or link
 * to a remote display whose address is read from a login file. onCreate starts a local
 * LauncherServer on port 8082. It then either sends at once, when the login file was touched
 * recently, or launches a login activity and retries once in onRestart. Each handler turns the
 * intent's URI into a local path, or copies the content into a temp file, and passes a FileInfo to
 * phoneModeClickHandle or sendHttpLink. Those methods send a control request to the remote's port
 * 8173 and, two seconds later, a second request through DownloadFile tasks, using the shared
 * static Launcher.m_remoteIP.
 */
package com.galvevia.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

public class ActionSendView extends Activity implements DownloadFileClient
{
  
	/**
	 * Receives messages from LauncherServer; they are only logged.
	 */
	private Handler mMessageHandler;
	/**
	 * Local HTTP server on port 8082; stays null if its constructor threw IOException.
	 */
	private LauncherServer	mServer;
	
	/**
	 * Most recent DownloadFile task; replaced on every downloadFile call.
	 */
	private DownloadFile m_DownloadFile;
	
	/**
	 * Captured in onCreate and read later in handleSendViewActionIntent, which may run only after
	 * the login round trip.
	 */
	private Intent m_intent = null;
	private String m_intentType = null; 
	private String m_intentAction = null;
	
	/**
	 * Set when onCreate found no valid login and launched the login activity; onRestart retries
	 * the send only while this is true.
	 */
	private boolean m_pendingSendFile = false;
	/**
	 * True only for ACTION_SEND or ACTION_VIEW with a non-null MIME type; any other intent skips
	 * the send path entirely.
	 */
	private boolean m_IsActionSend = false;
	    
    @Override
    public void onCreate(Bundle savedInstanceState)  
    {
        super.onCreate(savedInstanceState);
    
    	// The static directory is initialised here only if it is still unset; loginPrefFilename
    	// and the temp file path both depend on it.
    	if (Launcher.m_filesDir == null)
    	{
    		Log.v("ZK","ActionSendView - init Launcher.m_filesDir");	
    		Launcher.m_filesDir = FileInfo.initZkFilesDir(this, Launcher.zkdir);
    	}
        
        mMessageHandler = new MessageHandler();
        
        try {
            // Serves from the filesystem root; a failure is only logged, and the rest of onCreate
            // still runs.
            mServer = new LauncherServer(8082, new File("/", "."), false, mMessageHandler, this);
        } catch (IOException ioe) {
            Log.v("ZK","LauncherServer failed to start because of " + ioe.toString());
        }
    
    	m_intent = getIntent();
    	m_intentAction = m_intent.getAction();
    	m_intentType = m_intent.getType();
    	
    	Log.v("ZK","intent Action = "+m_intentAction + " intent type = "+m_intentType);
    	
    	// A MIME type is required, so a matching action without a type is ignored.
    	if ((Intent.ACTION_SEND.equals(m_intentAction) || Intent.ACTION_VIEW.equals(m_intentAction))
    			&& m_intentType != null)
    	{
    		m_IsActionSend = true;
    	}

    	if (m_IsActionSend)
        {
        	// Null means there is no login file, the login is older than ten minutes, or reading
        	// it failed.
        	String sendIP = readRemoteIpFromFile(this);
		    if (sendIP != null)
		    {
		    	Launcher.m_remoteIP = sendIP;
		    	handleSendViewActionIntent();
		    	// Refreshing the timestamp restarts the ten-minute login window from now, so later
		    	// shares within it skip the login screen.
		    	resetloginPrefFileTime();
		    	// The activity finishes right after queueing the send; the requests themselves run
		    	// in DownloadFile tasks and in a Runnable posted for 2 seconds later.
		    	finish();
		    }
		    else
		    {
		    	// Remembers the send so onRestart can complete it when the user comes back from
		    	// the login activity.
		    	m_pendingSendFile = true;
		    	startLoginScreen();
		    }
        }
    }
    
    @Override
    public void onRestart() 
    {
    	super.onRestart();
    	// There is only one retry: whether or not the IP is valid, the activity finishes here.
    	if (m_pendingSendFile && m_IsActionSend)
    	{
	    	String sendIP = readRemoteIpFromFile(this);
		    if (sendIP != null)
		    {
		    	Launcher.m_remoteIP = sendIP;
		    	handleSendViewActionIntent();
		    	finish();
		    }
		    else
		    {
		    	// Reached when the user returns without a fresh login file having been written.
		    	Toast.makeText(this, "RemoteIP not valid", Toast.LENGTH_LONG).show();
		    	finish();
		    }
    	}
    }

    @Override
    public void onDestroy() 
    {
    	super.onDestroy();
    	Log.v("ZK","ActionSendView onDestroy");	
    }

    private void handleSendViewActionIntent()
    {
    	// Images and videos shared via SEND take the MediaStore lookup path, every other SEND type
    	// goes through handleSendFile, and VIEW intents of any type go to handleViewAction.
    	if (m_intentType != null && Intent.ACTION_SEND.equals(m_intentAction))
		{
			if (m_intentType.startsWith("image/") || m_intentType.startsWith("video/"))
				handleSendImage(m_intent);
			else
				handleSendFile(m_intent);
		}
		else if (m_intentType != null && Intent.ACTION_VIEW.equals(m_intentAction))
		{
			handleViewAction(m_intent);
		}
    }
    
    private void startLoginScreen()
    {
		 try
		 {
		   	// Starts an explicit component from another package in a new task, passing the extra
		   	// as given; the retry happens in onRestart rather than in a result callback.
		   	Intent intent = new Intent(Intent.ACTION_VIEW);
		   	intent.setClassName("com.galvevia.vnc","com.galvevia.vnc.Login");
		   	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   	intent.putExtra("startSmartShow", "1");		   	
		   	startActivityForResult(intent,0);
		 }
		 catch(ActivityNotFoundException e)
		 {
		 // Thrown when no installed activity matches the explicit class name.
		 Toast.makeText(this, "Galvevia Smart Remote not installed ", Toast.LENGTH_LONG).show();
		 }
    }
    
    public static String loginPrefFilename()
    {
    	// Builds <filesDir>/<zkdir>/<loginPrefFile>; Launcher.m_filesDir must already be set or
    	// toString throws NullPointerException.
    	return Launcher.m_filesDir.toString() + "/" + Launcher.zkdir + "/" + Launcher.m_loginPrefFile;
    }
    
    public static boolean readDisableGallery(Activity activity)
    {
    	// Only the existence of the flag file counts; its contents are never read.
    	File Disable_Gallery = new File(Launcher.m_filesDir.toString() + "/" + "nogallery.txt");
    	if(Disable_Gallery.exists())
    	{
    		return true;
    	}
    	else
    		return false;
    }
      
    public static String readRemoteIpFromFile(Activity activity)
    {
    	String ipAddr = null;
    	File loginPref = new File(loginPrefFilename());
    	// The buffer is zero-filled, so decoded positions past count hold zero characters; only
    	// the first count characters are kept below.
    	byte [] data = new byte[1024];
    	
    	Arrays.fill(data, (byte)0);
    	
    	if (loginPref.exists() == false)
    	{
    		Log.v("ZK","readRemoteIpFromFile - login file not exist");
    		return ipAddr;
    	}     	
    	
    	// the login is only valid for 10 minutes after the file was last touched
    	long lastmodified = loginPref.lastModified();
    	// Example: a file touched 300000 ms ago satisfies lastmodified + 600000 >= now and is
    	// read, while one touched 700000 ms ago fails the test and null is returned without
    	// opening it.
    	if (lastmodified + 600000L >= System.currentTimeMillis())
    	{
	    	try 
	    	{
	    		InputStream input = new FileInputStream(loginPref);
	    		int count;
	    		try 
	    		{
	    			// At most 1000 bytes are read in a single call, and the whole content becomes
	    			// the IP string, so any trailing bytes such as a newline stay part of it.
	    			count = input.read(data, 0, 1000);
	    			input.close();		    	
	    			String raw = new String(data,"UTF8");		    	
	    			// An empty file gives a count of 0 or -1, which leaves ipAddr null; cutting by
	    			// byte count matches the character count for ASCII content like a dotted
	    			// address.
	    			if (count > 0)
	    				ipAddr = raw.substring(0, count);
	    			Log.v("ZK","IP form file - " + loginPrefFilename() + " is " + ipAddr+"END");
				} 
	    		catch (IOException e) 
				{
					e.printStackTrace();
					// The toasts need the activity argument, so this static helper must be called
					// with a live Activity.
					Toast.makeText(activity, "IOException " + loginPrefFilename(), Toast.LENGTH_LONG).show();
				} 
			} 
	    	catch (FileNotFoundException e1) 
			{
				e1.printStackTrace();
				Toast.makeText(activity, "Not logged in, please login" + loginPrefFilename(), Toast.LENGTH_LONG).show();
			}
    	}
    	return ipAddr;
    }
    
    public static void resetloginPrefFileTime()
    {
    	File loginPref = new File(loginPrefFilename());
    	if (loginPref.exists() == false)
    	{
    		Log.v("ZK","resetloginPrefFileTime - login file not exist");
    		return;
    	}     	
    	else
    	{
    		// Touching the file restarts the ten-minute validity window that readRemoteIpFromFile
    		// checks.
    		loginPref.setLastModified(System.currentTimeMillis());
    	}   	
    }
    
    /**
     * Maps a MIME type to a file extension; null, empty or unmatched types return null, which
     * makes handleContentUri reject the content.
     */
    private String extLookup(String mimeType)
    {
    	String ext = null;
    	Log.v("ZK","mimeType = "+mimeType);

    	// Checks run in order and the first match wins, so the presentationml.slideshow test must
    	// stay ahead of the presentationml.slide test, whose substring it contains.
    	if (mimeType != null && mimeType.length() != 0)
    	{    	
	    	if (mimeType.startsWith("image/"))
	    	{
				ext = mimeType.substring(6);
				if (ext.equals("*"))
					ext = "jpg";
	    	}
			else if (mimeType.contains("3gp"))
				ext = "mp4";
			else if (mimeType.contains("avi") || mimeType.contains("msvideo"))
				ext = "avi";
			else if (mimeType.contains("quicktime"))
				ext = "mov";
			else if (mimeType.startsWith("video/"))
			{
				// The 3gp, avi, msvideo and quicktime types were caught above, so video/3gpp
				// yields mp4 rather than 3gpp; other subtypes are kept as they are.
				ext = mimeType.substring(6);
				if (ext.equals("*"))
					ext = "mp4";
			}
			else if (mimeType.startsWith("audio/"))
			{
				ext = mimeType.substring(6);
				if (ext.equals("*"))
					ext = "mp3";
			}
			else if (mimeType.contains("application/pdf"))
				ext = "pdf";
			else if (mimeType.contains("text"))
				ext = "txt";
			else if (mimeType.contains("msword"))
				ext = "doc";
			else if (mimeType.contains("excel"))
				ext = "xls";
			else if (mimeType.contains("powerpoint"))
				ext = "ppt";
			else if (mimeType.contains("vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
				ext = "xlsx";
			else if (mimeType.contains("vnd.openxmlformats-officedocument.spreadsheetml.template"))
				ext = "xltx";
			else if (mimeType.contains("vnd.openxmlformats-officedocument.presentationml.template"))
				ext = "potx";
			else if (mimeType.contains("vnd.openxmlformats-officedocument.presentationml.slideshow"))
				ext = "ppsx";
			else if (mimeType.contains("vnd.openxmlformats-officedocument.presentationml.presentation"))
				ext = "pptx";
			else if (mimeType.contains("vnd.openxmlformats-officedocument.presentationml.slide"))
				ext = "sldx";
			else if (mimeType.contains("vnd.openxmlformats-officedocument.wordprocessingml.document"))
				ext = "docx";
			else if (mimeType.contains("vnd.openxmlformats-officedocument.wordprocessingml.template"))
				ext = "dotx";

			// Applies after every branch, so both image/jpeg and video/jpeg come out as jpg.
			if (ext != null && ext.equals("jpeg"))
				ext = "jpg";		
	    	
			Log.v("ZK","return ext = "+ext);
    	}

		return ext;
    }
        
    /**
     * Copies a content URI into <filesDir>/<zkdir>/temp.<ext> and sends that copy; the name
     * depends only on the extension, so a later share of the same type overwrites the earlier
     * copy.
     */
    private void handleContentUri(Uri MediaUri, String fileExt)
    {
    	try 
    	{
			InputStream input = this.getContentResolver().openInputStream(MediaUri);

			// The stream is opened first, so a URI that cannot be opened fails through the outer
			// catch; an unknown type closes the stream and stops.
			if (fileExt == null)
			{
				Toast.makeText(this, "Unknown file type", Toast.LENGTH_LONG).show();
				input.close();
				return;
			}
			
			String fileName = Launcher.m_filesDir.toString() + "/" + Launcher.zkdir + "/temp." + fileExt;
			
			File outFile = new File(fileName);
			outFile.delete();
			OutputStream output = new FileOutputStream(outFile);	
			
			// Copies in 10 KB chunks until read returns -1 at the end of the stream.
			byte[] data = new byte[10*1024];
			int count;
			try {
					while(true)
					{
						count = input.read(data);
						if (count == -1)
							break;
				    	output.write(data, 0,count);
					}
					output.flush();			
					output.close();
					input.close();
			} catch (IOException e) 
			{
				e.printStackTrace();
				output.close();
				input.close();
				Toast.makeText(this, "IOException " + fileName, Toast.LENGTH_LONG).show();
				return;
			}

		    // Reached only after a complete copy; a read or write failure returns early with a
		    // toast, and nothing is sent.
		    FileInfo sendFile = new FileInfo(fileName, false);
			sendFile.isLocal = true;			
			phoneModeClickHandle(sendFile);			
		}
    	catch (IOException e) 
		{
			// Failures opening the URI or the output file end here with only a stack trace and no
			// message to the user.
			e.printStackTrace();
			return;
		}
		  
    }

    /**
     * Looks up the MediaStore DATA column for image or video URIs; any other MIME type, a null
     * cursor, a missing column or an empty result gives null. mimeType must be non-null, which
     * holds here because onCreate requires a type.
     */
    public String getRealPathFromURI(Uri contentUri, String mimeType) 
    {
    	String s = null;
    	int column_index = 0;
    	
		String[] projImage = { MediaStore.Images.Media.DATA };
		String[] projVideo = { MediaStore.Video.Media.DATA };
		String [] proj;
		if (mimeType.startsWith("image") )    			
			proj = projImage;
		else if (mimeType.startsWith("video"))
			proj = projVideo;
		else
			return s;
    	
		// managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		if (cursor == null)
			return s;
		if (mimeType.startsWith("image") )
			column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		else
			column_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
		if (column_index >= 0 && cursor.moveToFirst())
			s = cursor.getString(column_index);

    	return s;
    }

    
    private void handleViewAction(Intent intent)
    {
        Uri MediaUri = intent.getData();        
        
        if(MediaUri != null)
        {
            // Content URIs first try the real filesystem path and fall back to copying the
            // content; other schemes use the URI path directly.
            if (MediaUri.toString().startsWith("content:"))
            {
            	String fileExt = extLookup(intent.getType());
	            Log.v("ZK","MediaUri = "+ MediaUri.toString() +
	            			"  file ext = " + fileExt);
	            
		    	String realPath = getRealPathFromURI(MediaUri, intent.getType());
		    	Log.v("ZK","Real path = "+realPath);
		    	
		    	// The original file is sent when MediaStore knows its path; copying is only the
		    	// fallback for providers without one.
		    	if (realPath != null)
		    	{
		    	    FileInfo sendFile = new FileInfo(realPath, false);
		    		sendFile.isLocal = true;			
		    		phoneModeClickHandle(sendFile);
		    	}
		    	else
		    		handleContentUri(MediaUri, fileExt);
            }
            else
            {
		    	String fileUri = MediaUri.getPath();
		    	Log.v("ZK","MediaUri.getPath() = "+fileUri);
		    	// A null or empty path sends nothing and shows no message.
		    	if(fileUri != null && fileUri.length() > 0)
		    	{
		    	    FileInfo sendFile = new FileInfo(fileUri, false);
		    		sendFile.isLocal = true;			
		    		phoneModeClickHandle(sendFile);
		    	}
            }
        }
        else
        {
        	Toast.makeText(this, "MediaUri = null", Toast.LENGTH_LONG).show();
        	return;
        }
    }
    
    private void handleSendFile(Intent intent)
    {
    	// An attached stream takes precedence; the text extra matters only when there is no
    	// stream.
    	Uri FileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    	String text = intent.getStringExtra(Intent.EXTRA_TEXT);
    	String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
    	Log.v("ZK","handleSendFile text="+text +" subjext="+subject);
    	
    	if (FileUri != null)
    	{
	    	String fileUriString = FileUri.getPath();
	    	
	    	Log.v("ZK","handleSendFile uri = "+fileUriString);
	    	
	    	if (FileUri.toString().startsWith("content:"))
	    		handleContentUri(FileUri, extLookup(intent.getType()));
	    	else if(fileUriString != null && fileUriString.length() > 0)
	    	{
	    	    FileInfo sendFile = new FileInfo(fileUriString, false);
	    		sendFile.isLocal = true;			
	    		phoneModeClickHandle(sendFile);
	    	}
    	}
    	else
    	{   	    	        	
        	// Text counts as a link only if it starts with http, which also covers https; any
        	// other text is dropped.
        	if (text != null && text.startsWith("http"))
        	{
    	    	// The whole URL is passed as the file name; sendHttpLink later joins filepath and
    	    	// filename back into the fileurl parameter.
    	    	FileInfo videoLink = new FileInfo(text, false);
    	    	videoLink.isLocal = false;
    	    	videoLink.fileType = FileInfo.zkFileType.ZK_FT_HTML;
    	    	sendHttpLink(videoLink);
        	}
        	else
        		return;
    	} 	
    }
        
    private void handleSendImage(Intent intent)
    {	
    	Uri MediaUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    	if (MediaUri != null)
    	{
    		Log.v("ZK","handleSendImage Uri = "+MediaUri.toString());
    	    String filePath = MediaUri.getPath();
    	    Log.v("ZK","handleSendImage getPath = "+filePath);

    	    // A resolved filesystem path is preferred; copying the content or using the raw file
    	    // path are the fallbacks below.
    	    String fileUri = convertMediaUriToPath(MediaUri);
    	    Log.v("ZK","handleSendImage fileUri = "+fileUri);	    
	    
        	if(fileUri != null && fileUri.length() > 0)
        	{
	    	    FileInfo sendFile = new FileInfo(fileUri, false);
	    		sendFile.isLocal = true;			
	    		phoneModeClickHandle(sendFile);
        	}
        	else
        	{
        		if (MediaUri.toString().startsWith("content:"))	    		
        		{
        			String fileExt = extLookup(intent.getType());   			
        			handleContentUri(MediaUri, fileExt);
        		}
        		else if (MediaUri.toString().startsWith("file:///"))
        		{
        	    	FileInfo sendFile = new FileInfo(filePath, false);
                    sendFile.isLocal = true;			
                    phoneModeClickHandle(sendFile);
        	    }   			
        	}
    	}    
    }
    
    /**
     * Queries the DATA column and closes the cursor itself; returns null when the cursor is null,
     * the column is missing or there are no rows.
     */
    private String convertMediaUriToPath(Uri uri)
    {
        String [] proj={MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri,proj, null, null, null);
        String path = null;
        if(cursor!=null)
        {
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index >= 0 && cursor.moveToFirst())
            path = cursor.getString(column_index);
        cursor.close();
        }
        return path;
        
    }

    /**
     * Runs on the UI thread that created it; each msg.obj must be a LauncherServerMessage or the
     * cast throws, and the content is only logged.
     */
    private class MessageHandler extends Handler 
    {
        @Override
        public void handleMessage(Message msg) 
        {
        	LauncherServerMessage srvMsg = (LauncherServerMessage)(msg.obj);
        	
        	if (srvMsg.mFileUrl != null && srvMsg.mFileType != null)
        	{
        		Log.v("ZK","MessageHandler : " + srvMsg.mFileUrl + " " + srvMsg.mFileType + " " + srvMsg.mFileSize);
        	}
        }
    }
    
	private void sendHttpLink(FileInfo fi)
	{
			// A control request goes to the remote's port 8173 first, as a DownloadFile task with
			// size "100".
			String srvURL = "http://" + Launcher.m_remoteIP + ":8173" + "/zk_ctl?k=65360";
	        
	        downloadFile(srvURL, FileInfo.zkFileType.ZK_FT_HTTPREQUEST.toString(), "100");
	        
			Toast.makeText(this, "Preparing and sending to remote display", Toast.LENGTH_LONG).show();        

			// The second request runs 2000 ms after the control request on the UI thread's
			// handler, and Launcher.m_remoteIP is read again at that moment.
			Handler handler = new Handler(); 
			handler.postDelayed(new Runnable() 
			{ 
			    public void run() 
			    { 
			    	String serverUrl = "http://" + Launcher.m_remoteIP + ":8082" + "/";
					
		        	// For a link, fileurl is the link itself, placed in the query string without
		        	// encoding.
		        	serverUrl = serverUrl + "?fileurl=" + fi.filepath+fi.filename +"";
		        	serverUrl = serverUrl + "&" + "filetype=" + fi.fileType.toString();
		        	serverUrl = serverUrl + "&" + "filesize=" + Integer.toString(fi.size);
		        			        			        	
		        	Log.v("ZK","phoneModeClickHandle : " + serverUrl);
	
			    	downloadFile(serverUrl, FileInfo.zkFileType.ZK_FT_HTTPREQUEST.toString(), Integer.toString(fi.size));
			        }
			}, 2000);			
	}   
	
	private void phoneModeClickHandle(FileInfo fi)
	{
			String srvURL = "http://" + Launcher.m_remoteIP + ":8173" + "/zk_ctl?k=65360";
	        
	        downloadFile(srvURL, FileInfo.zkFileType.ZK_FT_HTTPREQUEST.toString(), "100");
	        
			Toast.makeText(this, "Preparing and sending to remote display", Toast.LENGTH_LONG).show();        

			Handler handler = new Handler(); 
			handler.postDelayed(new Runnable() 
			{ 
			    public void run() 
			    { 
			    	String serverUrl = "http://" + Launcher.m_remoteIP + ":8082" + "/";
					
		        	serverUrl = serverUrl + "?fileurl=http://" + getLocalIpAddress() + ":8082" +"/static."+fi.fileExt();		        	
		        	serverUrl = serverUrl + "&" + "filetype=" + fi.fileType.toString();
		        	serverUrl = serverUrl + "&" + "filesize=" + Integer.toString(fi.size);
		        			        			        	
		        	// The local file path is stored in a static LauncherServer field just before
		        	// the remote is asked for the static URL; a later send overwrites it.
		        	LauncherServer.m_downloadFileUrl = fi.filepath + fi.filename;
		        	
			    	downloadFile(serverUrl, FileInfo.zkFileType.ZK_FT_HTTPREQUEST.toString(), Integer.toString(fi.size));
			        }
			}, 2000);

		
	}    
	
	/**
	 * Creates a new DownloadFile task for every request, with this activity as its client; always
	 * returns true.
	 */
	private boolean downloadFile(String fileName, String fileType, String fileSize)
    {
        m_DownloadFile = new DownloadFile(this);
        m_DownloadFile.execute(fileName, fileType, fileSize);
        return true;
    }
    
    private String getLocalIpAddress()
    {
    	WifiManager myWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    	WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
    	int ipAddress = myWifiInfo.getIpAddress();
		String ip = Formatter.formatIpAddress(ipAddress);
		
		if (ip.equals("0.0.0.0"))
		{
	    	try 
	    	{
	    		for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
	    		{
	    			NetworkInterface intf = en.nextElement();
	    			for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) 
	    			{
		    			InetAddress inetAddress = enumIpAddr.nextElement();
		    			// The first non-loopback IPv4 address found wins, so interface order
		    			// decides between several.
		    			if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) 
		    			{
		    				ip = inetAddress.getHostAddress();
			    			Log.v("ZK","getLocalIpAddress() ip =" + ip+"END");
		    				return ip;
		    			}
		    		}
		    	}
	    	} 
	    	catch (SocketException ex) 
	    	{
	    		Log.e("error", ex.toString());
	    	}
	    	// A sentinel string rather than null, so a caller building a URL embeds it as it is.
	    	return "not available";
		}
		else
 		{
		 	Log.v("ZK","getLocalIpAddress() ip =" + ip+"END");		    	
 			return ip;
 		}
    }

	/**
	 * DownloadFile callbacks; only a failure is acted on, with a toast.
	 */
	@Override
	public void receiveIndexCallback(ArrayList<FileInfo> fileInfoArray) {
		
	}

	@Override
	public void receiveFileCallback(FileInfo dFile) {
		
	}

	@Override
	public void onProgressUpdate(int percent) {
		
	}

	@Override
	public void onDownloadFail(String errorcode) 
	{
		Toast.makeText(this, "Connection error - " + errorcode, Toast.LENGTH_LONG).show();		
	}
}
