/* Stand-in for the maker's REST permission library, written from the project's callers. */
package com.melvaza.permission;

import com.melvaza.permission.model.PermissionsOperation;

import java.util.Map;

/** A controller that names, per handler method, the operation a user needs. */
public interface PermissionAwareController {

    Map<String, PermissionsOperation> getPermissionMap();
}
