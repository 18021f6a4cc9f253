/*
 * Wraps one XSLT stylesheet held as text and runs it over dom4j documents or XML files, returning
 * either a new dom4j document or a serialized string. Each transform call parses the stored text
 * anew with a SAX reader and builds a Xalan transformer. It then applies the output settings held
 * in the instance fields through setOutputProperties, and wraps any failure in a RuntimeException
 * whose message carries the stylesheet and the input. The output fields are plain mutable state,
 * so setters must be called before a transform to take effect. The two cached admin stylesheets
 * are shared by every caller of their static getters.
 */
package com.melvaza.livesite.common.xml;

import com.melvaza.livesite.file.FileDal;
import com.saxonica.config.ProfessionalConfiguration;
import com.saxonica.config.ProfessionalTransformerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xalan.processor.TransformerFactoryImpl;
import org.apache.xalan.xslt.EnvironmentCheck;
import org.apache.xml.serializer.Version;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This is a simple wrapper class around XSL stylesheets to provide serialization and transformation of XML
 */
public class StylesheetWrapper implements Serializable 
{
    protected static final Log LOGGER = LogFactory.getLog(StylesheetWrapper.class);
    
      // static ------------------------------------------------------------------------------------
    final private static String  PAGE_EDIT_FREESTYLE_LAYOUT_XSL = "com/melvaza/xsl/admin/admin.edit.page.xsl";
    /**
     * This and the previous path are classpath resource names, loaded through the thread's context
     * class loader by the two static getters near the end of the class.
     */
    final private static String  PAGE_EDIT_FIXED_LAYOUT_XSL     = "com/melvaza/xsl/admin/admin.edit.fixed-layout-page.xsl";
    /**
     * Lazily filled caches for the two admin stylesheets; each stays null until its getter's first
     * call and is then reused for as long as the class is loaded.
     */
    private static StylesheetWrapper mFreestyleLayoutStylesheet = null;
    private static StylesheetWrapper mFixedLayoutStylesheet     = null;
    
    /**
     * Runs once at class load, before any transform. It makes the no-argument
     * XMLReaderFactory.createXMLReader() calls below pick Xerces's SAXParser through the
     * org.xml.sax.driver system property. The property is JVM-wide, so other SAX code in the same
     * process that relies on it gets Xerces too.
     */
    static
    {
        //register Xerces as the default SAX driver
        java.lang.String key = "org.xml.sax.driver";
        java.lang.String value = "org.apache.xerces.parsers.SAXParser";
        java.util.Properties props = System.getProperties();
        props.put(key,value);
    }
    
      // members -----------------------------------------------------------------------------------
    static final long serialVersionUID = 3788946059968501320L;
    
    /**
     * XSL Stylesheet
     */
    private String mStylesheet = "";
    
    /**
     * flag to indicate if transformation result should be indented 
     */
    private boolean mIndent = true;
    
    /**
     * Output controls
     */
    public static final String METHOD_HTML = "html";
    /**
     * Values for OutputKeys.METHOD; mMethod starts as html.
     */
    public static final String METHOD_XML = "xml";

    /**
     * Output settings read by setOutputProperties on every transform; with the defaults the result
     * is HTML, has no XML declaration and has no DOCTYPE.
     */
    protected String  mMethod = METHOD_HTML;
    protected boolean mOmitDeclaration = true;   
    /**
     * When either DOCTYPE id is set it is handed to the serializer; mDocTypeRoot is only used by
     * the string transforms, and only when both ids are null.
     */
    protected String  mDocTypeSystem = null;
    protected String  mDocTypePublic = null;
    protected String  mDocTypeRoot = null;   
    public String getOutputMethod() { return mMethod; }
    public void setOutputMethod(String method){mMethod = method;}
    public boolean isOmitDeclaration() { return mOmitDeclaration; }
    public void setOmitDeclaration(boolean omitDeclaration) { mOmitDeclaration = omitDeclaration; }
    public String getDocTypePublic() { return mDocTypePublic; }
    public void setDocTypeRoot(String root){mDocTypeRoot = root;}
    public void setDocTypePublic(String docTypePublic) { mDocTypePublic = docTypePublic; }
    public String getDocTypeSystem() { return mDocTypeSystem; }
    public void setDocTypeSystem(String docTypeSystem) { mDocTypeSystem = docTypeSystem; }
    
    
      // constructors ------------------------------------------------------------------------------
    public StylesheetWrapper(String stylesheet, boolean indent)
    {
        // The text is stored as given and parsed only when a transform runs, so a malformed
        // stylesheet fails at that point, not here.
        mStylesheet = stylesheet;
        mIndent = indent;
    }
    
    public StylesheetWrapper(File stylesheet)
    {
        try
        {
            // Reads the file as UTF-8 line by line. Every line, the last included, is stored with
            // a trailing "\n", so CRLF endings become LF and an empty file yields an empty
            // stylesheet.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(stylesheet),"UTF-8"));
            try
            {
                StringBuffer buff = new StringBuffer();
                String line = br.readLine();
                while (line != null)
                {
                    buff.append(line).append("\n");
                    line = br.readLine();
                }
                
                mStylesheet = buff.toString();
            }
            finally
            {
                // Closing in finally releases the file handle even when a read fails; the
                // IOException is still wrapped below.
                br.close();
            }
        }
        catch(IOException e)
        {
            // Checked I/O errors, including a missing file reported by FileInputStream, surface as
            // an unchecked RuntimeException.
            throw new RuntimeException("cannot create Stylesheet",e);
        }
    }
    
    /**
     * Same line-by-line UTF-8 read as the File constructor; the stream is closed through the
     * reader once it has been fully read.
     */
    public StylesheetWrapper(InputStream stylesheet)
    {
        try
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(stylesheet,"UTF-8"));
            StringBuffer buff = new StringBuffer();
            String line = br.readLine();
            while (line != null)
            {
                buff.append(line).append("\n");
                line = br.readLine();
            }
            br.close();
            
            mStylesheet = buff.toString();

        }
        catch(IOException e)
        {
            throw new RuntimeException("cannot create Stylesheet",e);
        }
    }
    
    /**
     * COPY CONSTRUCTOR
     */
    public StylesheetWrapper(StylesheetWrapper stylesheet)
    {
        // Copies only the stylesheet text and forces indenting on; the output method, declaration
        // and DOCTYPE settings return to their defaults rather than following the source object.
        this(stylesheet.mStylesheet,true);
    }
    
    public static TransformerFactory getSaxonTransformerFactory(){
    	
    // activateOnce is called on every request; the factory is only built when isActivated is true
    // afterwards, from the shared pConfig. Otherwise the method throws instead of falling back to
    // Xalan.
    SaxonActivator.activateOnce();
    	
 	   if (SaxonActivator.isActivated) {

 		    ProfessionalConfiguration pConfig = SaxonActivator.pConfig;
 			TransformerFactory tf= new ProfessionalTransformerFactory(pConfig);
 	        return tf;
        
 	   }else {
 	      throw new RuntimeException("Invalid License");
 	    }
    }
    
    /**
     * Instantiates Xalan's factory directly rather than through TransformerFactory.newInstance(),
     * so every transform in this class uses Xalan whatever the JAXP lookup settings are; a new
     * factory is made on each call.
     */
    public static TransformerFactory getTransformerFactory(){    
        TransformerFactory tFactory =  new TransformerFactoryImpl();
        return tFactory;        
    }
    
      // interface ---------------------------------------------------------------------------------
    /**
     * @return Returns the mStylesheet.
     */
    public String getStylesheet()
    {
        return mStylesheet;
    }
    
    /**
     * Transforms the given document and returns the result as a dom4j document so it can be
     * manipulated programmatically.
     */
    public Document transformToDoc(Document xmlDocument, FileDal fileDal)
    {
        try
        {
            // A fresh reader is made per call; given the driver property from the static block,
            // this is a Xerces parser. The Resolver answers any external entities the stylesheet
            // text refers to, using the given FileDal.
            XMLReader xslReader = XMLReaderFactory.createXMLReader();
            xslReader.setEntityResolver(new Resolver(fileDal));
            
            //generate the output object
            InputSource xslInputSource = new InputSource(new StringReader(mStylesheet));
            //the stylesheet is read as UTF-8
            xslInputSource.setEncoding("UTF-8");
            // FileDal-based resolving is installed at three points: on the XML reader for
            // entities, on the factory for xsl:import and xsl:include while compiling, and on the
            // transformer for document() calls at run time.
            TransformerFactory tf = StylesheetWrapper.getTransformerFactory(); 
			//set the URIResolver on the factory so files imported by the stylesheet get resolved
			tf.setURIResolver(new Resolver(fileDal));
            Transformer transformer = tf.newTransformer(new SAXSource(xslReader, xslInputSource));
            
            //set the resolver on the transformer as well
            transformer.setURIResolver(new Resolver(fileDal));
            // Must run before transform because the transformer reads these properties when
            // producing output.
            this.setOutputProperties(transformer);
            // The dom4j tree is fed to the transformer as a source and the output is collected
            // into a new dom4j document; the input document is left as it was.
            DocumentSource source = new DocumentSource(xmlDocument);
            DocumentResult result = new DocumentResult();
            transformer.transform(source, result);
    
            return result.getDocument();
        } 
        catch (SAXException e)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to transform stylesheet:");
            buf.append("\r\n---------------------------------START:XML--------------------------------------\r\n");
            buf.append(xmlDocument.asXML());
            buf.append("\r\n-----------------------------------END:XML--------------------------------------\r\n");
            buf.append("\r\n---------------------------------START:XSL--------------------------------------\r\n");
            buf.append(mStylesheet);
            buf.append("\r\n-----------------------------------END:XSL--------------------------------------\r\n");
            throw new RuntimeException(buf.toString(),e);
        } 
        catch (TransformerConfigurationException e)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to transform stylesheet:");
            buf.append("\r\n---------------------------------START:XML--------------------------------------\r\n");
            buf.append(xmlDocument.asXML());
            buf.append("\r\n-----------------------------------END:XML--------------------------------------\r\n");
            buf.append("\r\n---------------------------------START:XSL--------------------------------------\r\n");
            buf.append(mStylesheet);
            buf.append("\r\n-----------------------------------END:XSL--------------------------------------\r\n");
            throw new RuntimeException(buf.toString(),e);
        } 
        catch (TransformerException e)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to transform stylesheet:");
            buf.append("\r\n---------------------------------START:XML--------------------------------------\r\n");
            buf.append(xmlDocument.asXML());
            buf.append("\r\n-----------------------------------END:XML--------------------------------------\r\n");
            buf.append("\r\n---------------------------------START:XSL--------------------------------------\r\n");
            buf.append(mStylesheet);
            buf.append("\r\n-----------------------------------END:XSL--------------------------------------\r\n");
            throw new RuntimeException(buf.toString(),e);
        }
    }
    
    /**
     * Transforms the given document and returns the serialized result as a string 
     */
    public String transformToString(Document xmlDocument, FileDal fileDal)
    {
        try
        {
            XMLReader xslReader = XMLReaderFactory.createXMLReader();
            xslReader.setEntityResolver(new Resolver(fileDal));
            
            //generate the output object
            InputSource xslInputSource = new InputSource(new StringReader(mStylesheet));
            //the stylesheet is read as UTF-8
            xslInputSource.setEncoding("UTF-8");
            TransformerFactory tf = StylesheetWrapper.getTransformerFactory(); 
			//set the URIResolver on the factory so files imported by the stylesheet get resolved
			tf.setURIResolver(new Resolver(fileDal));
            Transformer transformer = tf.newTransformer(new SAXSource(xslReader, xslInputSource));
            
            //set the resolver on the transformer as well
            transformer.setURIResolver(new Resolver(fileDal));
            this.setOutputProperties(transformer);
            DocumentSource source = new DocumentSource(xmlDocument);

            //result
            StringWriter result = new StringWriter();
            // A DOCTYPE is written by hand only when the root is set and both the public and
            // system ids are null. For example, root "html" puts "<!DOCTYPE html>\r\n" into the
            // writer before the transformer appends its output. When either id is set,
            // setOutputProperties passes it to the serializer instead.
            if(null == mDocTypePublic && null == mDocTypeSystem && null != mDocTypeRoot)
            {
                result.append("<!DOCTYPE ");
                result.append(mDocTypeRoot);
                result.append(">\r\n");
            }
            // The StreamResult wraps the same writer, so the transformer's output follows any
            // DOCTYPE line already in it.
            StreamResult streamResult = new StreamResult(result);
            transformer.transform(source, streamResult);
    
            return result.toString();
        } 
        catch (SAXException e)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to transform stylesheet:");
            buf.append("\r\n---------------------------------START:XML--------------------------------------\r\n");
            buf.append(xmlDocument.asXML());
            buf.append("\r\n-----------------------------------END:XML--------------------------------------\r\n");
            buf.append("\r\n---------------------------------START:XSL--------------------------------------\r\n");
            buf.append(mStylesheet);
            buf.append("\r\n-----------------------------------END:XSL--------------------------------------\r\n");
            throw new RuntimeException(buf.toString(),e);
        } 
        catch (TransformerConfigurationException e)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to transform stylesheet:");
            buf.append("\r\n---------------------------------START:XML--------------------------------------\r\n");
            buf.append(xmlDocument.asXML());
            buf.append("\r\n-----------------------------------END:XML--------------------------------------\r\n");
            buf.append("\r\n---------------------------------START:XSL--------------------------------------\r\n");
            buf.append(mStylesheet);
            buf.append("\r\n-----------------------------------END:XSL--------------------------------------\r\n");
            throw new RuntimeException(buf.toString(),e);
        } 
        catch (TransformerException e)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to transform stylesheet:");
            buf.append("\r\n---------------------------------START:XML--------------------------------------\r\n");
            buf.append(xmlDocument.asXML());
            buf.append("\r\n-----------------------------------END:XML--------------------------------------\r\n");
            buf.append("\r\n---------------------------------START:XSL--------------------------------------\r\n");
            buf.append(mStylesheet);
            buf.append("\r\n-----------------------------------END:XSL--------------------------------------\r\n");
            throw new RuntimeException(buf.toString(),e);
        }
    }
    
    /**
     *  convenience method to perform a transformation on an XML file
     */
    public Document transformFileToDoc(File xmlFile)
    {
        //generate the DOM Document
        SAXReader reader = new SAXReader();
        Document document = null;
        try
        {
            // SAXReader parses the whole file into memory first; a parse failure is reported with
            // the file path.
            document = reader.read(xmlFile);
        }
        catch (DocumentException e)
        {
            throw new RuntimeException("failed to read XML: "+xmlFile.toString(),e);
        }

        // Delegates with no FileDal.
        return transformToDoc(document, null);
    }
    
    /**
     *  convenience method to perform a transformation on an XML file, streaming it directly instead of building a document
     */
    public String transformFileToString(File xmlFile)
    {
        try
        {
            // Unlike the document-based methods, this path installs no Resolver on the reader, the
            // factory or the transformer.
            XMLReader xslReader = XMLReaderFactory.createXMLReader(); 
            InputSource xslInputSource = new InputSource(new StringReader(mStylesheet));
            //the stylesheet is read as UTF-8
            xslInputSource.setEncoding("UTF-8");
            TransformerFactory tf = StylesheetWrapper.getTransformerFactory();  
            Transformer transformer = tf.newTransformer(new SAXSource(xslReader, xslInputSource));
            
            this.setOutputProperties(transformer);
            
            //input is read as UTF-8
            InputStreamReader inputStreamReader = new InputStreamReader(
                    new FileInputStream(xmlFile), Charset.forName("UTF-8"));
            
            StringWriter result = new StringWriter();
            if(null == mDocTypePublic && null == mDocTypeSystem && null != mDocTypeRoot)
            {
                result.append("<!DOCTYPE ");
                result.append(mDocTypeRoot);
                result.append(">\r\n");
            }
            // The reader decodes the file as UTF-8, so the parser receives characters and an
            // encoding declared inside the XML is not used to decode it.
            StreamSource src = new StreamSource(inputStreamReader);
            try
            {
                transformer.transform(src, new StreamResult(result));
            }
            finally
            {
                // The reader is closed even when the transform fails; an error while closing is
                // dropped so it cannot replace the transform's own exception.
                try { inputStreamReader.close(); } catch (IOException closeEx) { }
            }
    
        
            return result.toString();
        } 
        catch (SAXException e)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to transform stylesheet:");
            // For file input the message carries the file path instead of the document text.
            buf.append("\r\nFilename:"+xmlFile+"\r\n");
            buf.append("\r\n---------------------------------START:XSL--------------------------------------\r\n");
            buf.append(mStylesheet);
            buf.append("\r\n-----------------------------------END:XSL--------------------------------------\r\n");
            throw new RuntimeException(buf.toString(),e);
        } 
        catch (TransformerConfigurationException e)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to transform stylesheet:");
            buf.append("\r\nFilename:"+xmlFile+"\r\n");
            buf.append("\r\n---------------------------------START:XSL--------------------------------------\r\n");
            buf.append(mStylesheet);
            buf.append("\r\n-----------------------------------END:XSL--------------------------------------\r\n");
            throw new RuntimeException(buf.toString(),e);
        } 
        catch (TransformerException e)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to transform stylesheet:");
            buf.append("\r\nFilename:"+xmlFile+"\r\n");
            buf.append("\r\n---------------------------------START:XSL--------------------------------------\r\n");
            buf.append(mStylesheet);
            buf.append("\r\n-----------------------------------END:XSL--------------------------------------\r\n");
            throw new RuntimeException(buf.toString(),e);
        } catch (FileNotFoundException e) {
        	StringBuffer buf = new StringBuffer();
            buf.append("Failed to transform stylesheet:");
            buf.append("\r\nFilename:"+xmlFile+"\r\n");
            buf.append("\r\n---------------------------------START:XSL--------------------------------------\r\n");
            buf.append(mStylesheet);
            buf.append("\r\n-----------------------------------END:XSL--------------------------------------\r\n");
        	 throw new RuntimeException(buf.toString(),e);
		}         
    }
    

    /**
     * This is the default set of output properties.
     */
    private void setOutputProperties(Transformer transformer)
    {   
        //output properties      
        transformer.setOutputProperty(OutputKeys.METHOD, mMethod);
        //force the output encoding to UTF-8
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        
        // When false, OMIT_XML_DECLARATION is left unset rather than set to "no", so the
        // processor's default for the chosen method decides; the html method writes no XML
        // declaration either way.
        if (mOmitDeclaration == true)
        {
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        }
        
        // The File and InputStream constructors keep the field default, so their stylesheets
        // indent.
        transformer.setOutputProperty(OutputKeys.INDENT,mIndent?"yes":"no");
        
        // Each DOCTYPE id is passed only when set, so a null id leaves that part of the
        // serializer's behaviour at its default.
        if(mDocTypePublic != null)
        {
            transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC,mDocTypePublic);
        }

        if(mDocTypeSystem != null)
        {
            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, mDocTypeSystem);
        }          
    }

    /**
     * for debugging
     */
    public String toString()
    {
        // Only the stylesheet text is shown; the output settings are left out.
        StringBuilder buff = new StringBuilder();
        buff.append("mStylesheet [").append(mStylesheet).append("]\n");
        return buff.toString();
    }
    
    /**
     * Builds the instance on the first call from the classpath resource and returns the same
     * object afterwards. Because it is shared, any setter called on it changes the output for
     * every later caller.
     */
    public static StylesheetWrapper getFreestyleLayoutStylesheet()
    {
        if (mFreestyleLayoutStylesheet == null)
            mFreestyleLayoutStylesheet = new StylesheetWrapper(Thread.currentThread().getContextClassLoader().getResourceAsStream(PAGE_EDIT_FREESTYLE_LAYOUT_XSL));
        return mFreestyleLayoutStylesheet;
    }

    /**
     * Same lazy caching as the freestyle getter, for the fixed-layout resource.
     */
    public static StylesheetWrapper getFixedLayoutStylesheet()
    {
        if (mFixedLayoutStylesheet == null)
            mFixedLayoutStylesheet = new StylesheetWrapper(Thread.currentThread().getContextClassLoader().getResourceAsStream(PAGE_EDIT_FIXED_LAYOUT_XSL));
        return mFixedLayoutStylesheet;
    }
    
    /**
     * Collects Xalan's EnvironmentCheck report plus the serializer version into one string. Any
     * exception is printed to stderr, and whatever text was gathered so far is returned, possibly
     * an empty string.
     */
    public static String getVersion()
    {
        StringBuffer buff = new StringBuffer();
        try
        {
            StringWriter out = new StringWriter();
            EnvironmentCheck ec = new EnvironmentCheck();
            ec.checkEnvironment(new PrintWriter(out,true));
            buff.append(out.toString());
            buff.append("\nserializer\n").append(Version.getVersion());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return buff.toString();
    }

    
}
