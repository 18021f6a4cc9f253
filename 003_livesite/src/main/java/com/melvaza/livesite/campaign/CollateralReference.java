package com.melvaza.livesite.campaign;

import com.melvaza.livesite.model.AbstractSimpleModel;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;

public class CollateralReference extends AbstractSimpleModel {

	private static final long serialVersionUID = 1L;
	private String collateralReferenceId;
	private String collateralClassName;
	private String collateralTemplate;
	
	private final Log logger = LogFactory.getLog(getClass());
	
	protected void setProperties(CollateralReference collateralReference) {
        try {
        	setCollateralClassName(collateralReference.getCollateralClassName());
        	setCollateralReferenceId(collateralReference.getCollateralReferenceId());
        	setCollateralTemplate(collateralReference.getCollateralTemplate());
		} catch (Exception e) {
			logger.error("Cannot copy properties of reference argument to destination CollateralReference", e);
		}

	}
	
	/**
	 * @return the collateralClassName
	 */
	public String getCollateralClassName() {
		return collateralClassName;
	}
	
	/**
	 * @param collateralClassName the collateralClassName to set
	 */
	protected void setCollateralClassName(String collateralClassName) {
		this.collateralClassName = collateralClassName;
	}
	
	/**
	 * @return the collateralTemplate
	 */
	public String getCollateralTemplate() {
		return collateralTemplate;
	}
	
	/**
	 * @param collateralTemplate the collateralTemplate to set
	 */
	protected void setCollateralTemplate(String collateralTemplate) {
		this.collateralTemplate = collateralTemplate;
	}
	
	/**
	 * Resolves the collateralClassName to a Class instance
	 * 
	 * @return the collateralClass, or null if it cannot be found
	 */
	public Class<?> getCollateralClass() {
		Class<?> result  = null;
		try {
			result = ClassUtils.getClass(collateralClassName);
		} catch (ClassNotFoundException e) {
			logger.error("CollateralReference: failed to find the specified collateralClassName "+collateralClassName);
		}
		return result;
	}

	/**
	 * Creates an instance of a collateral
	 * 
	 * @return abstract collateral
	 */
	public AbstractCollateral createCollateralInstance() {
		Class<?> clazz = getCollateralClass();
		return (AbstractCollateral) BeanUtils.instantiateClass(clazz);
	}

	/**
	 * @return the collateralReferenceId
	 */
	public String getCollateralReferenceId() {
		return collateralReferenceId;
	}

	/**
	 * @param collateralReferenceId the collateralReferenceId to set
	 */
	protected void setCollateralReferenceId(String collateralReferenceId) {
		this.collateralReferenceId = collateralReferenceId;
	}
}
