package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.migration.AdaptiveMigrationFactory;
import com.melvaza.livesite.runtime.model.page.RuntimeContainer;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * PageConverter provides the api for converting an xml document to a
 * Page or one of its prerendered and preview forms, and a Page back to xml.
 *
 */
public final class PageConverter extends RuntimePageConverter
{

   /**
    * Private; this class only has static methods.
    */
   private PageConverter()
   {
   }

   /**
    * convertXMLToPage fills containerVector and componentHash as out-parameters, and they are then
    * handed to the page. This form passes false, while both preview forms pass true.
    */
   public static PreRenderedPage convertXMLToPreRenderedPage( PrerenderingContext rc, String xml, String vPath )
   {
      List<RuntimeContainer> containerVector = new ArrayList<RuntimeContainer>();
      Hashtable componentHash = new Hashtable();
      Element root = Dom4jUtils.newDocument(xml).getRootElement();
      // The migrated element replaces the parsed root. Both the page properties and the module are
      // then read from it.
      root = AdaptiveMigrationFactory.migrate(root);

      PageProperties pageProperties = RuntimePageConverter.convertXMLToPage( containerVector, componentHash, root, false );
      return new PreRenderedPage( rc, pageProperties, containerVector, componentHash, vPath, getModuleFromXML(root));
   }

   public static PreviewPage convertXMLToPreviewPage( PreviewRequestContext rc, String xml, String vPath )
   {
      List<RuntimeContainer> containerVector = new ArrayList<RuntimeContainer>();
      Hashtable componentHash = new Hashtable();
      Element root = Dom4jUtils.newDocument(xml).getRootElement();
      root = AdaptiveMigrationFactory.migrate(root);
      PageProperties pageProperties = RuntimePageConverter.convertXMLToPage( containerVector, componentHash, root, true );

      return new PreviewPage( rc, pageProperties, containerVector, componentHash, vPath, false, getModuleFromXML(root) );
   }

   /**
    * Method will take an xml document and convert it to an empty preview page object.
    *
    * @param xml   The document in xml format.
    * @param rc    The preview request context we need to turn the page over to.
    *
    * @return the EmptyPreviewPage object based on the supplied xml.
    */
   public static PreviewPage convertXMLToEmptyPreviewPage( PreviewRequestContext rc, String xml, String vPath )
   {
      List<RuntimeContainer> containerVector = new ArrayList<RuntimeContainer>();
      Hashtable components = new Hashtable();
      Element root = Dom4jUtils.newDocument(xml).getRootElement();
      root = AdaptiveMigrationFactory.migrate(root);
      PageProperties pageProperties = RuntimePageConverter.convertXMLToPage( containerVector, components, root, true );

      // This differs from convertXMLToPreviewPage only in the true flag passed to PreviewPage.
      return new PreviewPage( rc, pageProperties, containerVector, components, vPath, true, getModuleFromXML(root) );
   }

   /**
    * Returns a built Page object from the specified xml.
    * @param xml                   The page xml to convert.
    * @return                      The built Page object.
    */
   public static Page convertXMLToPage( String xml )
   {
      // Builds the editable Page model through Page.parse, not through the runtime container and
      // component lists.
      Element root = Dom4jUtils.newDocument(xml).getRootElement();
      root = AdaptiveMigrationFactory.migrate(root);
      Page page = new Page();
      page.parse( root );

      return page;
   }

   public static String convertPageToXML( Page page )
   {
      Document pageDoc = DocumentHelper.createDocument(page.toElement());
      // Adjacent text nodes are merged before the document is serialized.
      pageDoc.normalize();
      return Dom4jUtils.toString(pageDoc);
   } 
}
