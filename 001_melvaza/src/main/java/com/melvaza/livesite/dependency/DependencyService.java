/*
 * Exposes the set of dependency processors a dependency service holds, with a setter that replaces
 * it.
 */
package com.melvaza.livesite.dependency;

import com.melvaza.livesite.common.service.Service;

import java.util.Set;

public interface DependencyService extends Service {
    Set<DependencyProcessor> getDependencyProcessors();

    void setDependencyProcessors(Set<DependencyProcessor> processors);
}
