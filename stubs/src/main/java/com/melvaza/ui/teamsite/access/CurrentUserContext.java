/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.access;

import com.melvaza.cssdk.access.CSRole;
import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.base.impl.context.ScopeAccessPrivate;
import com.melvaza.ui.teamsite.auth.CSClientContext;

/**
 * The signed-in user and the role it works in on the branch of the request's vpath: "master"
 * for a master user, else its first role on that branch, else "author".
 */
public class CurrentUserContext implements Context
{
    private static final long serialVersionUID = 1L;

    private String mUserName;
    private String mRoleName = "author";

    public boolean doBeanInitialize()
    {
        return false;
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
        CSClient client = ((ScopeAccessPrivate) scope).getContextSet().getContext(CSClientContext.class).getCSClient();
        CSUser user = client.getCurrentUser();
        mUserName = user.getName();
        if (user.isMaster())
        {
            mRoleName = "master";
            return;
        }
        String vpath = scope.getRequestScope().getParameter(null, "vpath");
        if (vpath != null && vpath.length() > 0)
        {
            try
            {
                CSBranch branch = client.getBranch(new CSVPath(vpath).getBranch(), false);
                CSRole[] roles = (branch == null) ? null : user.getRoles(branch);
                if (roles != null && roles.length > 0)
                {
                    mRoleName = roles[0].getName();
                }
            }
            catch (CSException e)
            {
                throw new ContextValidationException("cannot read the roles of " + mUserName, e);
            }
        }
    }

    public String getUserName()
    {
        return mUserName;
    }

    public String getRoleName()
    {
        return mRoleName;
    }
}
