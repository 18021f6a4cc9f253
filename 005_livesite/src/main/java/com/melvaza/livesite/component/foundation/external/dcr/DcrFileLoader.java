package com.melvaza.livesite.component.foundation.external.dcr;

import com.melvaza.livesite.component.foundation.util.FileSystemUtils;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.runtime.RequestContext;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DcrFileLoader {
    private static final Log LOGGER = LogFactory.getLog(DcrFileLoader.class);

    private static final String URL_PREFIX = "$URL_PREFIX/";

    // Datum name(s)
    public static final String DATUM_DCR_PATH_SELECTOR = "DCR Content Item";

    /**
     * Takes the contents of the "DCR Content Item" datum and returns an xml 
     * document containing the contents of the file(s) it refers to.
     * 
     * @param context the request context invoking the component.
     * 
     * @return a ShowLoadedDcrs document with one DCR element per loaded file.
     */
    @SuppressWarnings("unchecked")
	public Document showLoadedDcrs(RequestContext context) {

        Document doc = Dom4jUtils.newDocument("<ShowLoadedDcrs />");

        final Object dcrDatumValue = context.getParameters().get(DATUM_DCR_PATH_SELECTOR);
        // The datum may hold a single path or a list of paths. Both are normalized into one list.
        final ArrayList dcrList = new ArrayList();
        if (null != dcrDatumValue) {
            // These are exact class checks, so a subclass or another List type is ignored. Such a
            // value, or a null one, yields an empty ShowLoadedDcrs root.
            if (dcrDatumValue.getClass()==String.class) {
                dcrList.add(dcrDatumValue);
            } else if (dcrDatumValue.getClass()==ArrayList.class) {
                dcrList.addAll((ArrayList) dcrDatumValue);
            }
        }

        int item = 0; // incremented by the for loop
        // Item is the zero-based position in the datum's order. For example, the third path gets
        // Item="2".
        for (Iterator iterator = dcrList.iterator(); iterator.hasNext(); ++item) {
            // Every list element must be a String, or the cast throws.
            final String dcrPath = (String) iterator.next();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Attempting to load DCR: [" + dcrPath + "]");
            }
            // There is no per-file error handling, so one unreadable or malformed file aborts the
            // whole result.
            String dcrContents = FileSystemUtils.getFileString(context, dcrPath);
            Document dcr = Dom4jUtils.newDocument(dcrContents);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Adding DCR to result: " + dcr.asXML());
            }
            final Element dcrElement = DocumentHelper.createElement("DCR");
            dcrElement.addAttribute("Path", dcrPath);
            dcrElement.addAttribute("Item", String.valueOf(item));
            // detach() removes the root from its parsed document. dom4j refuses to add a node that
            // still has a parent.
            dcrElement.add((dcr.getRootElement()).detach());

            doc.getRootElement().add(dcrElement);
        }
        return doc;
    }
    
    /**
     * Method used to provide an XML result of an individual DCR matching the requested content path.
     * Differs from showLoadedDcrs in that the XML returned does not have the Item attribute.
     * 
     * @param context the request context invoking the component.
     * @return a DcrList document holding the DCR or an Error element.
     */
    public Document getIndividualDcr(RequestContext context) throws Exception {
        Document doc = Dom4jUtils.newDocument("<DcrList />");

        try {
            String dcrPath;
            
            //Get the full path from 'dcrPath' entry if it exists
            dcrPath = context.getParameterString("dcrPath", "");

            if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug("Query String : "+context.getRequest().getQueryString());
                LOGGER.debug("Parameter 'dcrPath' = "+dcrPath );
            }  

            try{
                if( dcrPath==null || dcrPath.trim().length() == 0 ) {
                    // Get the Content Type
                    String dcrType = context.getParameterString("type","");
                    String dcrName = context.getParameterString("dcr","");
                    if ( LOGGER.isDebugEnabled() ) {
                        LOGGER.debug("Parameter 'type' = "+dcrType );
                        LOGGER.debug("Parameter 'dcr' = "+dcrName );
                    }

                    // Drop anything from the first ':' onwards
                    int ind = dcrName.indexOf(":");
                    // Only a colon after the first character truncates. For example,
                    // "x/templatedata/a/b:v2" becomes "x/templatedata/a/b".
                    if(ind > 0)	{
                        dcrName = dcrName.substring(0, ind);
                    }

                    // Keep the raw name if no "templatedata/" part is found
                    dcrPath = dcrName;
                    // If the marker is absent, indexOf gives -1 and substring throws. The catch
                    // below then leaves dcrPath as the value assigned just above.
                    dcrPath = dcrName.substring(dcrName.indexOf("templatedata/"));

                    if( LOGGER.isDebugEnabled() )
                        LOGGER.debug("Fetching dcr = "+dcrPath );
                }
                else {
                    // Everything before "templatedata/" is dropped, so "/a/b/templatedata/t/x"
                    // becomes "templatedata/t/x". If the marker is absent, the catch leaves the
                    // parameter value unchanged.
                    dcrPath = dcrPath.substring(dcrPath.indexOf("templatedata/"));
                    if( LOGGER.isDebugEnabled() )
                        LOGGER.debug("Fetching dcr = "+dcrPath );
                }
            }catch(Exception e){
                LOGGER.error("Error getting the DCR path : ",e);
            }

            // Get the DCR Content
            String dcrContents = hasParentSegment(dcrPath) ? null : FileSystemUtils.getFileString(context, dcrPath);		

            // Create Structure of XML Response
            if( dcrContents != null ){
                Document dcr = Dom4jUtils.newDocument(dcrContents);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Adding DCR to result: " + dcr.asXML());
                }

                final Element dcrElement = DocumentHelper.createElement("Dcr");
                dcrElement.addAttribute("Path", dcrPath);
                dcrElement.add((dcr.getRootElement()).detach());

                doc.getRootElement().add(dcrElement);
            }else{
                final Element errorElement = DocumentHelper.createElement("Error");
                errorElement.addAttribute("Details", "Error in getIndividualDcr Method: Could not load DCR XML: " + dcrPath);
                doc.getRootElement().add(errorElement);
                LOGGER.error("Error in getIndividualDcr Method: Could not load DCR XML: " + dcrPath);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed. An Error element is added if the document holds no result yet.
            LOGGER.error("Error in getIndividualDcr Method",e);
            if (doc.getRootElement().elements().isEmpty()) {
                final Element errorElement = DocumentHelper.createElement("Error");
                errorElement.addAttribute("Details", "Error in getIndividualDcr Method: Could not load DCR XML");
                doc.getRootElement().add(errorElement);
            }
        }

        return doc;
    }

    private static boolean hasParentSegment(String path) {
        if (path == null) {
            return false;
        }
        // Backslashes count as separators and segments are trimmed, so "a\ .. \b" is detected. A
        // null path returns false.
        for (String segment : path.replace('\\', '/').split("/")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }
}
