/*
 * Holds an XSLT stylesheet as text and applies it to dom4j documents or XML files, returning
 * either a dom4j Document or a String. Each transform compiles the text afresh: a new Xalan
 * factory, a SAX reader whose entities go through Resolver, Resolver again for URIs at compile and
 * run time, and then output properties taken from this object's fields. Transform failures are
 * rethrown as RuntimeException carrying the input and the stylesheet text. validate compiles
 * arbitrary stylesheet text only to collect diagnostics into a ValidationHandler. Two lazily
 * loaded shared instances hold the page-edit stylesheets read from the classpath.
 */
package com.melvaza.livesite.common.xml;

import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.system.Constants;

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

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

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

public class StylesheetWrapper implements Serializable
{
    protected static final Log LOGGER = LogFactory.getLog( StylesheetWrapper.class );
    private static final String PAGE_EDIT_FREESTYLE_LAYOUT_XSL = "com/melvaza/xsl/admin/admin.edit.page.xsl";
    private static final String PAGE_EDIT_FIXED_LAYOUT_XSL = "com/melvaza/xsl/admin/admin.edit.fixed-layout-page.xsl";
    /**
     * Shared instances are created on the first call to their getter and kept for the life of the
     * class. Being static, they are not part of any serialized instance.
     */
    private static StylesheetWrapper mFreestyleLayoutStylesheet = null;
    private static StylesheetWrapper mFixedLayoutStylesheet = null;
    static final long serialVersionUID = 3788946059968501320L;
    /**
     * The full stylesheet source. Every transform reparses it, so nothing compiled is kept between
     * calls.
     */
    private String mStylesheet = "";
    private boolean mIndent = true;

    public static final String METHOD_HTML = "html";
    public static final String METHOD_XML = "xml";
    
    /**
     * Output method, html by default; METHOD_XML is the other named value.
     */
    protected String mMethod = METHOD_HTML;
    /**
     * Only a true value sets omit-xml-declaration. False leaves that choice to the stylesheet's
     * own output settings.
     */
    protected boolean mOmitDeclaration = true;
    protected String mDocTypeSystem = null;
    protected String mDocTypePublic = null;
    /**
     * Used only when both the public and system IDs are null. In that case the string transforms
     * write a bare DOCTYPE with this root name ahead of the output.
     */
    protected String mDocTypeRoot = null;
    
    
    public String getOutputMethod()
    {
    	return mMethod;
    }
    
    public void setOutputMethod(String method)
    {
    	mMethod = method;
    }
    
    public boolean isOmitDeclaration() {
		return mOmitDeclaration;
	}

	public void setOmitDeclaration(boolean omitDeclaration) {
		this.mOmitDeclaration = omitDeclaration;
	}

	public String getDocTypePublic() {
		return mDocTypePublic;
	}
	
	public void setDocTypeRoot(String root) {
		this.mDocTypeRoot = root;
	}

	public void setDocTypePublic(String docTypePublic) {
		this.mDocTypePublic = docTypePublic;
	}

	public String getDocTypeSystem() {
		return mDocTypeSystem;
	}

	public void setDocTypeSystem(String docTypeSystem) {
		this.mDocTypeSystem = docTypeSystem;
	}

	/**
	 * Sets the org.xml.sax.driver system property, which XMLReaderFactory.createXMLReader reads to
	 * choose its parser class, so each reader created below is the Xerces SAX parser. The property
	 * is changed for the whole JVM when this class first loads.
	 */
	static
    {
        String key   = "org.xml.sax.driver";
        String value = "org.apache.xerces.parsers.SAXParser";
        System.getProperties().put(key, value);
    }
    
    /**
     * Takes the stylesheet text as given; indent feeds the indent output property in
     * setOutputProperties.
     */
    public StylesheetWrapper(String stylesheet, boolean indent)
    {
        mStylesheet = stylesheet;
        mIndent = indent;
    }

    /**
     * @param stylesheet File to be processed
     */
    public StylesheetWrapper(File stylesheet)
    {
        try
        {
            BufferedReader br = 
                new BufferedReader(new InputStreamReader(new FileInputStream(stylesheet), "UTF-8"));
            try
            {
                StringBuffer buff = new StringBuffer();
                // Reads the file line by line as UTF-8 and appends "\n" after each line. CRLF
                // endings therefore become LF, and the text always ends with a newline even when
                // the file did not.
                String line = br.readLine();
                
                while(line != null)
                {
                    buff.append(line).append("\n");
                    line = br.readLine();
                }
                
                mStylesheet = buff.toString();
            }
            finally
            {
                // Closing in finally releases the file even when a read fails; that IOException is
                // then wrapped as a RuntimeException.
                br.close();
            }
        }
        catch(IOException e)
        {
            throw new RuntimeException("cannot create Stylesheet", e);
        }
    }

    /**
     * Performs the same line-by-line UTF-8 read as the File constructor, on a stream the caller
     * provides. The reader, and the stream under it, is closed after the last line.
     */
    public StylesheetWrapper(InputStream stylesheet)
    {
        try
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(stylesheet, "UTF-8"));
            StringBuffer buff = new StringBuffer();
            String line = br.readLine();
            
            while(line != null)
            {
                buff.append(line).append("\n");
                line = br.readLine();
            }

            br.close();
            
            mStylesheet = buff.toString();
        }
        catch(IOException e)
        {
            throw new RuntimeException("cannot create Stylesheet", e);
        }
    }

    /**
     * Copies only the stylesheet text. Indent is forced to true, and the output method,
     * declaration and DOCTYPE fields return to their defaults.
     */
    public StylesheetWrapper(StylesheetWrapper stylesheet)
    {
        this(stylesheet.mStylesheet, true);
    }

    /**
     * Builds a new Xalan factory on every call instead of using the JAXP lookup, so resolvers and
     * error listeners set by one caller never reach another.
     */
    public static TransformerFactory getTransformerFactory() 
    {
        TransformerFactory tf =  new TransformerFactoryImpl();
        return tf;   
    }

    public String getStylesheet()
    {
        return mStylesheet;
    }

    /**
     * Returns a new dom4j Document built from the transform output. fileDal may be null, in which
     * case Resolver handles only classpath URIs.
     */
    public Document transformToDoc(Document xmlDocument, FileDal fileDal)
    {
        try
        {
            XMLReader xslReader = XMLReaderFactory.createXMLReader();
            // Resolves entities met while parsing the stylesheet text itself.
            xslReader.setEntityResolver(new Resolver(fileDal));

            InputSource xslInputSource = new InputSource(new StringReader(mStylesheet));

            xslInputSource.setEncoding("UTF-8");

            TransformerFactory tf = getTransformerFactory();

            // The factory's resolver serves include and import while the stylesheet compiles. The
            // one set on the transformer two steps below serves document() calls during the run.
            tf.setURIResolver(new Resolver(fileDal));

            Transformer transformer =
                        tf.newTransformer(
                            new SAXSource(xslReader, xslInputSource));

            transformer.setURIResolver(new Resolver(fileDal));

            setOutputProperties(transformer);

            DocumentSource source = new DocumentSource(xmlDocument);
            DocumentResult result = new DocumentResult();
            transformer.transform(source, result);
            return result.getDocument();
        }
        catch(SAXException e)
        {
            // The message embeds the whole input document and the stylesheet between START and END
            // markers, so the failure shows exactly what was being transformed. The same block is
            // repeated for each exception type.
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to transform stylesheet:");
            buf.append(
				"\r\n---------------------------------START:XML--------------------------------------\r\n");
            buf.append(xmlDocument.asXML());
            buf.append(
				"\r\n-----------------------------------END:XML--------------------------------------\r\n");

            buf.append(
				"\r\n---------------------------------START:XSL--------------------------------------\r\n");
            buf.append(mStylesheet);
            buf.append(
				"\r\n-----------------------------------END:XSL--------------------------------------\r\n");
            throw new RuntimeException(buf.toString(), e);
        }
        catch(TransformerConfigurationException e)
        {
            // TransformerConfigurationException extends TransformerException, so this catch must
            // stay above the general one, or the compiler rejects it as unreachable.
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to transform stylesheet:");
            buf.append(
				"\r\n---------------------------------START:XML--------------------------------------\r\n");
            buf.append(xmlDocument.asXML());
            buf.append(
				"\r\n-----------------------------------END:XML--------------------------------------\r\n");

            buf.append(
				"\r\n---------------------------------START:XSL--------------------------------------\r\n");
            buf.append(mStylesheet);
            buf.append(
				"\r\n-----------------------------------END:XSL--------------------------------------\r\n");
            throw new RuntimeException(buf.toString(), e);
        }
        catch(TransformerException e)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to transform stylesheet:");
            buf.append(
				"\r\n---------------------------------START:XML--------------------------------------\r\n");
            buf.append(xmlDocument.asXML());
            buf.append(
				"\r\n-----------------------------------END:XML--------------------------------------\r\n");

            buf.append(
				"\r\n---------------------------------START:XSL--------------------------------------\r\n");
            buf.append(mStylesheet);
            buf.append(
				"\r\n-----------------------------------END:XSL--------------------------------------\r\n");
            throw new RuntimeException(buf.toString(), e);
        }
    }

    /**
     * Follows the same compile steps as transformToDoc, but serializes the output into a String
     * under the configured output properties.
     */
    public String transformToString(Document xmlDocument, FileDal fileDal)
    {
        try
        {
            XMLReader xslReader = XMLReaderFactory.createXMLReader();
            xslReader.setEntityResolver(new Resolver(fileDal));

            InputSource xslInputSource = new InputSource(new StringReader(mStylesheet));

            xslInputSource.setEncoding("UTF-8");

            TransformerFactory tf = getTransformerFactory();

            tf.setURIResolver(new Resolver(fileDal));

            Transformer transformer =
                        tf.newTransformer(
                            new SAXSource(xslReader, xslInputSource));

            transformer.setURIResolver(new Resolver(fileDal));

            setOutputProperties(transformer);

            DocumentSource source = new DocumentSource(xmlDocument);
            StringWriter result = new StringWriter();
            
            // Example: with mDocTypeRoot set to html and both IDs null, the string starts with
            // "<!DOCTYPE html>" and a CRLF before the transform output. With either ID set, this
            // block is skipped and the DOCTYPE is left to the doctype output properties.
            if(null == mDocTypePublic && null == mDocTypeSystem && null != mDocTypeRoot)
            {
            	result.append("<!DOCTYPE ");
            	result.append(mDocTypeRoot);
            	result.append(">\r\n");
            }
            
            StreamResult streamResult = new StreamResult(result);
            
            transformer.transform(source, streamResult);
            return result.toString();
        }
        catch(SAXException e)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to transform stylesheet:");
            buf.append(
				"\r\n---------------------------------START:XML--------------------------------------\r\n");
            buf.append(xmlDocument.asXML());
            buf.append(
				"\r\n-----------------------------------END:XML--------------------------------------\r\n");

            buf.append(
				"\r\n---------------------------------START:XSL--------------------------------------\r\n");
            buf.append(mStylesheet);
            buf.append(
				"\r\n-----------------------------------END:XSL--------------------------------------\r\n");
            throw new RuntimeException(buf.toString(), e);
        }
        catch(TransformerConfigurationException e)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to transform stylesheet:");
            buf.append(
				"\r\n---------------------------------START:XML--------------------------------------\r\n");
            buf.append(xmlDocument.asXML());
            buf.append(
				"\r\n-----------------------------------END:XML--------------------------------------\r\n");

            buf.append(
				"\r\n---------------------------------START:XSL--------------------------------------\r\n");
            buf.append(mStylesheet);
            buf.append(
				"\r\n-----------------------------------END:XSL--------------------------------------\r\n");
            throw new RuntimeException(buf.toString(), e);
        }
        catch(TransformerException e)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to transform stylesheet:");
            buf.append(
				"\r\n---------------------------------START:XML--------------------------------------\r\n");
            buf.append(xmlDocument.asXML());
            buf.append(
				"\r\n-----------------------------------END:XML--------------------------------------\r\n");

            buf.append(
				"\r\n---------------------------------START:XSL--------------------------------------\r\n");
            buf.append(mStylesheet);
            buf.append(
				"\r\n-----------------------------------END:XSL--------------------------------------\r\n");
            throw new RuntimeException(buf.toString(), e);
        }
    }


    /**
     * Parses the file with dom4j's SAXReader and passes the tree to transformToDoc with no
     * FileDal, so only classpath URIs are resolved; a parse failure names the file.
     */
    public Document transformFileToDoc(File xmlFile)
    {
        SAXReader reader = new SAXReader();
        Document document = null;

        try
        {
            document = reader.read(xmlFile);
        }
        catch ( DocumentException e )
        {
            throw new RuntimeException("failed to read XML: " + xmlFile.toString(), e);
        }

        return transformToDoc( document, null );
    }
    
    /**
     * Unlike the other transforms, this installs no Resolver on the reader, factory or
     * transformer, so stylesheet and input URIs use the processor defaults. The XML file is
     * streamed straight into the transform rather than built into a dom4j tree first.
     */
    public String transformFileToString(File xmlFile)
    {
        try
        {
            XMLReader xslReader = XMLReaderFactory.createXMLReader();

            InputSource xslInputSource = new InputSource(new StringReader(mStylesheet));

            xslInputSource.setEncoding("UTF-8");

            TransformerFactory tf = getTransformerFactory();

            Transformer transformer =
                        tf.newTransformer(
                            new SAXSource(xslReader, xslInputSource));

            setOutputProperties(transformer);

            // Read with an explicit UTF-8 charset rather than the platform default of FileReader
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(xmlFile), Charset.forName("UTF-8"));
            try
            {
                StringWriter result = new StringWriter();
                
                if(null == mDocTypePublic && null == mDocTypeSystem && null != mDocTypeRoot)
                {
                	result.append("<!DOCTYPE ");
                	result.append(mDocTypeRoot);
                	result.append(">\r\n");
                }
                
                // The input SAXSource carries no XMLReader, so the transformer supplies its own
                // parser for the file.
                transformer.transform(
                    new SAXSource(new InputSource(inputStreamReader)),
                    new StreamResult(result));
                return result.toString();
            }
            finally
            {
                // A failed close is only logged, so it cannot replace the returned result or an
                // exception thrown by the transform.
                try
                {
                    inputStreamReader.close();
                }
                catch(IOException e)
                {
                    LOGGER.warn("cannot close XML file: " + xmlFile, e);
                }
            }
        }
        catch(SAXException e)
        {
            // The messages in this method name the file rather than embedding its XML, which is
            // never loaded into memory here.
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to transform stylesheet:");
            buf.append("\r\nFilename:" + xmlFile + "\r\n");
            buf.append(
				"\r\n---------------------------------START:XSL--------------------------------------\r\n");
            buf.append(mStylesheet);
            buf.append(
				"\r\n-----------------------------------END:XSL--------------------------------------\r\n");
            throw new RuntimeException(buf.toString(), e);
        }
        catch(TransformerConfigurationException e)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to transform stylesheet:");
            buf.append("\r\nFilename:" + xmlFile + "\r\n");
            buf.append(
				"\r\n---------------------------------START:XSL--------------------------------------\r\n");
            buf.append(mStylesheet);
            buf.append(
				"\r\n-----------------------------------END:XSL--------------------------------------\r\n");
            throw new RuntimeException(buf.toString(), e);
        }
        catch(TransformerException e)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to transform stylesheet:");
            buf.append("\r\nFilename:" + xmlFile + "\r\n");
            buf.append(
				"\r\n---------------------------------START:XSL--------------------------------------\r\n");
            buf.append(mStylesheet);
            buf.append(
				"\r\n-----------------------------------END:XSL--------------------------------------\r\n");
            throw new RuntimeException(buf.toString(), e);
        }
        catch(FileNotFoundException e)
        {
            // Raised when FileInputStream cannot open xmlFile.
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to transform stylesheet:");
            buf.append("\r\nFilename:" + xmlFile + "\r\n");
            buf.append(
				"\r\n---------------------------------START:XSL--------------------------------------\r\n");
            buf.append(mStylesheet);
            buf.append(
				"\r\n-----------------------------------END:XSL--------------------------------------\r\n");
            throw new RuntimeException(buf.toString(), e);
        }
    }

    /**
     * Encoding is always UTF-8. The declaration and DOCTYPE properties are set only when enabled
     * or non-null, so any unset field leaves the stylesheet's own xsl:output value in effect.
     */
    private void setOutputProperties(Transformer transformer)
    {
        transformer.setOutputProperty("method", this.mMethod);
        transformer.setOutputProperty("encoding", "UTF-8");
        
        if(mOmitDeclaration)
        {
        	transformer.setOutputProperty("omit-xml-declaration", "yes");
        }
        
        transformer.setOutputProperty("indent", mIndent ? Constants.TRUE : Constants.FALSE);
        
        if(null != mDocTypePublic)
        {
        	transformer.setOutputProperty("doctype-public", this.mDocTypePublic);
        }
        
        if(null != mDocTypeSystem)
        {
        	transformer.setOutputProperty("doctype-system", this.mDocTypeSystem);
        }
    }

    /**
     * Returns the raw stylesheet text, so logging or concatenating this object prints the whole
     * source.
     */
    public String toString()
    {
        return mStylesheet;
    }

    /**
     * Compiles xsl into Templates only to run the parser and compiler over it. The compiled result
     * is dropped, and the handler, which received the parse and compile diagnostics, is returned.
     * A failure that still escapes as an exception is wrapped in a RuntimeException.
     */
    public static ValidationHandler validate(String xsl, FileDal fileDal)
    {
        ValidationHandler vh = new ValidationHandler();

        try
        {
            TransformerFactory tf = getTransformerFactory();
            
            // Sets Xalan's source-location attribute to true, which turns on location tracking for
            // the compiled source.
            tf.setAttribute(
                "http://xml.apache.org/xalan/properties/source-location",
                Boolean.TRUE);

            // This one handler receives transformer diagnostics through this listener and SAX
            // parse diagnostics through setErrorHandler below.
            tf.setErrorListener(vh);
            
            tf.setURIResolver(new Resolver(fileDal));
            
            XMLReader xr = XMLReaderFactory.createXMLReader();
            
            xr.setEntityResolver(new Resolver(fileDal));
            xr.setErrorHandler(vh);

            //Validation transform

            tf.newTemplates(new SAXSource(xr, new InputSource(new StringReader(xsl))));
        }
        catch(SAXException e)
        {
            throw new RuntimeException("cannot validate Stylesheet", e);
        }
        catch(TransformerException e)
        {
            throw new RuntimeException("cannot validate Stylesheet", e);
        }

        return vh;
    }

    /**
     * Loaded from the classpath on the first call and returned unchanged on later calls.
     */
    public static StylesheetWrapper getFreestyleLayoutStylesheet()
    {
        if ( mFreestyleLayoutStylesheet == null )
            mFreestyleLayoutStylesheet =
                new StylesheetWrapper (
                    Thread.currentThread().getContextClassLoader().
                        getResourceAsStream(PAGE_EDIT_FREESTYLE_LAYOUT_XSL));
        return mFreestyleLayoutStylesheet;
    }
    public static StylesheetWrapper getFixedLayoutStylesheet()
    {
        if ( mFixedLayoutStylesheet == null )
            mFixedLayoutStylesheet =
                new StylesheetWrapper (
                    Thread.currentThread().getContextClassLoader().
                        getResourceAsStream(PAGE_EDIT_FIXED_LAYOUT_XSL));
        return mFixedLayoutStylesheet;
    }
    
    /**
     * Returns Xalan's environment report followed by the serializer version. If either step
     * throws, the stack trace is printed and whatever was gathered so far is returned.
     */
    public static String getVersion()
    {
    	StringBuffer buff = new StringBuffer();
    	
    	try
    	{
			StringWriter out = new StringWriter();
			
			EnvironmentCheck ec =  new EnvironmentCheck();
			ec.checkEnvironment(new PrintWriter(out, true));
			
			buff.append(out.toString());            
            

			buff.append("\nserializer\n").append(Version.getVersion());

    	}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    	
    	return buff.toString();
    }
}
