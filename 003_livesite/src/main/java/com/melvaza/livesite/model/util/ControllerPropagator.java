package com.melvaza.livesite.model.util;

import com.melvaza.livesite.runtime.controller.RuntimeController;

import java.util.Iterator;
import java.util.Map;

/**
 * Implementation of ListPropagator<RuntimeController> to handle RuntimeController specific
 * propagation 
 *
 */
final class ControllerPropagator extends ListPropagator<RuntimeController> {

	/**
	 * Two controllers match when equal, or when they share object, method and parameter names, so
	 * a controller whose parameter values changed at the base still finds its localized copy.
	 */
	@Override
	public boolean equals(RuntimeController controller1, RuntimeController controller2) {
		if (!controller1.equals(controller2)) {
			// not equal, but the same object, method and parameter names still count as the same
			// otherwise return false
			if(!(controller1.getObject().equals(controller2.getObject()) && 
					controller1.getMethod().equals(controller2.getMethod()) &&
					controller1.getParams().keySet().equals(controller2.getParams().keySet()))) {
				// object and methods are not the same, return false						
				return false;
			}
		}
		
		return true;

	}

	/**
	 * Copies each new parameter value only where the localized value still equals the old one, so
	 * local overrides are kept and no key is added or removed. Returns true if any value was
	 * written, even one equal to the value it replaced.
	 */
	@Override
	public boolean propagateProperties(RuntimeController object1, RuntimeController object2,
			RuntimeController object) {
		boolean isMapModified = false;
		Map<String, String> mapOld = object1.getParams();
		Map<String, String> mapNew = object2.getParams();
		Map<String, String> map = object.getParams();
		if (!mapOld.equals(mapNew)) {
			Iterator it = mapNew.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
				String key = entry.getKey();
							
				String oldValue = mapOld.get(key);
				String localeValue = map.get(key);
				// In propagateChanges the old and new controllers were matched by equals, so they
				// share parameter names and every key here is in mapOld.
				if (oldValue.equals(localeValue)) {
					map.put(key, entry.getValue());
					isMapModified = true;
				} 
			}
		}
		return isMapModified;
	}
}
