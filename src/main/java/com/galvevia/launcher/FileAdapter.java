package com.galvevia.launcher;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * setFiles must be called before the list asks for rows. getCount reads mFiles directly.
 */
public class FileAdapter extends BaseAdapter {
    Context mContext;

    public FileAdapter(Context c) {
        mContext = c;
    }
	private ArrayList<FileInfo> mFiles;

    /**
     * Keeps the caller's list itself. Later changes to it show on the next redraw.
     */
    public void setFiles(ArrayList<FileInfo> inFiles) {
        mFiles = inFiles;
    }

    public int getCount() {
	    return mFiles.size();
    }

    public Object getItem(int position) {
	    return mFiles.get(position);
    }

    public long getItemId(int position) {
	    return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {        
			LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			//smart show display icon
			boolean isSmartShow = false;
			if(mFiles.get(position).fileType == FileInfo.zkFileType.ZK_FT_SMARTSHOW) {
				isSmartShow = true;
			}

			View v;
			// The layout is chosen only when inflating. A recycled view keeps whichever layout it
			// was built with.
			if (convertView == null) 
			{
					// mContext must be a Launcher, or this cast throws.
					if (((Launcher)mContext).mIsDongle) {
						if (isSmartShow) {
							v = li.inflate(R.layout.smartshowlist, null);
						} else {
							v = li.inflate(R.layout.filelist, null);
						}

					} else {
						v = li.inflate(R.layout.filelist_non_dongle, null);
					}
			}
			else 
			{
			        v = convertView;
			}
			    
			// Every one of the three layouts must define icon_text and icon_image.
			TextView tv = (TextView) v.findViewById(R.id.icon_text);
			ImageView iv = (ImageView) v.findViewById(R.id.icon_image);
			String fileName = mFiles.get(position).filename;
			String fileUrl = mFiles.get(position).uri;
			String displayName = mFiles.get(position).displayName;
			byte[] iconData = mFiles.get(position).icon_data;
			// Entries with an empty filename show their folder name instead.
			if(fileName.equals(""))
				fileName = mFiles.get(position).fileFolder();	
			
			if(displayName == null)
				tv.setText(fileName);
			else
				tv.setText(displayName);
			switch(mFiles.get(position).fileType)
			{
				case ZK_FT_HTML:
					// HTML extension - we'll use html icon unless an icon was supplied
				    if(iconData == null || iconData.length == 0)
				    {
					    iv.setImageResource(R.drawable.html_icon);
				    }
				    else
				    {
				    	// decodeByteArray returns null for bytes it cannot decode, which leaves
				    	// the image empty.
				    	Bitmap icon_bitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
				        iv.setImageBitmap(icon_bitmap);
				    }
				    break;
				case ZK_FT_VIDEO:
					// video extension - we'll use video icon as of now
				    iv.setImageResource(R.drawable.video_icon);
				    break;
				case ZK_FT_AUDIO:
					// audio extension - we'll use music icon as of now
					iv.setImageResource(R.drawable.music_icon);
					break;
				case ZK_FT_PHOTO:
					// photo extension - we'll use photo icon as of now
				    iv.setImageResource(R.drawable.photo_icon);
				    break;
				case ZK_FT_PDF:
					// pdf extension - we'll use pdf icon as of now
				    iv.setImageResource(R.drawable.pdf_icon);
				    break;
				case ZK_FT_MSWORD:
					// Word extension - we'll use Word icon as of now
			        iv.setImageResource(R.drawable.msword_icon);
			        break;
				case ZK_FT_XLS:
					// Excel extension - we'll use Excel icon as of now
			        iv.setImageResource(R.drawable.excel_icon);
			        break;
				case ZK_FT_PPT:
					// PPT extension - we'll use PPT icon as of now
			        iv.setImageResource(R.drawable.ppt_icon);
			        break;
				case ZK_FT_TXT:
					// TXT extension - we'll use text icon as of now
			        iv.setImageResource(R.drawable.text_icon);
			        break;
				// The "up" entry is recognised only by a display name equal to R.string.dir_up.
				case ZK_FT_DIR:
					// directory - we'll use directory icon as of now
					if(displayName != null && displayName.equals(mContext.getString(R.string.dir_up)))
						iv.setImageResource(R.drawable.dir_up_icon);
					else
						iv.setImageResource(R.drawable.folder_icon);
					break;
				case ZK_FT_WEB_DIR:
					// web directory - we'll use web directory icon as of now
					iv.setImageResource(R.drawable.folder_web_icon);
					break;
				// For example, ".../images/media/42" gives id 42. A last segment that is not a
				// number throws NumberFormatException.
				case ZK_FT_MEDIA_PHOTO:
					// MEDIA photo - thumbnail from the media store id at the end of the uri

		            int mediaPhotoId = Integer.parseInt(fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl.length()));

		        
		    		ContentResolver cr = mContext.getContentResolver();
		            
		            Bitmap b = MediaStore.Images.Thumbnails.getThumbnail(cr, mediaPhotoId, MediaStore.Images.Thumbnails.MINI_KIND, null);
		            iv.setImageBitmap(b);
					break;
				case ZK_FT_MEDIA_VIDEO:
					// MEDIA video - thumbnail from the media store id at the end of the uri
					
			            int mediaVideoId = Integer.parseInt(fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl.length()));

			            
			    		ContentResolver cr2 = mContext.getContentResolver();
			            
			                Bitmap b2 = MediaStore.Video.Thumbnails.getThumbnail(cr2, mediaVideoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
			            iv.setImageBitmap(b2);
					break;
				case ZK_FT_LIST_MEDIA_PHOTO:					
					iv.setImageResource(R.drawable.gallery);
					break;
				case ZK_FT_LIST_MEDIA_VIDEO:					
					iv.setImageResource(R.drawable.video_icon);
					break;
				case ZK_FT_LIST_BOOKMARKS:					
					iv.setImageResource(R.drawable.bookmarks);
					break;
				case ZK_FT_SELECT_SOURCE:					
					iv.setImageResource(R.drawable.file_source_icon);
					break;
				case ZK_FT_SMARTSHOW:
					iv.setImageResource(R.drawable.smartmirror800);
					break;
				default:
					// default - we'll use acces file icon as of now
				    iv.setImageResource(R.drawable.acces_file);
				    break;				
			}
			     
		return v; //returns the view to ListView to show the Items Via CustomAdapter
	}
}
