package com.melvaza.livesite.model.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Any properties changes done directly on the _L needs
 * to be propagated so locale specific areas are updated with the changes when that locale specific area 
 * has not overridden the specific properties.  
 * 
 * The semantics to work once one of the following items are present:
 *   1. Add a new component to the _L and then an overridden published site update would
 * 	    be triggered
 *   2. Remove a component from the _L
 *   3. Change in order
 *   4. Overriding the property of a component in a _L
 *   5. Resource change
 *
 * abstract class to handle propagation of  list like properties  
 *
 * @param <T>
 */
abstract class ListPropagator<T> {
	/**
	 * Named after the concrete subclass, so each propagator logs under its own category.
	 */
	protected final Log mLogger = LogFactory.getLog(this.getClass());
	
	/**
	 * Abstract method which needs to implemented in subclasses
	 * Method should return true if the two objects are same based on some criteria
	 * 
	 * @param object1
	 * @param object2
	 * @return
	 */
	public abstract boolean equals(T object1, T object2);
	
	
	/**
	 * Find matching element in list based on some criteria provided in equals method
	 * 
	 * @param list
	 * @param element
	 * @return
	 */
	private T find(List<T> list, T element) {
		// Returns the first element of list that matches by the overloaded equals, or null.
		T retElement = null;
		for (T iElement : list) {
			if (equals(iElement, element)) {
				retElement = iElement;
				break;
			}
		}
		return retElement;
	}
	
	/**
	 * Find matching element in list and remove it from list
	 * 
	 * @param list
	 * @param element
	 * @return
	 */
	private T findAndRemove(List<T> list, T element) {
		// Removes only the first match, so each duplicate consumes one entry.
		T retElement = null;
		Iterator<T> iterator = list.iterator();
		while (iterator.hasNext()) {
			T iElement = iterator.next();
			if (equals(iElement, element)) {
				retElement = iElement;
				iterator.remove();
				break;
			}
		}
		return retElement;
	}
	
	
	/**
	 * Get index for a element based on some criteria provided in equals method
	 * 
	 * @param list
	 * @param element
	 * @return
	 */
	private int indexOf(List<T> list, T element) {
		// -1 when no element matches.
		int index = 0;
		int retIndex = -1;
		for (T iElement : list) {
			if (equals(iElement, element)) {
				retIndex = index;
				break;
			}
			index++;
		}
		return retIndex;
	}
	
	/**
	 * Check if order is same 
	 * 
	 * @param list1
	 * @param list2
	 * @return
	 */
	private boolean isOrderSame(List<T> list1, List<T> list2) {
		// Elements missing from the smaller list are skipped. Order is the same when the matched
		// positions never go down. Example: [a,b,c] against [c,a] finds a at 1, skips b, then
		// finds c at 0, so the result is false. Empty lists count as the same order.
		int position = 0;
		int lastPosition = 0;
		List<T> bigList;
		List<T> smallList;
		boolean isOrderSame = true;
		
		if (list1.size() > list2.size()) {
			bigList = list1;
			smallList = list2;
		} else {
			bigList = list2;
			smallList = list1;
		}
		
		Iterator<T> iterator = bigList.iterator();
		while (iterator.hasNext()) {
			T iElement = iterator.next();
			position = indexOf(smallList, iElement);
			if (position != -1) {
				if (position < lastPosition) {
					isOrderSame = false;
					break;
				}
				lastPosition = position;
			}
		}
		return isOrderSame;
	}
	
	/**
	 * Method called for props propagation e.g. in case of List<RuntimeController>, the props are the parameters
	 * of RuntimeController
	 * 
	 * @param object1
	 * @param object2
	 * @param object
	 * @return
	 */
	abstract boolean propagateProperties(T object1, T object2, T object); 	

	
	
	/**
	 * Method implemented by this abstract class to handle propagation of list properties e.g. 
	 * list of Resources. This method delegates to an abstract method to handle props propagation
	 * on list objects. 
	 * 
	 * @param oldList
	 * @param newList
	 * @param list
	 * @return
	 */
	public final boolean propagateChanges(List<T> oldList, List<T> newList, List<T> list) {
		// Snapshot, so the return value reflects any change of content or order in list.
		List<T> listBeforeModification = new LinkedList<T>();
		listBeforeModification.addAll(list);
		
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("Before proppagation");
			mLogger.debug("oldList:" + oldList);
			mLogger.debug("newList:" + newList);
			mLogger.debug("list:" + list);
		}
		
		// If the relative order is unchanged, list is rebuilt in newList order. Otherwise the
		// local order is kept and elements are only inserted and removed.
		if (isOrderSame(oldList, list)) {
			mLogger.debug("order same");
			List<T> onlyInList = new LinkedList<T>();
			onlyInList.addAll(list);
			List<T> finalList = new LinkedList<T>();
			
			// The local instance is kept over the new one. An element in old and new but missing
			// locally stays deleted, and only elements new at the base are added.
			for (T newElement : newList) {
				T retElement = findAndRemove(onlyInList, newElement);
				if (retElement != null) {
					finalList.add(retElement);
				} else {
					T oldElement = find(oldList, newElement);
					if (oldElement == null) {
						finalList.add(newElement);
					}
				}
			}
			
			
			// Elements found only locally go back after their nearest preceding local neighbour
			// already in finalList, or at the front.
			for (T element : onlyInList) {
				int position  = indexOf(list, element);
				findPriorAndAdd(list, finalList, element, position-1);
			}
			
			// List.remove uses the element's own equals, not the overload, and drops only the
			// first occurrence.
			for (T oldElement : oldList) {
				T newElement = find(newList, oldElement);
				if (newElement == null) {
					finalList.remove(oldElement);
				} 
			}
			// Replaced in place so callers holding this list see the result.
			list.clear();
			list.addAll(finalList);
		} else {
			mLogger.debug("order different");
			int index = 0;
			for (T newElement : newList) {
				T oldElement = find(oldList, newElement);
				T element = find(list, newElement);

				// Properties are propagated only in this branch.
				if (oldElement != null) {
					if (element != null) {
						propagateProperties(oldElement, newElement, element);	
					}
				} else {
					// An element added at the base goes after its nearest predecessor in newList
					// that exists locally, or at the front.
					if (index == 0) {
						list.add(0, newElement);
					} else {
						int reverseIndex = index - 1;
						findPriorAndAdd(newList, list, newElement, reverseIndex);
					}
				}
				index++;
			}
			
			for (T oldElement : oldList) {
				T newElement = find(newList, oldElement);
				if (newElement == null) {
					list.remove(oldElement);
				} 
			}
		}
		
		// Only List.equals decides the result; the return of propagateProperties is not used.
		boolean isModified = !listBeforeModification.equals(list);
		
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("Modified:" + isModified);
			if (isModified) {
				mLogger.debug("After propagation");
				mLogger.debug("list:" + list);
			}
		}
		
		return isModified;
	}
	
	/**
	 * Find if previous element of the element added to newList (listToAdd) exist in the current
	 * list. If yes then it adds the new Element after the previous element  
	 * 
	 * @param listForFind
	 * @param listToAdd
	 * @param elementToAdd
	 * @param index
	 */
	private void findPriorAndAdd(List<T> listForFind, List<T> listToAdd, T elementToAdd, int index) {
		// Walks back from index in listForFind to the first element also in listToAdd and inserts
		// right after it. An index of -1, or no such predecessor, puts elementToAdd at the front.
		// index must be below listForFind.size().
		T prevElement = null;
		int positionToAdd = -1;
		
		while(index >= 0) {
			prevElement = listForFind.get(index);
			positionToAdd = indexOf(listToAdd, prevElement) + 1;
			
			// indexOf + 1 is 0 only when the predecessor is absent from listToAdd.
			if (positionToAdd > 0) {
				if (positionToAdd == listToAdd.size()) {
					listToAdd.add(elementToAdd);
				} else {
					listToAdd.add(positionToAdd, elementToAdd);
				}
				break;
			}
			
			index--;
		}
		
		if (index == -1) {
			listToAdd.add(0, elementToAdd);
		}
	}
	


}
