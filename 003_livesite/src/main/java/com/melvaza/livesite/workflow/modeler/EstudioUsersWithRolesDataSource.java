/*
 * Lists the users of an eStudio project who hold any of the requested roles, for use by a Select
 * component. The map goes from user name to display name. execute resolves the branch of the
 * server-context vpath and confirms that the branch has an eStudio project name. It then reads the
 * role list with the inherited getRoles and opens the project workarea. Each user of the
 * workarea's group is checked against their roles on the branch. Every early exit and every caught
 * CSException or BranchConfigException returns whatever the map holds so far, and those exits are
 * logged.
 */
package com.melvaza.livesite.workflow.modeler;

import com.melvaza.cssdk.access.CSGroup;
import com.melvaza.cssdk.access.CSRole;
import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.datasource.MapDataSource;
import com.melvaza.datasource.core.DataSourceContext;
import com.melvaza.ui.teamsite.estudio.blc.ProjectBranchConfigProvider;
import com.melvaza.ui.teamsite.estudio.blc.ProjectBranchConfigProviderImpl;
import com.melvaza.ui.teamsite.filesys.blc.BranchConfigException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A DataSource plugin which can be called from a Select component to list eStudio workflow users.
 *
 * Example usage:
 *
 *<select name="languages" label="Languages" width="14em" datasource.type="datasource" size="7"
 *selected="EN" datasource.name="com.melvaza.livesite.workflow.modeler.EstudioUsersWithRolesDataSource">
 *<datasource.parameter datasource.parameter.name="Roles" datasource.parameter.value="FR,ES,CN,DE"/>
 *</select>
 */
public class EstudioUsersWithRolesDataSource extends UsersWithRolesDataSource implements MapDataSource {
    /**
     * Shared by all instances and assigned only inside execute. isEstudioBranch and
     * getEstudioWorkarea read it, so calling them before any execute has run leaves it null.
     */
    private static ProjectBranchConfigProvider branchConfig;

    @Override
	public Map<String, String> execute(DataSourceContext context) {
        // A TreeMap keeps entries sorted by user name, so the options appear in name order.
        Map<String, String> result = new TreeMap<String, String>();

        String vpath = context.getServerContext();

        // With no server context there is no branch to inspect, and an empty map is returned
        // without logging.
        if (!StringUtils.isEmpty(vpath)) {
            CSClient client = getClient(context);
            if (client != null) {
                CSVPath currentVpath = new CSVPath(vpath);

                try {
                    Set<String> roleSet = new HashSet<String>();
                    CSBranch branch = client.getBranch(currentVpath.getBranch(), true);
                    if (branch == null) {
                        if (mLogger.isErrorEnabled()) {
                        mLogger.error("execute:"+"The estudio branch is null");
                        }
                        return result;
                    }
                    // This must come before isEstudioBranch, which reads the static field.
                    branchConfig = new ProjectBranchConfigProviderImpl();

                    if (!isEstudioBranch(branch)) {
                        if (mLogger.isErrorEnabled()) {
                            mLogger.error("execute:The branch " + branch.getVPath() + " is not an estudio branch");
                        }
                        return result;
                    }
                    // Roles come from the "Roles" parameter, split on "Delimiter" or a comma by
                    // default. For example, "FR,ES" gives FR and ES. With no Roles parameter the
                    // list is empty and the method returns here.
                    Collection<String> roles = getRoles(client, context.getAllParameters());
                    if (CollectionUtils.isEmpty(roles)) {
                        if (mLogger.isErrorEnabled()) {
                            mLogger.error("execute:No roles configured for estudio users.");
                        }
                        return result;
                    }

                    // getting the estudio workarea
                    CSWorkarea workarea = getEstudioWorkarea(branch, client);
                    if (workarea != null) {
                        // collect the users of the workarea group that hold one of the requested roles on the branch
                        CSGroup group = workarea.getGroup();
                        CSIterator usersInGroup = group.getUsers(true);
                        // Lowercasing both sides makes the match case-insensitive, so a requested
                        // "fr" matches a branch role "FR".
                        for (String role : roles) {
                            roleSet.add(role.toLowerCase());
                        }
                        while (usersInGroup != null && usersInGroup.hasNext()) {
                            CSUser gUser = (CSUser)usersInGroup.next();
                            CSRole[] userRoles = branch.getRoles(gUser);
                            if (userRoles != null && userRoles.length > 0) {
                                for (CSRole userRole : userRoles) {
                                    // A user holding two matching roles is put twice with the same
                                    // key and value, so they still appear once.
                                    if (roleSet.contains(userRole.getName().toLowerCase())) {
                                        String displayName =
                                            gUser.getDisplayName();
                                        // An empty or null display name falls back to the user
                                        // name. For example, user "jdoe" with no display name maps
                                        // to "jdoe".
                                        result.put(gUser.getName(),
                                                   StringUtils.defaultIfEmpty(displayName,
                                                                              gUser.getName()));
                                    }
                                }
                            }
                        }

                    } else {
                        if (mLogger.isErrorEnabled()) {
                            mLogger.error("execute:"+"The estudio workarea is null");
                        }
                        return result;
                    }

                } catch (CSException cse) {
                    // Users already added before the failure stay in the returned map.
                    if (mLogger.isErrorEnabled())
                        mLogger.error("execute: error while communicating with teamsite, unable to populate user map.",
                                      cse);
                } catch (BranchConfigException e) {
                    if (mLogger.isErrorEnabled()) {
                        mLogger.error("execute: error in branch config, unable to populate user map.", e);
                    }
                }
            } else if (mLogger.isErrorEnabled())
                mLogger.error("execute: error retrieving csclient, unable to populate user map.");
        }
        return result;
    }

    /**
     * Tells if the branch is an eStudio branch
     * @param branch the branch to check
     * @return true if the branch has an eStudio project name
     * @throws BranchConfigException
     */
    public Boolean isEstudioBranch(CSBranch branch) throws BranchConfigException {
        // A branch counts as eStudio only when the provider returns a non-empty project name. Both
        // null and "" give false.
        Boolean isEstudio = false;
        String branchName = branchConfig.getEstudioProjectName(branch);
        if (!StringUtils.isEmpty(branchName)) {
            isEstudio = true;
        }
        return isEstudio;
    }
    /**
     * This returns an instance to the eStudio workarea according to the current workarea branch
     * @param branch the eStudio branch
     * @param client the CSclient instance
     * @return a CSWorkarea instance corresponding to the actual estudio workarea.
     * @throws CSException
     * @throws BranchConfigException
     */
    public CSWorkarea getEstudioWorkarea(CSBranch branch, CSClient client) throws CSException,
                                                                                          BranchConfigException {
        // The vpath is the branch vpath extended with "WORKAREA" and the project workarea name
        // that the config provider gives for this branch.
        CSVPath workAreaVPath =
            new CSVPath(branch.getVPath().concat("WORKAREA").concat(branchConfig.getProjectWorkAreaName(branch)));
        // execute treats a null result as an error, logs it, and returns the map unchanged.
        CSWorkarea workarea = client.getWorkarea(workAreaVPath, true);
        return workarea;
    }
}
