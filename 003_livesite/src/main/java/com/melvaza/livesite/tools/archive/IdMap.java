package com.melvaza.livesite.tools.archive;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.dom4j.Dom4jUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Holds old-to-new taxonomy node id pairs as strings and persists them as an XML document whose
 * idmap root holds one id element per pair, with old and new attributes. writeToCSFile serializes
 * the current entries, and loadFromCSFile adds the entries read from such a file to whatever the
 * map already holds.
 */
public class IdMap extends Hashtable
{
  private static final long serialVersionUID = 1L;

  public void writeToCSFile( CSSimpleFile idMapFile )
    throws
    CSException,
    UnsupportedEncodingException,
    IOException
  {
    Document document = DocumentHelper.createDocument();
    Element root = document.addElement("idmap");
    Set ids = this.entrySet();
    Iterator it = ids.iterator();

    while (it.hasNext())
    {
      Map.Entry entry = (Map.Entry) it.next();
      Element idelement = root.addElement("id");
      // Keys and values are cast to String, so any other type in the map throws ClassCastException
      // here.
      idelement.addAttribute("old", (String)entry.getKey());
      idelement.addAttribute("new", (String)entry.getValue());
      System.out.println("IdMap contains " + (String)entry.getKey() + " -> " + (String)entry.getValue());
    }

    OutputStream csout = idMapFile.getOutputStream(true);
    try
    {
      OutputFormat format = OutputFormat.createPrettyPrint();
      XMLWriter writer = new XMLWriter(csout, format);
      writer.write(document);
      writer.close();
    }
    finally
    {
      // The CS stream is closed even when writing fails.
      csout.close();
    }
  }

  public void loadFromCSFile( CSSimpleFile idMapFile )
    throws
    CSException,
    DocumentException
  {
    InputStream in = idMapFile.getInputStream(false);

    Document document = Dom4jUtils.newDocument(in);
    List idlist = document.selectNodes("//id");
    Iterator iditer = idlist.iterator();

    while(iditer.hasNext())
    {
      Element idnode = (Element) iditer.next();
      String oldid = idnode.attributeValue("old");
      String newid = idnode.attributeValue("new");
      // A later id element with the same old value replaces an earlier one, and an element missing
      // either attribute makes put throw NullPointerException because Hashtable rejects nulls.
      this.put(oldid, newid);
    }
  }
}
