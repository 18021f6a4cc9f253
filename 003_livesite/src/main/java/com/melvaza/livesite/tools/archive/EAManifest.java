package com.melvaza.livesite.tools.archive;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.util.NodeHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleVariableContext;
import org.xml.sax.SAXException;

/**
 * Holds one parsed EA manifest. tagFile copies each ExtendedAttribute Name/Value pair listed for a
 * path onto that file, remapping taxonomy node ids through mIdMap when one is set.
 */
public class EAManifest
{
  private SAXReader mSaxReader = null;
  private Document mDocument = null;
  
  /// An Id Map for remapping taxonomy node ID's
  protected IdMap mIdMap = null;

  public void parse(String manifestpath) throws DocumentException
  {
    File xmlfile = new File(manifestpath);
    mSaxReader = createReader();
    // Each parse replaces the previously loaded document.
    mDocument = mSaxReader.read(xmlfile);    
  }

  public boolean parse(ZipFile zip, String manifestpath) throws DocumentException, IOException
  {
    ZipEntry manifest = zip.getEntry(manifestpath);
    // A missing entry returns false and leaves any earlier document in place.
    if(manifest == null)
    {
      return false;
    }
    InputStream in = zip.getInputStream(manifest);
    try
    {
      mSaxReader = createReader();
      mDocument = mSaxReader.read(in);
    }
    finally
    {
      in.close();
    }
    return mDocument != null;
  }

  /**
   * Creates a reader that does not resolve external entities or DTDs.
   */
  private static SAXReader createReader()
  {
    // Entities and DTDs are not resolved, so reading a manifest does not pull in other files or
    // URLs.
    SAXReader reader = new SAXReader();
    try
    {
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch(SAXException e)
    {
      // parser does not support these features; keep its defaults
    }
    return reader;
  }
  
  public int tagFile(String vpath, CSArea area)
  {
    // the path is passed as a variable so quotes in it cannot alter the expression
    XPath eaxpath = DocumentHelper.createXPath("//File[Path=$vpath]/Metadata/ExtendedAttribute");
    SimpleVariableContext variables = new SimpleVariableContext();
    variables.setVariableValue("vpath", vpath);
    eaxpath.setVariableContext(variables);
    List ealist = eaxpath.selectNodes(mDocument);    

    try
    {
      // With no matches the area is never touched, so a path absent from the manifest costs no
      // file lookup.
      if(ealist.size() > 0)
      {
        System.out.println("Found " + ealist.size() + " EAs for vpath " + vpath);
        CSAreaRelativePath cspath = new CSAreaRelativePath( vpath );
        CSFile file =  area.getFile(cspath);

        Iterator eaiter = ealist.iterator();

        while(eaiter.hasNext())
        {
          Node eanode = (Node) eaiter.next();
          Node namenode =  eanode.selectSingleNode("Name");
          Node valuenode =  eanode.selectSingleNode("Value");

          // An EA lacking Name or Value is skipped but still counts toward the returned size.
          if(namenode == null)
          {
            System.out.println("ERROR: No Name node found for vpath " + vpath + "in EA Manifest");
            continue;
          }
          if(valuenode == null)
          {
            System.out.println("ERROR: No Value node found for vpath " + vpath + "in EA Manifest");
            continue;
          }

          String name = namenode.getText();
          String value = valuenode.getText();
          
          if(mIdMap != null)
          {
            value = remapEA(name, value);
          }
          
          System.out.println("Applying EA name: " + name + ", value: " + value + " to file " + vpath);
          // The cast requires the path to resolve to a simple file, not a directory.
          NodeHelper.setStringEA( (CSSimpleFile) file, name, value);
        }
      }
    } catch(CSException e)
    {
      // A CSException stops tagging for this path, but the full match count is still returned.
      System.err.println("CS Exception opening file" + vpath);
      e.printStackTrace();
    }  

    return ealist.size();
  }
  
  /**
   * If the EA is a TAXNODE EA, then check Id Map to see if the ids referenced in the EA need remapping.
   * Each EA contains a Node ID that may have been remapped to a new NodeID.
   * This method parses and replaces those Ids.
   * 
   * If the EA is not a TAXNODE EA, then just return the passed in value.
   * 
   * Also, if the IdMap is null, then just return original value.
   * 
   * @param eaname the EA name
   * @param eavalue the EA value
   * @return the value with remapped node ids
   */
  private String remapEA(String eaname, String eavalue)
  {
    if( mIdMap == null )
    {
      return eavalue;
    }
    
    if(Importer.TAXNODE_EA.matcher(eaname).matches() )
    {
      // A multi-line TAXNODE value is handled one line at a time, and the result is rejoined with
      // "\n" between lines.
      Pattern p = Pattern.compile("\n");
      String [] items = p.split(eavalue);
      String retValue = "";
      for (String ealine : items)
      {
        // The separator goes before every line except the first, so the result has no trailing
        // newline.
        if(retValue.length() != 0)
        {
          retValue += "\n";
        }
        Matcher eamatcher = Importer.TAXNODE_EA_ID.matcher(ealine);

        if( eamatcher.matches() )
        {
          String nodeid = eamatcher.group(1);
          String catname = eamatcher.group(2);

          if(mIdMap.containsKey(nodeid))
          {
            String newValue = (String) mIdMap.get(nodeid);
            
            System.out.println("Remapping Taxonomy node tag from " + ealine + " to " + newValue);
            // The line is rebuilt from the new id and the category group. If the map holds 12 ->
            // 40 and the line's groups are 12 and News, it becomes "40:/News".
            retValue += newValue + ":/" + catname;            
          } else
          {
            System.out.println("Taxonomy node " + nodeid + " was not found in the nodemap, not remapping");
            retValue += ealine;
          }
        } else
        {
          retValue += ealine;
        }
      }
      return retValue;
    }
    return eavalue;
  }

  /**
   * @return the idMap
   */
  public IdMap getIdMap()
  {
    return mIdMap;
  }

  /**
   * @param idMap the idMap to set
   */
  public void setIdMap(IdMap idMap)
  {
    this.mIdMap = idMap;
  }
  
}
