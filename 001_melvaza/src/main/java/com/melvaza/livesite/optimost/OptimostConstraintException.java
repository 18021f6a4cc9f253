package com.melvaza.livesite.optimost;

import com.melvaza.livesite.model.Model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A constraint violation occurred.
 */
public class OptimostConstraintException extends OptimostException {

    private static final long serialVersionUID = 1L;

    protected Object mConstraintViolator;
    
    protected String mConstraint;
    
    /**
     * Null until one of the setForeignKeys overloads is called.
     */
    protected List<String> mForeignKeys;
    
    /**
     * The violator stays null with this constructor.
     */
    public OptimostConstraintException() {
        super();
    }

    public OptimostConstraintException(String message, Object violator) {
        super(message);
        this.mConstraintViolator = violator;
    }
    
    public OptimostConstraintException(String message, Throwable cause, Object violator) {
        super(message, cause);
        this.mConstraintViolator = violator;
    }
    
    public OptimostConstraintException(Throwable cause, Object violator) {
        super(cause);
        this.mConstraintViolator = violator;
    }

    /**
     * The object that perform the action that violated the consraints.
     */
    public Object getConstraintViolator() {
        return this.mConstraintViolator;
    }
    
    /**
     * The name of the constraint that was violated.
     */
    public String getConstraint() {
        return this.mConstraint;
    }

    /**
     * The name of the constraint that was violated.
     */
    public void setConstraint(String constraint) {
        this.mConstraint = constraint;
    }

    /**
     * The list of items that prevented deletion.
     */
    public List<String> getForeignKeys() {
        return this.mForeignKeys;
    }
    
    /**
     * The list of items that prevented deletion.
     */
    public void setForeignKeys(List<String> keys) {
        // Replaces the list reference. Later calls to the Collection overload add to this same
        // list object.
        this.mForeignKeys = keys;
    }
    
    /**
     * The list of items that prevented deletion.
     */
    public void setForeignKeys(Collection<? extends Model> constrainedModels) {
    	// Appends to any existing list, including one passed to setForeignKeys(List), and keeps
    	// duplicate IDs. A null collection throws when iterated.
    	if (mForeignKeys == null) {
    		mForeignKeys = new ArrayList<String>();
    	}
    	for(Model m : constrainedModels) {
    		mForeignKeys.add(m.getId());
    	}
    }
    
    
}
