/*
 * Callbacks DownloadFile makes on the UI thread with an index list, a saved file, percent progress
 * or failure text.
 */
package com.galvevia.launcher;

import java.util.ArrayList;

public interface DownloadFileClient {

	public void receiveIndexCallback(ArrayList<FileInfo> fi_array);
	public void receiveFileCallback(FileInfo fiFile);
	public void onProgressUpdate(int percent);
	public void onDownloadFail(String message);
}
