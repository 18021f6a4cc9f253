package com.melvaza.livesite.common.cssdk.access;

import com.melvaza.cssdk.access.CSGroup;
import com.melvaza.cssdk.access.CSPermissionEntry;
import com.melvaza.cssdk.access.CSPermissionInfo;
import com.melvaza.cssdk.access.CSPrincipal;
import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.filesys.CSBranch;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods for looking up users by role.
 */

public final class CSRoleUtils
{

	protected static final Log LOGGER = LogFactory.getLog(CSRoleUtils.class);
	
	protected CSRoleUtils()
	{
		// not instantiatable.
	}
	/**
	 * Returns all the users that have the role supplied in the supplied
	 * <code>CSBranch</code>.
	 * 
	 * @param branch branch to check the role for.
	 * @param role role to check.
	 * @return Collection of all the <code>CSUser</code> objects that have the
	 *         supplied role associated with their user or associated with a
	 *         group they are part of.
	 */
	public static Collection<CSUser> getUsersWithRole(CSBranch branch, String role) 
	{
		// Never returns null: a null branch or a blank role gives an empty set, and the HashSet
		// keeps each user only once however many entries grant the role.
		Collection<CSUser> usersWithRole = new HashSet<CSUser>();
		if (branch != null)
		{
			// A role of only whitespace counts as blank; it is logged as a warning and matches
			// nothing.
			if (null != role && !"".equals(role.trim()))
			{
				try
				{
					for (CSPermissionInfo permInfo : branch.getPermissionInfo(true, true))
					{
						for (CSPermissionEntry permEntry : permInfo.getPermissionEntries())
						{
							// Role names match without regard to case, so "Editor" and "editor"
							// select the same entries.
							if (role.equalsIgnoreCase(permEntry.getRole().getName()))
							{
								CSPrincipal principal = permEntry.getPrincipal();
								// Principals that are neither a user nor a group are ignored.
								if (principal instanceof CSUser)
								{
									usersWithRole.add((CSUser) principal);
								}
								else if (principal instanceof CSGroup)
								{
									CSIterator i2 = ((CSGroup) principal).getUsers(true);
									while (i2.hasNext())
									{
										CSUser current = (CSUser) i2.next();
										if (usersWithRole.contains(current))
										{
											continue;
										}
										usersWithRole.add(current);
									}
								}
							}
						}
					}
				}
				catch (CSException cse)
				{
					// Callers get an unchecked exception, so a CSException never reaches them
					// directly.
					throw new RuntimeException("Error while communicating with TeamSite: " + cse.getMessage(), cse);
				}
			}
			else if (LOGGER.isWarnEnabled())
			{
				LOGGER.warn("getUsersWithRole: invalid role passed to method: " + role);
			}
		}
		else if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("getUsersWithRole: null branch passed to method, assume call is from WFM client.");
		}
		return usersWithRole;	
	}	
	
	/**
	 * Returns all the users that have any of the roles supplied in the supplied
	 * <code>CSBranch</code>.
	 * 
	 * @param branch branch to check the roles for.
	 * @param roles roles to check.
	 * @return <code>Collection</code> of <code>CSUser</code> objects that
	 *         have at least one of the supplied roles associated with their user
	 *         or associated with a group they are part of.
	 */
	public static Collection<CSUser> getUsersWithRoles(CSBranch branch, Collection<String> roles)
	{
		Collection<CSUser> usersWithRoles = new HashSet<CSUser>();
		
		// roles must not be null. Each role is looked up on its own, so a blank role only adds
		// nothing.
		for(String role : roles)
		{
			usersWithRoles.addAll(getUsersWithRole(branch, role));
		}
		
		return usersWithRoles;
	}

}
