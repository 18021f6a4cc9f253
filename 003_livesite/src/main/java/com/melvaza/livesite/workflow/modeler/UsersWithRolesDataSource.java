package com.melvaza.livesite.workflow.modeler;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.datasource.MapDataSource;
import com.melvaza.datasource.core.DataSourceContext;
import com.melvaza.livesite.common.cssdk.access.CSRoleUtils;
import com.melvaza.livesite.common.cssdk.datasource.AbstractDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * A DataSource plugin which can be called from a Select component to list workflow users.  The roles for which
 * users are to be retrieved can be specified as an Argument and an optional Delimiter.  If the Delimiter is omitted,
 * then it assumed that the roles are comma delimited.
 * 
 * Example usage:
 * 
 * <select name="creators">
 *   ...
 *	 <datasource.parameter name="Roles" value="Administrator,Contributor" />
 *	 ...
 * </select>
 * 
 * or
 * 
 * <select name="creators">
 *   ...
 *	 <datasource.parameter name="Roles" value="Administrator|Contributor" />
 *	 <datasource.parameter name="Delimiter" value="|" /> 
 *	 ...
 * </select>
 */
public class UsersWithRolesDataSource extends AbstractDataSource implements MapDataSource {

	public final static String ROLES_PARAM = "Roles";
	public final static String DELIM_PARAM = "Delimiter";
	public final static String DEFAULT_DELIM = ","; 

	
	/**
	 * Returns an empty map, never null, when the server context is null or empty, when no client
	 * is available, or when TeamSite throws.
	 */
	public Map<String, String> execute(DataSourceContext context) {
    	Map<String, String> result = new TreeMap<String, String>();

    	String vpath = context.getServerContext();
    	
    	if (null != vpath && !"".equals(vpath)) {
	    	CSClient client = getClient(context);
	    	if (client != null) {
	    		CSVPath currentVpath = new CSVPath(vpath);
	    		
	    		try {
					CSBranch branch = client.getBranch(currentVpath.getBranch(), 
							true);
					
					// With no Roles parameter this is an empty collection, which is still passed
					// to getUsersWithRoles.
					Collection<String> roles = getRoles(client, context.getAllParameters());
					
					Collection<CSUser> users = CSRoleUtils.getUsersWithRoles(branch, roles);
					
					for (CSUser user : users) {
						String displayName = user.getDisplayName(); 
						// A null or whitespace-only display name falls back to the user name.
						result.put(user.getName(), (displayName == null || "".equals(displayName.trim())) ? user.getName() : displayName);
					}
				} 
	    		catch (CSException cse) {
					if (mLogger.isErrorEnabled())
						mLogger.error("execute: error while communicating with teamsite, unable to populate user map.", cse);
				}
	    	}
	    	else {
	    		if (mLogger.isErrorEnabled())
					mLogger.error("execute: error retrieving csclient, unable to populate user map.");
	    	}
    	}
    	
    	return result;
	}
	
	/**
	 * Splits the Roles parameter on Delimiter, defaulting to a comma. For example,
	 * "Administrator|Contributor" with "|" gives two roles. Entries are not trimmed, so "A, B"
	 * yields " B".
	 */
	protected Collection<String> getRoles(CSClient client, Map map) throws CSException {
		Collection<String> roles = new ArrayList<String>();
		
		String roleString = (String)map.get(ROLES_PARAM);
		
		// Only the first delimiter character gets the backslash, so a one-character delimiter such
		// as "|" or "." splits literally. The list from Arrays.asList is fixed-size.
		if (null != roleString && !"".equals(roleString.trim())) {
			String delim = (String)map.get(DELIM_PARAM);

			// A blank Delimiter counts as absent.
			if (null == delim || "".equals(delim.trim())) {
				delim = DEFAULT_DELIM;
			}
			
			// the delimiter is escaped so it is taken literally by the regex split
			roles = Arrays.asList(roleString.split("\\" + delim));
		}
		
		return roles;
	}
}
