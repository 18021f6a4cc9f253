package com.melvaza.livesite.campaign;

import org.apache.commons.lang3.SerializationUtils;

public class CampaignCollateral extends CollateralReference {
	private static final long serialVersionUID = 1L;
	
	private byte[] collateralInstanceSerialized;
	
	public CampaignCollateral(CollateralReference collateralReference) {
		super.setProperties(collateralReference);
	}
	
	protected CampaignCollateral() {}

	/**
	 * Creates an instance of a collateral given the information contained in this object
	 * 
	 * @return abstract collateral
	 */
	public AbstractCollateral getCollateralInstance() {
		if(null == collateralInstanceSerialized) {
			return super.createCollateralInstance();
		} else {
			return (AbstractCollateral) SerializationUtils.deserialize(collateralInstanceSerialized);
		}
	}
	
	/**
	 * @param collateralInstance the collateral instance to store in serialized form
	 */
	public void setCollateralInstance(AbstractCollateral collateralInstance) {
		setCollateralInstanceSerialized(SerializationUtils.serialize(collateralInstance));
	}

	/**
	 * @return the collateralInstanceSerialized
	 */
	protected byte[] getCollateralInstanceSerialized() {
		return collateralInstanceSerialized;
	}

	/**
	 * @param collateralInstanceSerialized the collateralInstanceSerialized to set
	 */
	protected void setCollateralInstanceSerialized(
			byte[] collateralInstanceSerialized) {
		this.collateralInstanceSerialized = collateralInstanceSerialized;
	}
	
}
