package com.melvaza.livesite.campaign.dao.impl;

import com.melvaza.livesite.campaign.Campaign;
import com.melvaza.livesite.campaign.CampaignChannel;
import com.melvaza.livesite.campaign.LeadList;
import com.melvaza.livesite.campaign.dao.CampaignDAO;
import com.melvaza.livesite.hibernate.dao.impl.BaseHibernateDataAccessObject;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CampaignDAOImpl extends BaseHibernateDataAccessObject implements CampaignDAO
{
    public CampaignDAOImpl()
    {
        super();
    }

    public CampaignDAOImpl(final Class persistentClass)
    {
        super(persistentClass);
    }

    /**
     * For an already persisted Campaign, removes the stored CampaignChannels and LeadLists that are
     * no longer selected on the incoming Campaign, then merges the incoming Campaign into the
     * current session.
     */
    public Object makePersistent(Object entity)
    {
        final Campaign incomingCampaign = (Campaign)entity;

        // A blank id means the campaign has never been stored, so there is nothing to scrub and it
        // goes straight to the merge.
        if (StringUtils.isNotBlank(incomingCampaign.getCampaignId())) { // persisted campaign

        	//Get the Campaign from database
            Campaign storedCampaign = (Campaign)findById(incomingCampaign.getCampaignId());

            // Step 1: Update the StoredCampaign's Selected CampaignChannels according to the process
            //          outlined in the Javadoc for this function above.
			for (Iterator<CampaignChannel> campChannelIt = storedCampaign.getSelectedChannels().iterator(); campChannelIt.hasNext(); )
			{
				final CampaignChannel storedChannel = campChannelIt.next();
                Boolean found = Boolean.FALSE;
                // Position of the matching incoming channel. It is reused below to reach that
                // channel's lead lists, so it must advance in step with the inner loop.
                int newChannelMatchingIndex = 0;

				for (CampaignChannel newChannel: incomingCampaign.getSelectedChannels())
				{
                    if (storedChannel.getCampaignChannelId().equals(newChannel.getCampaignChannelId()))
					{
						found = Boolean.TRUE;
						break;
					}
					newChannelMatchingIndex++;
				}

				//  Remove that Channel in Case that channel is not found
				if (!found)
				{
					// Removing through the iterator avoids a ConcurrentModificationException on
					// the stored list.
					campChannelIt.remove();
				} 
				else
				{
					// Step 1b: Scrub the Selected LeadLists
					for (Iterator<LeadList> leadListIt = storedChannel.getSelectedLeadLists().iterator(); leadListIt.hasNext(); )
					{
						final LeadList storedLeadList = leadListIt.next();
						found = Boolean.FALSE;

						// Lead lists are compared only against the incoming channel with the same
						// id, never across other channels.
						for(LeadList newLeadList: incomingCampaign.getSelectedChannels().get(newChannelMatchingIndex).getSelectedLeadLists())
						{
							if (storedLeadList.getLeadListId().equals(newLeadList.getLeadListId()))
							{
								found = Boolean.TRUE;
								break;
							}
						}

						if (!found)
						{
							leadListIt.remove();
						}
					}
				}
			}

            // Persists the scrubbed stored campaign first, so the removals reach the session
            // before the incoming state is merged.
            storedCampaign = (Campaign)super.makePersistent(storedCampaign);
        }

        // Step 2: Finally merge the incoming Campaign into the current session.

        final Object o = super.getCurrentSession().merge(incomingCampaign);
        ((Campaign)o).setTransient(false);
        return o;
    }

    public Object makeTransient(Object entity)
    {
        final Object o = super.makeTransient(entity);
        ((Campaign)o).setTransient(true);
        return o;
    }

    public Object findById(final Serializable id)
    {
        final Object o = super.findById(id);
        // Every selected channel of a loaded campaign gets setSuperProperties called before the
        // campaign is handed out.
        for (int i=0; o != null && i < ((Campaign)o).getSelectedChannels().size(); i ++ )
        {
            ((Campaign)o).getSelectedChannels().get(i).setSuperProperties();
        }
        return o;
    }

	public List getCampaignsWithChannels( List searchArguments)
	{
		List<Campaign> campaigns = findBySearchArguments( searchArguments );
		initialize(campaigns);
		return campaigns;
	}

	/**
	 * Hook run by initialize for each entity; entities that are not a Campaign are left untouched.
	 */
	protected void doInitialize( Object entity )
	{
		 if (entity instanceof Campaign) {
			 Campaign campaign = (Campaign)entity;
             for (CampaignChannel campaignChannel:campaign.getSelectedChannels())
             {
                 campaignChannel.setSuperProperties();
             }
		 }
	}
}
