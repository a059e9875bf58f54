package com.galvevia.launcher;

import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the index (loginXML.php) that the file server gives for one of its folders:
 *
 * <list>
 *   <file name="holiday" type="fdir" />
 *   <file name="beach.jpg" type="jpg" size="52311" />
 * </list>
 *
 * type is the entry's file extension, "fdir" for a folder; size, in bytes, may be left out. Each
 * entry's URL is the server folder (ending in '/') plus its name.
 */
public class ParseXmlFile {

	String m_serverPath;
	String m_indexFile;

	ParseXmlFile(String serverPath, String indexFile)
	{
		m_serverPath = serverPath;
		m_indexFile = indexFile;
	}

	/**
	 * A missing or badly formed index gives an empty list.
	 */
	public ArrayList<FileInfo> getFileInfoArray()
	{
		ArrayList<FileInfo> fileInfoArray = new ArrayList<FileInfo>();
		try {
			NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(m_indexFile)).getElementsByTagName("file");

			for (int i = 0; i < entries.getLength(); i++)
			{
				Element entry = (Element) entries.item(i);
				String name = entry.getAttribute("name");
				String type = entry.getAttribute("type");
				FileInfo fi;
				if (type.equals("fdir"))
				{
					// a remote folder, listed from <folder URL>loginXML.php by both click handlers
					fi = new FileInfo(m_serverPath + name, type, true);
					fi.fileType = FileInfo.zkFileType.ZK_FT_WEB_DIR;
				}
				else
				{
					fi = new FileInfo(m_serverPath + name, type, false);
					if (entry.getAttribute("size").length() > 0)
						fi.size = Integer.parseInt(entry.getAttribute("size"));
				}
				fileInfoArray.add(fi);
			}
		} catch (Exception e) {
			Log.e("ZK", "index " + m_indexFile + " not read: " + e.toString());
		}
		return fileInfoArray;
	}
}
