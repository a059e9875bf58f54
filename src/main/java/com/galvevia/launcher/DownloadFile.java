/*
 * Downloads one URL in the background as an AsyncTask and reports the outcome to a
 * DownloadFileClient on the UI thread. For the HTTP-request type, doInBackground sends a bare GET
 * with 5-second timeouts and discards the body. For any other type, it streams the URL into a file
 * under the launcher's files directory and publishes percent progress. The background thread
 * records its results in fields: the success flag, the server and local FileInfo, the byte count
 * and the error text. onPostExecute reads those fields and either parses an index as XML into a
 * FileInfo list or hands back the saved file.
 */
package com.galvevia.launcher;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class DownloadFile extends AsyncTask<String, Integer, String> {

	DownloadFileClient m_client;
	boolean m_noDialog = false;
	FileInfo m_fiServer;
	FileInfo m_fiLocal;
	File m_outFile;
	URL m_URL;
	boolean m_downloadSuccess = false;
	long m_filesize;
	String m_errMesg;
	
	DownloadFile(DownloadFileClient client)
	{
		m_client = client;
	}
	
	@Override
	protected String doInBackground(String... sUrl) {
		m_downloadSuccess = false;
		m_noDialog = false;
		// sUrl[1] is the name of a FileInfo.zkFileType constant. The file branch also reads
		// sUrl[2], so callers there must pass three strings, with null meaning no length hint.
		String fileType = sUrl[1];
		m_errMesg = "";
		
		if(fileType.equals(FileInfo.zkFileType.ZK_FT_HTTPREQUEST.toString()))
		{
			//Only Http Request
			m_noDialog = true;
			try
			{

				Log.v("ZK", "DownloadFile - input uri = " + sUrl[0]);

				URL tempUrl = new URL(sUrl[0]);

				// Rebuilding through the multi-argument URI constructor quotes characters such as
				// spaces that the raw URL text may contain, so the request gets a legal URI.
				URI uri = new URI(tempUrl.getProtocol(), tempUrl.getUserInfo(), tempUrl.getHost(), 
				tempUrl.getPort(), tempUrl.getPath(), tempUrl.getQuery(), tempUrl.getRef());

				Log.v("ZK", "DownloadFile - converted uri = " + uri.toString());


				m_fiServer = new FileInfo(sUrl[0], false);
				m_fiServer.fileType = FileInfo.zkFileType.ZK_FT_HTTPREQUEST;

				// Set the time out for 5 sec				

			  HttpParams httpParameters = new BasicHttpParams();
				
		       int timeoutConnection = 5000;
		       HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		       int timeoutSocket = 5000;
		       HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		  
					
				HttpClient client = new DefaultHttpClient(httpParameters);     	
		    	HttpGet request = new HttpGet();

		    	request.setURI(uri);


		    	HttpResponse response = client.execute(request);
		    	// The body is read fully and dropped, because only the completion of the request
		    	// matters.
		    	EntityUtils.toString(response.getEntity());
		    	client.getConnectionManager().shutdown();

		    	m_downloadSuccess = true;

			}
			catch(Exception e)
			{
				Log.e("ZK", "exception: " + e.getMessage());
				Log.e("ZK", "exception: " + e.toString());
				Log.v("ZK", "http get failed - " + sUrl[0]);
				// If the exception came after m_fiServer was tagged as an HTTP request,
				// onPostExecute stays silent. If it came earlier, as with a malformed URL,
				// m_fiServer is null and the client gets onDownloadFail.
				m_errMesg += e.toString();
			}


		}
		else {
			InputStream input = null;
			OutputStream output = null;

			try {
			    m_URL = new URL(sUrl[0]);
				URI uri = new URI(m_URL.getProtocol(), m_URL.getUserInfo(), m_URL.getHost(), 
						m_URL.getPort(), m_URL.getPath(), m_URL.getQuery(), m_URL.getRef());


				
				m_URL = uri.toURL();
			    URLConnection connection = m_URL.openConnection();

			    connection.connect();
			    // this will be useful to display download percentage
			    // might be -1: server did not report the length
			    int fileLength = connection.getContentLength();
	
			    // The length comes from the server first, then from the caller's hint, then from a
			    // 500 KiB guess. For example, a reported length of -1 with a null hint gives
			    // 512000. The length only scales progress, so a larger file can push the
			    // percentage past 100.
			    if(fileLength <= 0 && sUrl[2] != null)
			    {
			    	fileLength = Integer.parseInt(sUrl[2]);
			    }
			    
			    if(fileLength <= 0)
			    	fileLength = 500*1024;
	
			    Log.v("ZK", "filelength = " + fileLength);
			    
			    
			    m_fiServer = new FileInfo(sUrl[0], false);

		        // local path for the file
			    String filePath = Launcher.m_filesDir.toString(); 
			    
			    filePath += "/" + Launcher.zkdir + "/";
			    
			    
			    //Check if it is a compatible file name
			    String filename = m_fiServer.filename;
			    // This strips a query string, so "clip.mp4?x=1" becomes "clip.mp4". The check is
			    // index > 0, so a name that starts with '?' is kept whole.
			    int index = filename.indexOf('?');
			    if(index > 0)
			    	filename = filename.substring(0, index);
			    
			    
			    int i = 0;
				int len = filename.length();
				char[] ar = filename.toCharArray();
				
				// The first character that is not an ASCII letter or digit sets i to len+1 and
				// ends the loop. For "clip.mp4", the '.' at index 4 makes i 9, which exceeds len
				// 8, so a temporary name is used. A name like "clip" keeps i equal to len.
				for(i=0; i<len; i++)
				{
					if( (ar[i] >= 'a' && ar[i] <= 'z') ||
							(ar[i] >= 'A' && ar[i] <= 'Z') ||
							(ar[i] >= '0' && ar[i] <= '9') )
					{
						continue;
					}
					else
					{
						i = len + 1;
					}
				}
			    
			    // An empty name also takes a temporary name. Types not listed below, such as video
			    // or index, fall back to tmp.mpeg.
			    if(i > len || len == 0)
			    {
				    //Need to give a temp filename
				    String useFilename = "tmp.mpeg";
				    if(sUrl[1].equals(FileInfo.zkFileType.ZK_FT_PHOTO.toString()))
				    {
				    	useFilename = "tmp.jpg";
				    }
				    else if(sUrl[1].equals(FileInfo.zkFileType.ZK_FT_AUDIO.toString()))
				    {
				    	useFilename = "tmp.mp3";
				    }
				    else if(sUrl[1].equals(FileInfo.zkFileType.ZK_FT_PDF.toString()))
				    {
				    	useFilename = "tmp.pdf";
				    }
				    else if(sUrl[1].equals(FileInfo.zkFileType.ZK_FT_PPT.toString()))
				    {
				    	useFilename = "tmp.ppt";
				    }				    
				    else if(sUrl[1].equals(FileInfo.zkFileType.ZK_FT_TXT.toString()))
				    {
				    	useFilename = "tmp.txt";
				    }
				    else if(sUrl[1].equals(FileInfo.zkFileType.ZK_FT_XLS.toString()))
				    {
				    	useFilename = "tmp.xls";
				    }
				    else if(sUrl[1].equals(FileInfo.zkFileType.ZK_FT_HTML.toString()))
				    {
				    	useFilename = "tmp.htm";
				    }				    
				    else if(sUrl[1].equals(FileInfo.zkFileType.ZK_FT_MSWORD.toString()))
				    {
				    	useFilename = "tmp.doc";
				    }		
			    	filename = useFilename;
			    }
			    
			    m_fiLocal = new FileInfo(filePath, filename);
	
	
	
				// An index fetch shows no progress. Both FileInfo objects are tagged as index so
				// that onPostExecute parses the file instead of returning it.
				if(sUrl[1].equals(FileInfo.zkFileType.ZK_FT_INDEX.toString()))
				{
					m_noDialog = true;
					m_fiServer.fileType = FileInfo.zkFileType.ZK_FT_INDEX;
					m_fiLocal.fileType = FileInfo.zkFileType.ZK_FT_INDEX;
				}	
			    	    
			
			    // download the file
			    input = new BufferedInputStream(m_URL.openStream());
	
			    
			    m_outFile = new File(m_fiLocal.filePathAndName);
			    
			    // Temporary names are reused across downloads, so an earlier file with the same
			    // name is removed before writing.
			    m_outFile.delete();
			    
			    output = new FileOutputStream(m_outFile);

			    byte data[] = new byte[1024*10];
			    long total = 0;
			    int lastProgress = 0;
			    
			    while (true) {

			    	int count = input.read(data);
	    			if(count == -1)
	    				break;
				    total += count;

	    			// publishing the progress....
					if(!m_noDialog)
					{
						// For example, 256000 bytes of a 512000-byte length gives 50. The product
						// is computed in long, and a value is published only when it rises, so
						// each percent is reported at most once.
						int curProgress = (int) (total * 100 / fileLength);
						
						if(curProgress > lastProgress)
						{
							publishProgress(curProgress); 
							lastProgress = curProgress;
						}
					}
			        output.write(data, 0, count);
					// On cancel, the partial file stays on disk and m_downloadSuccess stays false.
					// AsyncTask then calls onCancelled instead of onPostExecute.
					if(isCancelled())
					{
				    	Log.v("ZK", "Download task cancelled.");
				    	output.flush();
				    	output.close();
				    	input.close();
				        return null;					
					}
			    }
	
			    m_filesize = total;
			    
		    	output.flush();
			    output.close();
			    input.close();
			    
	
			    m_downloadSuccess = true;
			    Log.v("ZK", "downloaded " + total + " bytes");
			    
		        return null;
			} catch (Exception e) {
				Log.e("ZK", "exception: " + e.getMessage());
				Log.e("ZK", "exception: " + e.toString());
				m_errMesg = e.toString();
				if(m_URL != null)
					Log.e("ZK", "m_URL = " + m_URL.toString());
				// After a failure, no further progress is forwarded to the client.
				m_noDialog = true;
				try {
					if (output != null) output.close();
					if (input != null) input.close();
				} catch (Exception e1) {
				}
			} 
		}
				
		return null;
	}

	@Override
	protected void onPreExecute() {  
	   super.onPreExecute();

	}

	@Override
	protected void onCancelled() {  
		super.onCancelled();
		m_noDialog = true;
		   Log.v("ZK", "onCancelled");
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {  
	   super.onProgressUpdate(progress);
		   Log.v("ZK", "progress = " + progress[0]); 

		   // Progress reaches the client only for ordinary file downloads that have not failed or
		   // been cancelled.
		   if(!m_noDialog)
		   {
			   m_client.onProgressUpdate(progress[0]);
		   }
	}

	@Override
  	protected void onPostExecute(String result) {  
       super.onPostExecute(result);
	
       if(!m_downloadSuccess)
       {
    	   // A failed HTTP-request type is not reported; every other failure passes the collected
    	   // exception text.
    	   if(m_fiServer == null || m_fiServer.fileType != FileInfo.zkFileType.ZK_FT_HTTPREQUEST)
    		   m_client.onDownloadFail("Error getting file from Server : " + m_errMesg);
       }
       else
       {
    	   
    	   if(m_fiServer != null && m_fiServer.fileType == FileInfo.zkFileType.ZK_FT_INDEX)
    	   {
    		   // The index XML is parsed with the server path as its base and the saved local file
    		   // as the input.
    		   ParseXmlFile xmlParser = new ParseXmlFile(m_fiServer.filepath, m_outFile.toString());
    		   ArrayList<FileInfo> fileInfoArray = xmlParser.getFileInfoArray();
    		   
    		   m_client.receiveIndexCallback(fileInfoArray);    		   

    	   }else
    	   {
				if(m_fiServer != null && m_fiServer.fileType == FileInfo.zkFileType.ZK_FT_HTTPREQUEST)
				{
					;//HttpRequest done - just return
				}
				else
				{
					// The downloaded byte count is narrowed to int, so it wraps for files above 2
					// GiB.
					m_fiLocal.size = (int) m_filesize;
	    	   		m_client.receiveFileCallback(m_fiLocal);
				}
    	   }
       }
       
  	}

}
