/*
 * An Android activity that runs in one of two modes. In the default dongle mode it shows a
 * SmartShow status entry, apps, files and media. Phone mode is chosen when an "ip" extra or stored
 * remote IP is present; it lists local files, gallery items and bookmarks to send to a remote
 * display and drives that display with toolbar buttons. A LauncherServer on port 8082 posts
 * LauncherServerMessage objects to the inner MessageHandler, which in dongle mode opens URLs,
 * plays media, starts a VNC client or downloads documents through DownloadFile. DownloadFile
 * reports back through onProgressUpdate, receiveIndexCallback, receiveFileCallback and
 * onDownloadFail. Every listing method pushes its list and title onto static stacks that Back
 * pops, and an AsyncTaskZk may enable an access point before the server is started.
 */
package com.galvevia.launcher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Browser;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.launcher.FileInfo.zkFileType;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;

/**
 * Acts as its own click listener for the phone-mode toolbar, as the DownloadFileClient that
 * receives download callbacks, and as the AsyncTaskClient that receives AsyncTaskZk results in
 * taskFinishCallback.
 */
public class Launcher extends Activity implements OnClickListener, DownloadFileClient, AsyncTaskClient {
	/**
	 * Created in onCreate, so it handles messages on the main thread; it turns server requests and
	 * Wi-Fi updates into activity launches, downloads or a SmartShow refresh.
	 */
	private class MessageHandler extends Handler {

		/**
		 * Takes a package name and asks PackageManager for its info; NameNotFoundException is the
		 * only outcome that yields false.
		 */
		private boolean appInstalledOrNot(String uri) {
			PackageManager pm = getPackageManager();
			boolean app_installed = false;
			try {
				pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
				app_installed = true;
			} catch (PackageManager.NameNotFoundException e) {
				app_installed = false;
			}
			return app_installed;
		}

		@Override
		public void handleMessage(Message msg) {
			// The cast expects every message's obj to be a LauncherServerMessage, as
			// MyBroadcastReceiver posts.
			LauncherServerMessage srvMsg = (LauncherServerMessage) (msg.obj);
			boolean useVideoClass = false;
			// In phone mode every incoming message is ignored.
			if (mIsDongle) {
				// A Wi-Fi update comes from MyBroadcastReceiver once an IP address is assigned,
				// and only refreshes the SmartShow entry.
				if (srvMsg.mWifiUpdate) {
					showSmartshow();
				} else {
					if (srvMsg.mFileUrl == null || srvMsg.mFileType == null)
						return;
					Log.v("ZK", "MessageHandler : " + srvMsg.mFileUrl + " " + srvMsg.mFileType + " " + srvMsg.mFileSize);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					FileInfo fi = new FileInfo(srvMsg.mFileUrl, false);
					// The size string must parse as an int or parseInt throws here; a negative
					// value is later taken as an unknown size.
					fi.size = Integer.parseInt(srvMsg.mFileSize);
					
					if (srvMsg.mFileType != null) {
						if (srvMsg.mFileType.length() > 0) {
							// The type text is matched by containment against enum names in this
							// order, STOP first; if no name matches, fileType keeps whatever the
							// FileInfo constructor derived from the URL.
							if (srvMsg.mFileType.contains(zkFileType.ZK_FT_STOP.toString())) {
								stopApp(Launcher.this);
							} else if (srvMsg.mFileType.contains(zkFileType.ZK_FT_VIDEO.toString())) {
								fi.fileType = zkFileType.ZK_FT_VIDEO;
							} else if (srvMsg.mFileType.contains(zkFileType.ZK_FT_AUDIO.toString())) {
								fi.fileType = zkFileType.ZK_FT_AUDIO;
							} else if (srvMsg.mFileType.contains(zkFileType.ZK_FT_PHOTO.toString())) {
								fi.fileType = zkFileType.ZK_FT_PHOTO;
							} else if (srvMsg.mFileType.contains(zkFileType.ZK_FT_HTML.toString())) {
								fi.fileType = zkFileType.ZK_FT_HTML;
							}
						}
					}
					
					// STOP has already been handled above, and the switch then runs on
					// fi.fileType, so the constructor's type still selects a branch.
					switch (fi.fileType) {
					case ZK_FT_HTML:
						// The URL is opened with the MIME type from FileInfo; the explicit
						// component is set only when it is installed, otherwise the system
						// resolves a handler.
						intent.setDataAndType(Uri.parse(fi.filePathAndName), fi.intentType());
						if (FileInfo.isActivityAvailable(Launcher.this, fi.intentPackageName(), fi.intentActivityName()))
							intent.setClassName(fi.intentPackageName(), fi.intentActivityName());
						startApp(Launcher.this, intent);
						break;
					case ZK_FT_INDEX:
					case ZK_FT_PHOTO:
					case ZK_FT_PDF:
					case ZK_FT_MSWORD:
					case ZK_FT_XLS:
					case ZK_FT_PPT:
					case ZK_FT_TXT:
						// Document-like types close any viewer launched earlier with
						// mActivityRequestCode and, if the launcher is paused, bring it back to
						// the front before downloading.
						Launcher.this.finishActivity(mActivityRequestCode);
						if (mPaused) {
							Intent launcherIntent = new Intent(Launcher.this, Launcher.class);
							// NEW_TASK is added because this start is issued from the handler
							// rather than from a user action.
							launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Launcher.this.startActivity(launcherIntent);
						}
						
						// re-initialize the files directory before downloading
						Launcher.m_filesDir = FileInfo.initZkFilesDir(Launcher.this, zkdir);
						// The original size string goes to DownloadFile unchanged, not the parsed
						// int.
						downloadFile(fi.filePathAndName, fi.fileType.toString(), srvMsg.mFileSize);
						break;
					case ZK_FT_VIDEO:
					case ZK_FT_AUDIO:
						// For example, a size of "-1" routes the media to VideoPlayer with the URL
						// in the "url" extra instead of an ACTION_VIEW intent.
						if (fi.size < 0) // unknown size, use the streaming playback class
							useVideoClass = true;

						if (fi.filePathAndName.startsWith("vnc://")) {
							Log.v("ZK", "start with vnc");
							if (appInstalledOrNot("com.galvevia.vnc")) {
								Log.v("ZK", "vnc installed");
								Intent intent1 = new Intent(Intent.ACTION_VIEW);
								intent1.setClassName("com.galvevia.vnc", "com.galvevia.vnc.Login");
								String ip;
								String port = "5901";
								int idx = fi.filePathAndName.indexOf(':', 7); // vnc:// 
								if (idx > 7) {
									ip = fi.filePathAndName.substring(6, idx);
									port = fi.filePathAndName.substring(idx + 1);
								} else {
									ip = fi.filePathAndName.substring(6);
								}
								
								intent1.putExtra("ip", ip);
								intent1.putExtra("port", port);
								Log.v("ZK", "start vnc :" + ip + " port:" + port);
								intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startApp(Launcher.this, intent1);
								break;
							}
						}
						// Streaming playback for unknown sizes; known sizes go to the viewer
						// chosen by FileInfo's intent type and component.
						if (useVideoClass) {
							intent = new Intent(Launcher.this, VideoPlayer.class);
							intent.putExtra("url", fi.filePathAndName);
							startApp(Launcher.this, intent);
						} else {
							intent.setDataAndType(Uri.parse(fi.filePathAndName), fi.intentType());
							if (FileInfo.isActivityAvailable(Launcher.this, fi.intentPackageName(), fi.intentActivityName()))
								intent.setClassName(fi.intentPackageName(), fi.intentActivityName());
							startApp(Launcher.this, intent);
						}
						break;
					default:
						break;
					}
				}
			}
		}
	};

	/**
	 * Replacing the stored intent makes later getIntent() calls read the newest "ip", "usr_pwd"
	 * and "fileuri" extras.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/**
	 * Builds the layout for the current mode and is called from onCreate and again from
	 * onConfigurationChanged. The receiver from an earlier call is unregistered first, so a second
	 * call does not leave the old registration in place.
	 */
	public void InitUI() {
		if (mReceiver != null)
			unregisterReceiver(mReceiver);
		if (mIsDongle) {
			setContentView(R.layout.main);

			// Initialize the Client App
			mAppArrayAdapter = Application.loadApplicationArray(this);
			mFileAdapter = new FileAdapter(this);
			mGrid = Application.bindApplicationArray(this, mGrid, mAppArrayAdapter);
			mButtonGroup = (RadioGroup) findViewById(R.id.radioGroup1);
			mAppButton = (RadioButton) findViewById(R.id.radio_app);
			mSmartshowButton = (RadioButton) findViewById(R.id.radio_smartshow);
			mFileButton = (RadioButton) findViewById(R.id.radio_file);
			mVideoButton = (RadioButton) findViewById(R.id.radio_video);
			mPhotoButton = (RadioButton) findViewById(R.id.radio_photo);
			mSetButton = (RadioButton) findViewById(R.id.radio_set);

			// The group listener only switches the app grid on or off, while the per-button click
			// listeners load content; a click fires even when the tapped button is already
			// checked, so tapping it again reloads its view.
			mButtonGroup.setOnCheckedChangeListener(new OnButtonCheckedChangeListener());
			mSmartshowButton.setOnClickListener(new OnButtonCheckedListener());
			mFileButton.setOnClickListener(new OnButtonCheckedListener());
			mVideoButton.setOnClickListener(new OnButtonCheckedListener());
			mPhotoButton.setOnClickListener(new OnButtonCheckedListener());
			mSetButton.setOnClickListener(new OnButtonCheckedListener());
			mCurrentDirView = (TextView) findViewById(R.id.dir_text);
			mCurrentDirView.setText("Applications");
			
			// In dongle mode the receiver handles both the stop broadcast and Wi-Fi connection
			// changes.
			mReceiver = new MyBroadcastReceiver();
			registerReceiver(mReceiver, new IntentFilter("launcher_stop"));
			registerReceiver(mReceiver, new IntentFilter("android.net.wifi.supplicant.CONNECTION_CHANGE"));

		} else { // mIsDongle == false
			// Phone mode uses a toolbar of image buttons that all route to onClick below.
			setContentView(R.layout.main_non_dongle);
			
			mFileAdapter = new FileAdapter(this);
			mCurrentDirView = (TextView) findViewById(R.id.dir_text);
			m_backBtn = (ImageButton)findViewById(R.id.buttonBack);
			m_homeBtn = (ImageButton)findViewById(R.id.buttonHome);
			m_menuBtn = (ImageButton)findViewById(R.id.buttonMenu);
			m_mirrorBtn = (ImageButton)findViewById(R.id.buttonMirror);
			m_padBtn = (ImageButton)findViewById(R.id.buttonPad);
			m_showBtn = (ImageButton)findViewById(R.id.buttonShow);

			m_backBtn.setOnClickListener(this);
			m_homeBtn.setOnClickListener(this);
			m_menuBtn.setOnClickListener(this);
			m_mirrorBtn.setOnClickListener(this);
			m_padBtn.setOnClickListener(this);
			m_showBtn.setOnClickListener(this);
			
			mReceiver = new MyBroadcastReceiver();
			registerReceiver(mReceiver, new IntentFilter("launcher_stop"));

			// mFileInfoArray is static, so a list that outlived the previous instance is shown
			// again rather than rebuilt.
			if (mFileInfoArray == null)
				initialFileView(false);
			else
				initialFileView(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Mode selection happens before any UI is built: intent extras first, then the stored
		// gallery and remote IP settings.
		super.onCreate(savedInstanceState);
		Log.v("ZK", "Launcher onCreate");
		m_filesDir = FileInfo.initZkFilesDir(this, zkdir);
		// An "ip" extra switches to phone mode; the same call also copies the "usr_pwd" extra into
		// m_usr_pwd.
		getLoginIntents();
		if (m_remoteIP != null) {
			mIsDongle = false;
		}
		if (ActionSendView.readDisableGallery(this)) {
			mWithoutGallery = true;
		}
		
		if (mIsDongle == false) {
			// A remote IP read from the login file overrides the one from the intent;
			// resetloginPrefFileTime is called right after the read.
			String readRemoteIP = ActionSendView.readRemoteIpFromFile(this);
			ActionSendView.resetloginPrefFileTime();
			if (readRemoteIP != null)
				m_remoteIP = readRemoteIP;
			myVib = (Vibrator) Launcher.this.getSystemService(Context.VIBRATOR_SERVICE);
		}
		
		// Window features must be requested before InitUI calls setContentView, or Android rejects
		// the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		InitUI();
		

		// The handler is created after InitUI and before the server, because LauncherServer needs
		// it to post requests.
		mMessageHandler = new MessageHandler();
		
		// With the AP preference set (also when it has never been saved), the server is not
		// started here; taskFinishCallback starts it once the enableAP task reports success.
		if (mIsDongle && getNetworkAPPreference()) {
			if (setWiFiAPSSID()) {
				msetAPModeTask = new AsyncTaskZk(this, this);
				msetAPModeTask.execute(m_cmdEnableAP);
			}
		} else {
			try {
				// The server listens on port 8082 with the filesystem root as its base directory;
				// a failure is only logged, and mServer stays null.
				mServer = new LauncherServer(8082, new File("/", "."), mIsDongle, mMessageHandler, this);
			} catch (IOException e) {
				Log.v("ZK", "LauncherServer failed to start because of " + e.toString());
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mFileInfoArray = null;
		mGrid = null;
		InitUI();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Dongle mode returns true with an empty menu, so no options are inflated.
		if (mIsDongle == false) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu, menu);
			return true;
		} else {
			return true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (mIsDongle == false) {
			switch (item.getItemId()) {
			// The camera app receives the remote IP; its request code 0 matches no case in
			// onActivityResult, so its result is ignored.
			case R.id.smartcameraoptions: {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName("com.galvevia.ZkSmartCamera", "com.galvevia.ZkSmartCamera.ZkCameraActivity");
					intent.putExtra("ip", m_remoteIP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivityForResult(intent, 0);
				} catch (ActivityNotFoundException anf) {
					Toast.makeText(this, "Galvevia SmartCamera not found.", Toast.LENGTH_LONG).show();
				}
				return true;
			}
			default:
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	// click back
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first pops the list stack. At the root, phone mode starts remote control and
		// finishes, while dongle mode swallows the key so the launcher stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!showLastFileList()) {
				if (mIsDongle == false) {
					FileInfo.startRemoteControl(this, false);
					finish();
				}
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Static so the handler can use it; it closes the viewer started with mActivityRequestCode
	 * and, if the launcher was paused, restarts it to return to the foreground.
	 */
	private static void stopApp(Activity activity) {
		activity.finishActivity(mActivityRequestCode);
		if (mPaused) {
			Intent launcherIntent = new Intent(activity, Launcher.class);
			activity.startActivity(launcherIntent);
		}
	}
	
	/**
	 * Finishing the previous viewer first keeps at most one activity open under
	 * mActivityRequestCode; a null intent only closes that viewer.
	 */
	private static void startApp(Activity activity, Intent intent) {
		activity.finishActivity(mActivityRequestCode);
		if (intent != null)
			activity.startActivityForResult(intent, mActivityRequestCode);
	}

	@Override
	public void onDestroy() {
		// Unregistering the receiver and stopping the server pair with their setup in InitUI and
		// onCreate.
		super.onDestroy();
		Log.v("ZK", "Launcher onDestroy");
		unregisterReceiver(mReceiver);
		if (mServer != null) {
			mServer.stop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("ZK", "Launcher onResume");
		
		// In dongle mode each resume resets the tabs to SmartShow and reloads the app list, so
		// apps installed meanwhile appear.
		if (mIsDongle) {
			mButtonGroup.clearCheck();
			mSmartshowButton.setChecked(true);

			mAppArrayAdapter = Application.loadApplicationArray(this);
			showSmartshow();
		} else {
			// Phone mode re-reads the remote IP, so a change written to the login file while
			// paused is picked up.
			String readRemoteIP = ActionSendView.readRemoteIpFromFile(this);
			if (readRemoteIP != null)
				m_remoteIP = readRemoteIP;
		}

		// mPaused is static and read by the handler and stopApp to decide whether the launcher
		// must be brought back to the front.
		mPaused = false;
	}

	@Override
	public void onRestart() {
		Log.v("ZK", "Launcher onRestart");
		super.onRestart();
	}

	@Override
	public void onStop() {
		Log.v("ZK", "Launcher onStop");
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v("ZK", "Launcher onPause");
		mPaused = true;
	}

	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
		switch(requestCode) { 
			case mSelectImageCode:
				if(resultCode == RESULT_OK){  
					// The picker returns a content URI; the DATA column of that row gives the file
					// path that FileInfo needs.
					Uri selectedImage = imageReturnedIntent.getData();
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					if (cursor == null)
						break;
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					// A missing row or DATA column yields null, and the pick is then dropped.
					String filePath = (cursor.moveToFirst() && columnIndex >= 0) ? cursor.getString(columnIndex) : null;
					cursor.close();
					if (filePath == null)
						break;
					FileInfo mediaInfo = new FileInfo(filePath, false);
					mediaInfo.fileType = zkFileType.ZK_FT_MEDIA_PHOTO;
					// The same FileInfo goes to the dongle or phone click handler, so a picked
					// item behaves like one tapped in the list.
					if (mIsDongle) {
						FileInfo.dongleModeClickHandle(this, mediaInfo);
					} else {
						FileInfo.phoneModeClickHandle(this, mediaInfo);
					}
				}
				break; 
			case mSelectVideoCode:
				if(resultCode == RESULT_OK){  
					Uri selectedImage = imageReturnedIntent.getData();
					String[] filePathColumn = {MediaStore.Video.Media.DATA};
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					if (cursor == null)
						break;
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String filePath = (cursor.moveToFirst() && columnIndex >= 0) ? cursor.getString(columnIndex) : null;
					cursor.close();
					if (filePath == null)
						break;
					FileInfo mediaInfo = new FileInfo(filePath, false);
					mediaInfo.fileType = zkFileType.ZK_FT_MEDIA_VIDEO;
					if (mIsDongle) {
						FileInfo.dongleModeClickHandle(this, mediaInfo);
					} else {	
						FileInfo.phoneModeClickHandle(this, mediaInfo);
					}
				}
				break; 
		} 
	} 
		
	/**
	 * Replaces the list with a single SmartShow entry showing the IP address and SSID, or a
	 * waiting message if either is missing.
	 */
	public void showSmartshow() {
		mCurrentDirText = " Galvevia SmartShow";
		mCurrentDirView.setText(mCurrentDirText);
		mFileInfoArray = new ArrayList<FileInfo>();

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String localIpAdd, mssid;

		// When no IP is found, the getip task runs; taskFinishCallback calls this method again
		// when it returns a non-null result.
		localIpAdd = getLocalIpAddress();
		if (localIpAdd == null) {
			mGetIPAsyncTask = new AsyncTaskZk(this, this);
			mGetIPAsyncTask.execute(m_cmdGetIP);
		}

		// Loads or creates the persisted access-point SSID the first time it is needed.
		if (m_randSSID == null) {
			setWiFiAPSSID();
		}

		FileInfo fileSS = new FileInfo("SmartShow", false);

		mssid = wifiInfo.getSSID();

		Log.v("ZK", "wifiInfo.getSSID() = " + mssid);
		// With no Wi-Fi SSID and the access point up, the entry shows the launcher's own SSID and
		// the AP preference is saved as on; any other case saves it as off.
		if ((mssid == null) && m_apEnabled) {
			mssid = m_randSSID;
			setNetworkAPPreference(true);
		} else
			setNetworkAPPreference(false);

		if (localIpAdd != null && (mssid != null)) {
			fileSS.displayName = "IP Address :" + localIpAdd + "    SSID: " + mssid;
			// first_time is static, so the automatic-time broadcast goes out once per process and
			// only on a network whose SSID lacks the zkapid prefix.
			if (first_time == 1 && !mssid.startsWith(zkapid)) {
				first_time = 0;
				// request automatic time once
				Intent autoTime = new Intent("android.intent.action.AUTO_TIME");
				sendBroadcast(autoTime);
			}
		} else {
			fileSS.displayName = "Waiting for network...";
		}

		fileSS.fileType = zkFileType.ZK_FT_SMARTSHOW;
		mFileInfoArray.add(fileSS);
		mFileAdapter.setFiles(mFileInfoArray);
		// bindSmartshow receives the current grid and returns the one to keep, which is stored
		// back in mGrid.
		mGrid = FileInfo.bindSmartshow(this, mGrid, mFileAdapter);
	}

	/**
	 * Builds the root source list or redisplays the existing one. In both cases the list and title
	 * are pushed onto the navigation stacks.
	 */
	public void initialFileView(boolean useExistingFileArray) {
		if (useExistingFileArray == false) {
			mCurrentDirText = " " + getString(R.string.sel_soruce);
			mCurrentDirView.setText(mCurrentDirText);

			// Fresh stacks make this list the bottom entry, so Back stops here.
			mFileInfoArray = new ArrayList<FileInfo>();
			mFileInfoArrayStack = new ArrayList<ArrayList<FileInfo>>();
			mCurrentDirTextStack = new ArrayList<String>();
			FileInfo fLocal = new FileInfo(m_filesDir.toString(), true);

			String FileUrl = null;
			// A URL supplied by the running server replaces the default m_fileServer, which is
			// static and so stays replaced for later calls.
			if (mServer != null)
				FileUrl = mServer.geturl();
			if (FileUrl != null)
				m_fileServer = FileUrl;
			FileInfo fServer = new FileInfo(m_fileServer, false);
			FileInfo fDlna = new FileInfo(m_dlna + m_dlnaServer, false);
			fLocal.displayName = fLocal.filePathAndName;
			fServer.displayName = fServer.filePathAndName;
			fDlna.displayName = "Media Server";
			mFileInfoArray.add(fLocal);

			if (!m_apEnabled) { // in AP mode, the phone cannot reach the file server
				mFileInfoArray.add(fServer);
			}

			// Phone mode adds three shortcut entries; the "dummy" path is never opened, and their
			// fileType tells the click handler which view to show.
			if (mIsDongle == false) {
				FileInfo fGallery = new FileInfo("dummy", false);
				fGallery.fileType = zkFileType.ZK_FT_LIST_MEDIA_PHOTO;
				fGallery.displayName = getString(R.string.photo_gallery);
				mFileInfoArray.add(fGallery);

				fGallery = new FileInfo("dummy", false);
				fGallery.fileType = zkFileType.ZK_FT_LIST_MEDIA_VIDEO;
				fGallery.displayName = getString(R.string.video_gallery);
				mFileInfoArray.add(fGallery);

				fGallery = new FileInfo("dummy", false);
				fGallery.fileType = zkFileType.ZK_FT_LIST_BOOKMARKS;
				fGallery.displayName = getString(R.string.bookmarks);
				mFileInfoArray.add(fGallery);
			}
		} else {
			// On reuse only the title is restored, and the same list is pushed onto the stacks
			// again.
			mCurrentDirView.setText(mCurrentDirText);
		}

		mFileAdapter.setFiles(mFileInfoArray);
		mFileInfoArrayStack.add(mFileInfoArray); // save the current menu onto
													// stack
		mCurrentDirTextStack.add(mCurrentDirText);
		mGrid = FileInfo.bindFiles(this, mGrid, mFileAdapter);
	}

	/**
	 * Uses the system picker unless the gallery was disabled in settings, in which case the own
	 * list is built from MediaStore.
	 */
	public void showMediaPhoto() {
		if (mWithoutGallery == false) { // use media gallery
			Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, mSelectImageCode);
		} else {
			Log.v("ZK", "showMediaPhotoWithoutGallary");
			showMediaPhotoWithoutGallary();
		}
	}
	
	/**
	 * Same choice as showMediaPhoto; here a failure to start the picker is caught and logged.
	 */
	public void showMediaVideo() {
		if (mWithoutGallery == false) {
			Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			try {
				startActivityForResult(i, mSelectVideoCode);
			} catch (Exception e) {
				Log.v("ZK", e.toString());
			}
		} else {
			showMediaVideoOwn();
		}
	}

	/**
	 * Lists every external image as a FileInfo with both its file path and its content URI.
	 */
	public void showMediaPhotoWithoutGallary() {
		mCurrentDirText = " " + getString(R.string.photo_gallery);
		mCurrentDirView.setText(mCurrentDirText);

		mFileInfoArray = new ArrayList<FileInfo>();
		// In dongle mode the gallery becomes the root of navigation; phone mode pushes it above
		// the existing lists.
		if (mIsDongle) {
			mFileInfoArrayStack = new ArrayList<ArrayList<FileInfo>>();
			mCurrentDirTextStack = new ArrayList<String>();
		}
		
		String[] projectionID = { MediaStore.Images.ImageColumns._ID };
		String[] projectionDATA = { MediaStore.Images.ImageColumns.DATA };

		String selection = "";
		String[] selectionArgs = null;

		// managedQuery ties the cursor to the activity lifecycle; only the _ID column is fetched
		// here, and the path comes from a second query per row.
		mCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projectionID, // projection
				selection, // selection
				selectionArgs, // selectionArgs
				null);
		if (mCursor != null) {
			int columnIndex = mCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);

			for (int i = 0; i < mCursor.getCount(); i++) {
				mCursor.moveToPosition(i);
				int imageID = mCursor.getInt(columnIndex);

				Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(imageID));
				String url = uri.toString();

				// A per-item query for the DATA column; rows that do not return exactly one result
				// are skipped, and each cursor is closed.
				Cursor mediaCursor = getContentResolver().query(uri, projectionDATA, null, null, null);
				if (mediaCursor != null && (mediaCursor.getCount() == 1)) {
					mediaCursor.moveToFirst();
					int cIndex = mediaCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					String filePath = mediaCursor.getString(cIndex);

					FileInfo mediaInfo = new FileInfo(filePath, false);
					mediaInfo.fileType = zkFileType.ZK_FT_MEDIA_PHOTO;
					mediaInfo.uri = url;
					mFileInfoArray.add(mediaInfo);

				}
				if (mediaCursor != null)
					mediaCursor.close();
			}

			// If the main query returns null, nothing is pushed or bound and the view stays as it
			// was.
			mFileAdapter.setFiles(mFileInfoArray);
			mFileInfoArrayStack.add(mFileInfoArray); // save the current menu onto
														// stack
			mCurrentDirTextStack.add(mCurrentDirText);
			mGrid = FileInfo.bindFiles(this, mGrid, mFileAdapter);
		}
	}

	/**
	 * Video counterpart of showMediaPhotoWithoutGallary, with the same two-query lookup and stack
	 * handling.
	 */
	public void showMediaVideoOwn() {
		mCurrentDirText = " " + getString(R.string.video_gallery);
		mCurrentDirView.setText(mCurrentDirText);

		mFileInfoArray = new ArrayList<FileInfo>();
		if (mIsDongle) {
			mFileInfoArrayStack = new ArrayList<ArrayList<FileInfo>>();
			mCurrentDirTextStack = new ArrayList<String>();
		}

		String[] projectionID = { MediaStore.Video.VideoColumns._ID };
		String[] projectionDATA = { MediaStore.Video.VideoColumns.DATA };

		String selection = "";
		String[] selectionArgs = null;

		mCursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				projectionID, // projection
				selection, // selection
				selectionArgs, // selectionArgs
				null);
		if (mCursor != null) {
			int columnIndex = mCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID);

			for (int i = 0; i < mCursor.getCount(); i++) {
				mCursor.moveToPosition(i);
				int videoID = mCursor.getInt(columnIndex);

				Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Integer.toString(videoID));
				String url = uri.toString();

				Cursor mediaCursor = getContentResolver().query(uri, projectionDATA, null, null, null);
				if (mediaCursor != null && (mediaCursor.getCount() == 1)) {
					mediaCursor.moveToFirst();
					int cIndex = mediaCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
					String filePath = mediaCursor.getString(cIndex);

					FileInfo mediaInfo = new FileInfo(filePath, false);
					mediaInfo.fileType = zkFileType.ZK_FT_MEDIA_VIDEO;
					mediaInfo.uri = url;
					mFileInfoArray.add(mediaInfo);

				}
				if (mediaCursor != null)
					mediaCursor.close();
			}

			mFileAdapter.setFiles(mFileInfoArray);
			mFileInfoArrayStack.add(mFileInfoArray); // save the current menu onto
														// stack
			mCurrentDirTextStack.add(mCurrentDirText);
			mGrid = FileInfo.bindFiles(this, mGrid, mFileAdapter);
		}
	}

	/**
	 * Lists browser bookmarks as HTML entries carrying title, URL and favicon bytes.
	 */
	public void showBrowserBookmarks() {
		mCurrentDirText = " " + getString(R.string.bookmarks);
		mCurrentDirView.setText(mCurrentDirText);

		mFileInfoArray = new ArrayList<FileInfo>();
		if (mIsDongle) {
			mFileInfoArrayStack = new ArrayList<ArrayList<FileInfo>>();
			mCurrentDirTextStack = new ArrayList<String>();
		}
		
		String[] projection = new String[] { Browser.BookmarkColumns.TITLE, Browser.BookmarkColumns.URL,
				Browser.BookmarkColumns.BOOKMARK, // "bookmark" or "visits"
				Browser.BookmarkColumns.FAVICON };

		mCursor = managedQuery(Browser.BOOKMARKS_URI, projection, null, null, null);

		if (mCursor != null) {
			int titleIdx = mCursor.getColumnIndex(Browser.BookmarkColumns.TITLE);
			int urlIdx = mCursor.getColumnIndex(Browser.BookmarkColumns.URL);
			int isBookmarkIdx = mCursor.getColumnIndex(Browser.BookmarkColumns.BOOKMARK);
			int iconIdx = mCursor.getColumnIndex(Browser.BookmarkColumns.FAVICON);
			for (int i = 0; i < mCursor.getCount(); i++) {
				mCursor.moveToPosition(i);
				// A BOOKMARK value other than "0" marks a saved bookmark; history rows with "0"
				// are skipped.
				String bm = mCursor.getString(isBookmarkIdx);
				Log.v("ZK", "bm = " + bm);
				if (!bm.equals("0")) {
					String title = mCursor.getString(titleIdx);
					String url = mCursor.getString(urlIdx);
					FileInfo webPage = new FileInfo(url, false);
					webPage.fileType = zkFileType.ZK_FT_HTML;
					webPage.isLocal = false;
					webPage.displayName = title;
					webPage.icon_data = mCursor.getBlob(iconIdx);
					mFileInfoArray.add(webPage);
				}
			}

			mFileAdapter.setFiles(mFileInfoArray);
			mFileInfoArrayStack.add(mFileInfoArray); // save the current menu onto
														// stack
			mCurrentDirTextStack.add(mCurrentDirText);
			mGrid = FileInfo.bindFiles(this, mGrid, mFileAdapter);
		}
	}

	/**
	 * Lists one local directory, with an up entry unless the path is "/", and pushes it onto the
	 * stacks.
	 */
	public void listLocalDir(String path) {
		mFileInfoArray = new ArrayList<FileInfo>();
		File fDir = new File(path);
		// listFiles returns null for an unreadable path or a non-directory, leaving only the up
		// entry.
		File[] dirList = fDir.listFiles();

		String strUpperDir = FileInfo.upperDir(path);
		if (path.equals("/") == false) {
			FileInfo fUpper = new FileInfo(strUpperDir, true);
			fUpper.displayName = getString(R.string.dir_up);
			mFileInfoArray.add(fUpper);
		}
		
		mCurrentDirText = " " + path;
		mCurrentDirView.setText(mCurrentDirText);

		if (dirList != null) {
			for (int i = 0; i < dirList.length; ++i) {
				FileInfo fLocal = new FileInfo(dirList[i].toString(), dirList[i].isDirectory());
				// Skipped are entries FileInfo typed as a directory that are not one, unknown
				// types and index files.
				if ((fLocal.fileType == zkFileType.ZK_FT_DIR && dirList[i].isDirectory() == false)
					|| (fLocal.fileType == zkFileType.ZK_FT_UNKNOWN)
					|| (fLocal.fileType == zkFileType.ZK_FT_INDEX)) {
					// skip unsupported entries
				} else {
					Log.v("ZK", "localfile = " + fLocal.filepath + "   " + fLocal.filename);
					mFileInfoArray.add(fLocal);
				}
			}
		}
		mFileAdapter.setFiles(mFileInfoArray);
		mFileInfoArrayStack.add(mFileInfoArray); // save the current menu onto
													// stack
		mCurrentDirTextStack.add(mCurrentDirText);

		mGrid = FileInfo.bindFiles(this, mGrid, mFileAdapter);
	}

	/**
	 * Called by DownloadFile with the parsed server listing; it closes the progress dialog and
	 * pushes the listing as a new level.
	 */
	public void receiveIndexCallback(ArrayList<FileInfo> fileInfoArray) {
		if (mProgressBar != null) {
			mProgressBar.dismiss();
		}
		
		mFileInfoArray = fileInfoArray;
		mFileAdapter.setFiles(mFileInfoArray);
		mFileInfoArrayStack.add(mFileInfoArray); // save the current menu onto
													// stack

		mGrid = FileInfo.bindFiles(this, mGrid, mFileAdapter);
		// The title comes from mIsdlna, which getServerFileList set before starting the download.
		if (!mIsdlna)
			mCurrentDirText = " " + m_fileServer;
		else {
			mCurrentDirText = " Media Server";
		}
		mCurrentDirTextStack.add(mCurrentDirText);
		mCurrentDirView.setText(mCurrentDirText);
	}

	/**
	 * Pops one level if there are at least two. For example, with stack [root, A, B], count 3
	 * shows A at index 1 and removes B at index 2; with only root it returns false and onKeyDown
	 * decides.
	 */
	private boolean showLastFileList() {
		boolean shown = false;
		if (mFileInfoArrayStack != null) {
			int count = mFileInfoArrayStack.size();
			if (count > 1) {
				mFileInfoArray = mFileInfoArrayStack.get(count - 2);
				mFileInfoArrayStack.remove(count - 1);
				mFileAdapter.setFiles(mFileInfoArray);
				mGrid = FileInfo.bindFiles(this, mGrid, mFileAdapter);

				mCurrentDirText = mCurrentDirTextStack.get(count - 2);
				mCurrentDirTextStack.remove(count - 1);
				mCurrentDirView.setText(mCurrentDirText);

				shown = true;
			}
		}
		return shown;
	}

	/**
	 * Opens a downloaded file from filepath plus filename through startApp; any exception, such as
	 * no app for the type, becomes a toast.
	 */
	public void receiveFileCallback(FileInfo fi) {
		if (mProgressBar != null) {
			mProgressBar.dismiss();
		}
		Log.v("ZK", "receiveFileCallback : " + fi.filepath + fi.filename);

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			File file = new File(fi.filepath + fi.filename);
			intent.setDataAndType(Uri.fromFile(file), fi.intentType());
			if (FileInfo.isActivityAvailable(this, fi.intentPackageName(), fi.intentActivityName()))
				intent.setClassName(fi.intentPackageName(), fi.intentActivityName());
			startApp(this, intent);
		} catch (Exception e) {
			Log.e("ZK", "exception: " + e.getMessage());
			Log.e("ZK", "exception: " + e.toString());
			Toast.makeText(this, "No Application to open this file type.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The dialog is created on the first update and reused; cancelling it also cancels the current
	 * DownloadFile unless it has already finished.
	 */
	public void onProgressUpdate(int percent) {
		if (mProgressBar == null) {
			mProgressBar = new ProgressDialog(this);
			mProgressBar.setCancelable(true);
			mProgressBar.setMessage("File downloading ...");
			mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressBar.setProgress(0);
			mProgressBar.setMax(100);
			mProgressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					Log.v("ZK", "User cancelled download");
					mProgressBar.dismiss();
					if (mDownloadFile != null) {
						if (mDownloadFile.getStatus() == AsyncTask.Status.FINISHED) {
							Log.v("ZK", "task finished");
						} else if (mDownloadFile.cancel(true) == false) {
							Log.v("ZK", "Cannot cancel task");
						} else {
							Log.v("ZK", "Cancel task ok");
						}
					}
				}
			});
		}

		mProgressBar.setProgress(percent);
		mProgressBar.show();
	}

	/**
	 * Closes any progress dialog and shows the failure text from DownloadFile.
	 */
	public void onDownloadFail(String mesg) {
		if (mProgressBar != null) {
			mProgressBar.dismiss();
		}
		Toast.makeText(this, mesg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Each call creates a new task and replaces mDownloadFile, so the progress dialog's cancel
	 * acts on the latest download; it returns true in every case.
	 */
	public boolean downloadFile(String fileName, String fileType, String fileSize) {
		mDownloadFile = new DownloadFile(this);
		mDownloadFile.execute(fileName, fileType, fileSize);
		return true;
	}

	/**
	 * Starts download of the index list from a file server or media-server URL; the result arrives
	 * in receiveIndexCallback.
	 */
	public void getServerFileList(String serverUrl) {
		Toast.makeText(this, "Getting file list from server....", Toast.LENGTH_LONG).show();
		mDownloadFile = new DownloadFile(this);
		if (serverUrl.startsWith(m_dlna) == true) {
			mIsdlna = true;
			// The URL is cut at the first space from the end of the prefix on; with no space it
			// keeps all but the last character.
			int pos = serverUrl.indexOf(' ', m_dlna.length() - 1);
			if (pos == -1)
				pos = serverUrl.length() - 1;
			String url = serverUrl.substring(0, pos);

			mDownloadFile.execute(url + FileInfo.serverListFilename, zkFileType.ZK_FT_INDEX.toString(), "0");
		} else {
			mIsdlna = false;
			String url = serverUrl + FileInfo.serverListFilename;
			// Credentials from the running server take precedence; if that gives null or empty
			// text, the intent's "usr_pwd" is used, and the value is appended as the query string.
			String usrpasswd = null;
			if (mServer != null)
				usrpasswd = mServer.getusr_passwd();
			if (usrpasswd == null || usrpasswd.length() == 0) {
				usrpasswd = m_usr_pwd;
			}
			if (usrpasswd != null) {
				url += "?" + usrpasswd;
			}
			mDownloadFile.execute(url, zkFileType.ZK_FT_INDEX.toString(), "0");
		}
	}

	/**
	 * Returns the Wi-Fi IPv4 address, otherwise the first non-loopback IPv4 address of any
	 * interface, otherwise null.
	 */
	public String getLocalIpAddress() {
		WifiManager myWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
		int ipAddress = myWifiInfo.getIpAddress();
		String ip = Formatter.formatIpAddress(ipAddress);

		if (ip.equals("0.0.0.0")) { // Maybe in AP mode
			try {
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
							ip = inetAddress.getHostAddress();
							Log.v("ZK", "getLocalIpAddress() ip =" + ip + "END");
							return ip;
						}
					}
				}
			} catch (SocketException ex) {
				Log.e("error", ex.toString());
			}
			return null;
		} else {
			Log.v("ZK", "getLocalIpAddress() ip =" + ip + "END");
			return ip;
		}
	}

	public String getIntentRemoteIpAddress() {
		return getIntent().getStringExtra("ip");
	}

	public String getIntentFileUri() {
		return getIntent().getStringExtra("fileuri");
	}

	static final public String USERNAME = "username";
	static final public String PASSWORD = "password";
	static final public String IPADDR = "ipaddr";
	static final public String USR_PASS = "usr_pass";
	public static final String m_dlna = "http://192.168.1.103:8173/zk_ctl?";
	public static final String m_dlnaServer = "d=t";

	/**
	 * Copies the "ip" and "usr_pwd" extras into static fields, overwriting earlier values with
	 * null when absent; it returns true if either was supplied.
	 */
	private boolean getLoginIntents() {
		
		String intentIP = getIntentRemoteIpAddress();
		String intentUsrPass = getIntentRemoteInfo();
		m_remoteIP = intentIP;
		m_usr_pwd = intentUsrPass;
		return (m_remoteIP != null) || (m_usr_pwd != null);
	}

	public String getIntentRemoteInfo() {
		return getIntent().getStringExtra("usr_pwd");
	}

	/**
	 * Does nothing unless the current layout contains a myTitle view.
	 */
	private void changeTitle() {
		TextView myTitleText = (TextView) findViewById(R.id.myTitle);
		String remoteIP;
		if (myTitleText != null) {
			remoteIP = m_remoteIP;
			if (remoteIP != null)
				remoteIP = "  Remote Display IP is " + m_remoteIP;
			else
				remoteIP = "";
			if (mIsDongle) {
				myTitleText.setText("Galvevia Launcher - Device IP is " + getLocalIpAddress() + remoteIP + " mIsDongle = " + mIsDongle);
			} else {
				myTitleText.setText("Select file to send to remote display - " + m_remoteIP);
			}
		}
	}

	/**
	 * Defaults to true; onCreate clears it when a remote IP arrives in the intent.
	 */
	public boolean mIsDongle = true;
	public boolean mIsdlna = false;

	public static final String m_loginPrefFile = "loginPref.txt";
	/**
	 * Set by initZkFilesDir in onCreate and again before downloads and file listings.
	 */
	public static File m_filesDir = null;
	public static final String zkdir = "zklauncher";
	public static String m_fileServer = "http://files.example/content/";
	/**
	 * Request code shared by startApp, stopApp and the handler, so finishActivity closes whatever
	 * viewer was launched last.
	 */
	public static final int mActivityRequestCode = 2;
	public static boolean mWithoutGallery = false;
	/**
	 * Request codes that onActivityResult uses to tell image picks from video picks.
	 */
	public static final int mSelectImageCode = 4;
	public static final int mSelectVideoCode = 5;
	public static String m_usr_pwd = null;
	public static String m_remoteIP = null;
	public static String m_cmdGetIP = "getip";
	public static String m_cmdEnableAP = "enableAP";
	public static String m_cmdDisableAP = "disableAP";
	/**
	 * Set by taskFinishCallback; when true, the root list hides the file-server entry and
	 * SmartShow shows the launcher's own SSID.
	 */
	public static boolean m_apEnabled = false;
	public static String m_randSSID = null;
	public static int first_time = 1;
	public static final String zkapid = "ZKdisplay_";
	public static final boolean mUseOwnApp = false;
	public static final boolean mUseFileProvider = false;
	
	private GridView mGrid;
	private LauncherServer mServer;
	private FileAdapter mFileAdapter;
	private ArrayAdapter<Application> mAppArrayAdapter;
	/**
	 * These lists and stacks are static, so they outlive an activity instance; InitUI reuses
	 * mFileInfoArray when it is not null.
	 */
	private static ArrayList<FileInfo> mFileInfoArray;
	private TextView mCurrentDirView;
	public Cursor mCursor;
	private ProgressDialog mProgressBar;
	private RadioGroup mButtonGroup;
	private RadioButton mAppButton, mSmartshowButton, mFileButton, mVideoButton, mPhotoButton, mDocButton, mSetButton;
	private static String mCurrentDirText = "";
	private DownloadFile mDownloadFile;
	private boolean mCustomTitleSupported;
	private static ArrayList<ArrayList<FileInfo>> mFileInfoArrayStack;
	private static ArrayList<String> mCurrentDirTextStack;
	/**
	 * Static so the static stopApp can read it.
	 */
	private static boolean mPaused;
	private Handler mMessageHandler;
	private AsyncTaskZk mGetIPAsyncTask, msetAPModeTask;
	private BroadcastReceiver mReceiver;
	private ImageButton m_backBtn;
	private ImageButton m_homeBtn;
	private ImageButton m_menuBtn;
	private ImageButton m_mirrorBtn;
	private ImageButton m_padBtn;
	private ImageButton m_showBtn;
	private Vibrator myVib;
	
	/**
	 * Tab clicks in dongle mode; each button loads its content, and the settings button opens
	 * ZKWifiActivity.
	 */
	private class OnButtonCheckedListener implements OnClickListener {
		public void onClick(View v) {
			Log.v("ZK", "Launcher onClick");
			switch (v.getId()) {
			case R.id.radio_smartshow:
				showSmartshow();
				break;
			case R.id.radio_file:
				if (mIsDongle) {
					// The files directory is set up again before the root list is built.
					m_filesDir = FileInfo.initZkFilesDir(Launcher.this, zkdir);
				}
				initialFileView(false);
				break;
			case R.id.radio_video:
				showMediaVideo();
				break;
			case R.id.radio_photo:
				showMediaPhoto();
				break;
			case R.id.radio_set: {
				Intent wifiIntent = new Intent(Launcher.this, ZKWifiActivity.class);
				startActivity(wifiIntent);
				break;
			}
			default:
				break;
			}
		}
	}

	private class OnButtonCheckedChangeListener implements OnCheckedChangeListener {
		/**
		 * Shows the app grid for the apps button; any other selection binds an empty adapter so no
		 * app icons remain behind other views.
		 */
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			Log.v("ZK", "Launcher onCheckedChanged");
			if (mAppButton != null && checkedId == mAppButton.getId()) {
				mCurrentDirText = " " + getString(R.string.apps);
				mCurrentDirView.setText(mCurrentDirText);
				mGrid = Application.bindApplicationArray(Launcher.this, mGrid, mAppArrayAdapter);

			} else {
				mGrid = Application.bindApplicationArray(Launcher.this, mGrid, new ApplicationArrayAdapter(Launcher.this, new ArrayList<Application>(0)));
			}
		}
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Handles the stop broadcast and Wi-Fi connection changes registered in InitUI.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("launcher_stop")) {
				Launcher.this.finish();
			} else if (action.equals("android.net.wifi.supplicant.CONNECTION_CHANGE")) {
				boolean connected = intent.getBooleanExtra("connected", false);
				if (connected) {
					WifiManager myWifiManager = (WifiManager) Launcher.this.getSystemService(Context.WIFI_SERVICE);

					WifiInfo myWifiInfo;
					// wait until an IP address has been assigned
					while (true) {
						myWifiInfo = myWifiManager.getConnectionInfo();
						if (myWifiInfo.getIpAddress() != 0)
							break;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					LauncherServerMessage srvMsg = new LauncherServerMessage(true);
					Message msg = Message.obtain(mMessageHandler, 0, 0, 0, srvMsg);
					mMessageHandler.sendMessage(msg);
				} else {
					WifiManager wifi = (WifiManager) Launcher.this.getSystemService(Context.WIFI_SERVICE);
					// On disconnection Wi-Fi is switched on again.
					wifi.setWifiEnabled(true);
				}
			}
		}
	}

	/**
	 * "ApPrefs" holds both the AP mode flag and the SSID, shared by the three methods below.
	 */
	private void setNetworkAPPreference(boolean enable) {
		SharedPreferences myPrefs = this.getSharedPreferences("ApPrefs", Context.MODE_WORLD_READABLE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		String pref = (enable) ? "on" : "off";
		prefsEditor.putString("APmode", pref);
		prefsEditor.commit();
	}

	private boolean getNetworkAPPreference() {
		SharedPreferences myPrefs = this.getSharedPreferences("ApPrefs", Context.MODE_WORLD_READABLE);
		String pref = myPrefs.getString("APmode", null);

		// A missing value counts as on, so on the first start the access point is attempted.
		return pref == null || pref.equals("off") == false;
	}

	/**
	 * Reuses the stored SSID or creates and stores a new one, so the name stays the same across
	 * restarts; it returns true in every case.
	 */
	private boolean setWiFiAPSSID() {
		SharedPreferences myPrefs = this.getSharedPreferences("ApPrefs", Context.MODE_WORLD_READABLE);
		String pref = myPrefs.getString("APSSID", null);

		if (pref != null) {
			m_randSSID = pref;
		} else {
			Random ra = new Random();
			// nextInt(99999) gives 0 to 99998, so a draw of 4217 produces zkapid followed by
			// "4217".
			int randi = ra.nextInt(99999);
			m_randSSID = zkapid + Integer.toString(randi);
			Log.v("ZK", "setWiFiAPSSID - m_randSSID = " + m_randSSID);
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			prefsEditor.putString("APSSID", m_randSSID);
			prefsEditor.commit();
		}
		return true;
	}

	/**
	 * Receives AsyncTaskZk results, with the command string identifying the request.
	 */
	public void taskFinishCallback(String command, String result) {
		if (command.equals(m_cmdGetIP)) {
			if (result != null) {
				showSmartshow();
			}
		} else if (command.equals(m_cmdEnableAP)) {
			// The result is compared to the enabled-state value as text; on a match the server is
			// started here, since onCreate skipped it in AP mode.
			if (result.equals(Integer.toString(ZKWifiAP.WIFI_AP_STATE_ENABLED))) {
				m_apEnabled = true;
				try {
					mServer = new LauncherServer(8082, new File("/", "."), mIsDongle, mMessageHandler, this);
				} catch (IOException e) {
					Log.v("ZK", "LauncherServer failed to start because of " + e.toString());
				}
			} else {
				m_apEnabled = false;
			}
			// SmartShow is refreshed whether or not the access point came up, so the entry
			// reflects m_apEnabled.
			showSmartshow();
		}
	}

	/**
	 * Handles the phone-mode toolbar; each action gives 50 ms of vibration feedback.
	 */
	public void onClick(View v) {
		if (mIsDongle == true)
			return; // In dongle mode, we use soft button
		
		switch (v.getId()) {
		case R.id.buttonBack:{ //back
			// Back behaves like the hardware key, popping a list level or leaving through remote
			// control.
			onKeyDown(KeyEvent.KEYCODE_BACK, 
					new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			myVib.vibrate(50);
			break;
		}
		case R.id.buttonHome:{ //home
			// Home and menu send an HTTP request to port 8173 of the remote display through
			// DownloadFile as ZK_FT_HTTPREQUEST, passing the key value as given.
			String serverUrl = "http://" + m_remoteIP + ":8173/zk_ctl?k=65360";
			downloadFile(serverUrl, zkFileType.ZK_FT_HTTPREQUEST.toString(), "100");
			myVib.vibrate(50);
			break;
		}
		case R.id.buttonMenu:{ //menu
			String serverUrl = "http://" + m_remoteIP + ":8173/zk_ctl?k=65470";
			downloadFile(serverUrl, zkFileType.ZK_FT_HTTPREQUEST.toString(), "100");
			myVib.vibrate(50);
			break;
		}
		case R.id.buttonMirror:{
			// Mirror and pad both start remote control, differing only in the boolean passed.
			FileInfo.startRemoteControl(this, false);
			myVib.vibrate(50);
			break;
		}
		case R.id.buttonPad:{
			FileInfo.startRemoteControl(this, true);
			myVib.vibrate(50);
			break;
		}
		case R.id.buttonShow:{
			// The show button only vibrates.
			myVib.vibrate(50);
			break;
		}
		default:
			break;
		}
	}
}
