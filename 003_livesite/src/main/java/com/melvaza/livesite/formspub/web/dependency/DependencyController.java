/*
 * Stores a list of dependent URIs on a TeamSite file as one extended attribute. The single handler
 * takes a file path and a URI array from the bound form, gets a TeamSite client from the injected
 * web factory, and, only when the path names a simple file, joins the URIs with the configured
 * delimiter and writes the joined text under the configured attribute name. The factory, attribute
 * name and delimiter are setter-injected fields that must all be set before a request arrives.
 * TeamSite errors and a missing form become runtime exceptions.
 */
package com.melvaza.livesite.formspub.web.dependency;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.cssdk.factory.CSWebFactory;
import com.melvaza.livesite.common.web.controller.BaseController;
import com.melvaza.livesite.formspub.web.form.DependencyForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/formsPub/dependency")
public class DependencyController extends BaseController {
	
	/**
	 * Settings supplied through the setters below; the handler reads them on every request through
	 * the getters.
	 */
	private CSWebFactory mCSWebFactory;
	private String mDependentURIExtendedAttribute;
	private String mDependentURIDelimiter;	
    
    /**
     * Returns nothing; a missing file or one that is not a simple file is silently left unchanged.
     */
    @RequestMapping(value = "/setURIs")	
	public void setURIs (@ModelAttribute("dependencyForm") DependencyForm dependencyForm,
    						HttpServletRequest request, HttpServletResponse response) {
		if (dependencyForm != null)
		{
			CSClient client = null;
			
			try
			{
				client = getCSWebFactory().getClient(request, response);
			}
			catch (CSException cse)
			{
				// A client failure aborts the request as an unchecked exception, as do TeamSite
				// errors after this point.
				throw new RuntimeException ("Error while communicating with TeamSite: " + 
						cse.getMessage (), cse);
			}
		
			String vpath = dependencyForm.getFileVPath ();
			
			try
			{
				CSFile file = client.getFile(new CSVPath(vpath));
				
				// kind 1: simple file
				if (file != null && file.getKind () == 1)
				{
					CSSimpleFile simpleFile = (CSSimpleFile)file;
					String[] uris = dependencyForm.getDependentURIs();
					
					StringBuffer buff = new StringBuffer ();
					
					// Null URIs still write the attribute, with an empty string as its value.
					if (uris != null)
					{
						int count = uris.length;
						for (int i = 0; i < count; i++)
						{
							buff.append (uris[i]);
					
							// The delimiter goes only between entries: ["a","b","c"] with ","
							// becomes "a,b,c".
							if (i < count-1) { // not last 
								buff.append (getDependentURIDelimiter ());
							}
						}
					}
					
					// Writes just this one attribute, with the file's path and the attribute name
					// as configured.
					simpleFile.setExtendedAttributes (new CSExtendedAttribute[] {
						new CSExtendedAttribute(getDependentURIExtendedAttribute (), 
							buff.toString ()) });
					
					if (mLogger.isDebugEnabled ())
					{
						mLogger.debug ("setURIs: set attribute: " + getDependentURIExtendedAttribute () + 
								" on file: " + file.getVPath ().getPathNoServer ().toString ());
						if (uris != null)
						{
							for (int i = 0; i < uris.length; i++)
							{
								mLogger.debug ("setURIs: dependentURI[" + i + "]: " + uris[i]);
							}
						}					
					}
				}
				
			}
			catch (CSException cse)
			{
				mLogger.error ("Error while commnunicating with the TeamSite server: " + cse.getMessage(), 
						cse);
				throw new RuntimeException ("Error while communicating with TeamSite: " + 
						cse.getMessage (), cse);
			}
		}
		else
		{
			// A null form is reported as an unchecked exception instead of being ignored.
			throw new RuntimeException ("Missing required DependencyForm, unable to process method: setURIs.");
		}
	}	
	
	public CSWebFactory getCSWebFactory() {
		return mCSWebFactory;
	}


	public void setCSWebFactory(CSWebFactory factory) {
		this.mCSWebFactory = factory;
	}


	public String getDependentURIExtendedAttribute() {
		return mDependentURIExtendedAttribute;
	}


	public void setDependentURIExtendedAttribute(String attribute) {
		this.mDependentURIExtendedAttribute = attribute;
	}


	public String getDependentURIDelimiter() {
		return mDependentURIDelimiter;
	}


	public void setDependentURIDelimiter(String delim) {
		this.mDependentURIDelimiter = delim;
	}	

}
