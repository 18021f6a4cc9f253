/*
 * Validates an XSLT stylesheet by compiling it with a JAXP TransformerFactory and returning the
 * errors a ValidationHandler gathers. A rendering engine whose id is exactly "xsl" uses
 * StylesheetWrapper's default factory with source locations switched on, and any other id uses the
 * Saxon factory. Both paths set the handler as error listener and a Resolver built on fileDal for
 * URIs and entities before compiling.
 */
package com.melvaza.livesite.rendering.templating;

import com.melvaza.livesite.common.xml.Resolver;
import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.livesite.common.xml.ValidationError;
import com.melvaza.livesite.common.xml.ValidationHandler;
import com.melvaza.livesite.file.FileDal;

import java.io.StringReader;
import java.util.List;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XslValidator extends BaseValidator {

	@Override
	public List<ValidationError> validate(String template, FileDal fileDal) {
		
		// The comparison is case-sensitive, so an id of "XSL" takes the Saxon branch.
		if (getRenderingEngine().getId().equals("xsl")) {
			ValidationHandler vh = this.validateXsl1(template, fileDal);
			return vh.getErrors();

		} else {
			ValidationHandler vh = this.validateXsl2Plus(template, fileDal);
			return vh.getErrors();
		}
	}
	
	protected ValidationHandler validateXsl1(String template, FileDal fileDal) {
		TransformerFactory tf = StylesheetWrapper.getTransformerFactory();  
		// try to set "define source location" for nice sourcelocation reporting
		tf.setAttribute("http://xml.apache.org/xalan/properties/source-location", Boolean.TRUE);
		return validate(tf, template, fileDal);
	}

	protected ValidationHandler validateXsl2Plus(String template, FileDal fileDal) {
		ValidationHandler vh = new ValidationHandler();
		try {
			TransformerFactory tf = StylesheetWrapper.getSaxonTransformerFactory();  
			tf.setErrorListener(vh);
			tf.setURIResolver(new Resolver(fileDal));
			XMLReader xr = XMLReaderFactory.createXMLReader();
			xr.setErrorHandler(vh);
			xr.setEntityResolver(new Resolver(fileDal));
			InputSource inp = new InputSource(new StringReader(template));
			SAXSource sax = new SAXSource(xr, inp);
			// The compiled Templates is discarded; compiling is what reports problems, through the
			// handler acting as error listener and SAX error handler.
			tf.newTemplates(sax);
		} catch (SAXException e) {
			vh.error(e);
		} catch (TransformerConfigurationException te) {
			vh.error(te);
		} catch (Exception e) {
			// Here every exception is recorded as a validation error, whereas the XSL 1 path below
			// rethrows SAX and transformer failures as RuntimeException.
			vh.error(e);
		}
		return vh;
	}

	private static ValidationHandler validate(TransformerFactory tf, String xsl, FileDal fileDal) {
		ValidationHandler vh=new ValidationHandler();
		try {
			tf.setErrorListener(vh);	
			tf.setURIResolver(new Resolver(fileDal));
			XMLReader xr=XMLReaderFactory.createXMLReader();
			xr.setEntityResolver(new Resolver(fileDal));
			xr.setErrorHandler(vh);
			tf.newTemplates(new SAXSource(xr,new InputSource(new StringReader(xsl))));
		} catch (SAXException e) {
			throw new RuntimeException("cannot validate Stylesheet",e);
		} catch (TransformerException e) {
			throw new RuntimeException("cannot validate Stylesheet",e);
		}
		return vh;
	}

}
