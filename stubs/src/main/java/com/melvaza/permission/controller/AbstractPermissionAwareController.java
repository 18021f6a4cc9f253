/* Stand-in for the maker's REST permission library, written from the project's callers. */
package com.melvaza.permission.controller;

import com.melvaza.cssdk.access.CSRole;
import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.factory.CSFactory;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.permission.PermissionAwareController;
import com.melvaza.permission.model.PermissionsOperation;
import com.melvaza.support.service.util.VPathEncodeUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Gives handlers the signed-in user's content server client (kept in the HTTP session, as the
 * UI framework keeps it; the user is request.getRemoteUser(), else the system property ui.user,
 * default the user running this program) after checking that the user may do the operation
 * that getPermissionMap() names for the calling handler method: a master user may do all; any
 * other user needs a role on the project's branch that has the operation.
 */
public abstract class AbstractPermissionAwareController implements PermissionAwareController {

    /** Answered with 403 when the user lacks the operation. */
    @ResponseStatus(HttpStatus.FORBIDDEN)
    public static class PermissionDeniedException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public PermissionDeniedException(String message) {
            super(message);
        }
    }

    public Map<String, PermissionsOperation> getPermissionMap() {
        return new HashMap<String, PermissionsOperation>();
    }

    protected CSClient getCSClient() {
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        HttpSession session = request.getSession(true);
        String user = (request.getRemoteUser() != null) ? request.getRemoteUser() : System.getProperty("ui.user", System.getProperty("user.name"));
        CSClient client = (CSClient) session.getAttribute(CSClient.class.getName());
        try {
            if (client == null || !client.isValid() || !user.equals(client.getCurrentUser().getName())) {
                client = CSFactory.getFactory(new Properties()).getClientForTrustedUser(user, null, request.getLocale() == null ? Locale.getDefault() : request.getLocale(), "iw-cc", null);
                session.setAttribute(CSClient.class.getName(), client);
            }
            check(client, request, callingMethod());
        } catch (CSException e) {
            throw new PermissionDeniedException("Cannot sign in " + user + ": " + e.getMessage());
        }
        return client;
    }

    private String callingMethod() {
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (frame.getClassName().equals(getClass().getName())) {
                return frame.getMethodName();
            }
        }
        return null;
    }

    private void check(CSClient client, HttpServletRequest request, String method) throws CSException {
        PermissionsOperation operation = getPermissionMap().get(method);
        CSUser user = client.getCurrentUser();
        if (operation == null || user.isMaster()) {
            return;
        }
        Map<?, ?> variables = (Map<?, ?>) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
        Object projectId = (variables == null) ? null : variables.get("projectId");
        CSBranch branch = (projectId == null) ? null
            : client.getBranch(new CSVPath(VPathEncodeUtil.decode(projectId.toString())).getBranch(), true);
        for (CSRole role : user.getRoles(branch)) {
            for (com.melvaza.cssdk.access.CSOperation op : role.getOperations()) {
                if (operation.getOperation().equals(op.getName())) {
                    return;
                }
            }
        }
        throw new PermissionDeniedException(user.getName() + " may not " + operation.getOperation());
    }
}
