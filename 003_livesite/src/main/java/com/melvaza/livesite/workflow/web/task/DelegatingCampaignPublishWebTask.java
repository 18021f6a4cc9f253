package com.melvaza.livesite.workflow.web.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.livesite.campaign.AbstractCollateral;
import com.melvaza.livesite.campaign.Campaign;
import com.melvaza.livesite.campaign.CampaignChannel;
import com.melvaza.livesite.campaign.CampaignCollateral;
import com.melvaza.livesite.campaign.service.CampaignService;
import com.melvaza.livesite.spring.ApplicationContextUtils;
import com.melvaza.livesite.workflow.web.task.campaign.CampaignPublishWebTask;

import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

/**
 * DelegatingCampaignPublishWebTask is a web task associated with the publish step of the
 * campaign workflow. The task's main function is to delegate channel by channel publishing to 
 * appropriate CampaignPublishWebTasks. 
 */
public class DelegatingCampaignPublishWebTask extends AbstractAjaxWebTask {

    protected static final String CAMPAIGN_ID_KEY = "campaignId";
    private static final String CUSTOM_JOB_PARAMS = "custom_job_params_";
    private CampaignService campaignService;

    /**
     * This logger is named after the runtime class, so subclasses log under their own name.
     * getDelegateTask logs through the inherited mLogger instead.
     */
    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * Publishes the campaign of the workflow by delegating each selected channel to its
     * publish task, then stores the last publish date.
     */
    public void publish(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
        String campaignId = getCampaignId(context);
        if (null == campaignId) {
            // A missing campaign id stops publishing before any channel is touched.
            throw new RuntimeException("DelegatingCampaignPublishTash.handleExecution: There was an error retrieving the campaignId from the workflow. Please review the logs for details.");
        }
        Campaign campaign = campaignService.findById(campaignId);
        // Collaterals must be restored before the loop, because each delegate is handed the
        // selected collateral instance of its channel.
        populateCollaterals(campaign);
        // Channels publish in the order of getSelectedChannels. An exception from one stops the
        // rest and skips saving the publish date.
        for (CampaignChannel campaignChannel : campaign.getSelectedChannels()) {
            // Retrieve delegated publishing task
            CampaignPublishWebTask<AbstractCollateral> task = getDelegateTask(campaignChannel
                    .getPublishTaskBeanId());
            // Delegate publishing task to do the actual work
            task.publish(context, request, response, campaignChannel,
                    campaignChannel.getSelectedCollateral().getCollateralInstance());
        }
        // The publish date is recorded and saved only after every selected channel published
        // without throwing.
        campaign.setLastPublishDate(new Date());
        campaignService.save(campaign);
        context.setCallback(null);
    }

    /**
     * Re-create the transient collaterals on the campaign from their serialized versions
     * 
     * @param campaign
     */
    private void populateCollaterals(Campaign campaign) {
        for (CampaignChannel campaignChannel : campaign.getSelectedChannels()) {
            // Channels without serialized bytes keep their current selected collateral unchanged.
            if (campaignChannel.getCollateralInstanceSerialized() != null) {
                AbstractCollateral abstractCollateral = (AbstractCollateral) SerializationUtils
                        .deserialize(campaignChannel.getCollateralInstanceSerialized());
                // The available collateral is reused as the holder: its instance is replaced by
                // the deserialized one, and it becomes the selected collateral.
                CampaignCollateral campaignCollateral = campaignChannel.getAvailableCollateral();
                campaignCollateral.setCollateralInstance(abstractCollateral);
                campaignChannel.setSelectedCollateral(campaignCollateral);
            }
        }
    }

    /**
     * getDelegateTask retrieves the appropriate publish web task from the Spring application
     * context, using bean id as key.
     * 
     * @param beanId The bean id for the task to be retrieved
     * @return CampaignPublishWebTask, or null if no application context is available
     * @throws BeansException
     */
    protected CampaignPublishWebTask<AbstractCollateral> getDelegateTask(String beanId)
            throws BeansException {

        ApplicationContext context = ApplicationContextUtils.getApplicationContext();

        if (null != context) {
            // The type argument makes getBean fail if the bean is not a CampaignPublishWebTask.
            // The generic parameter itself is not checked.
            return (CampaignPublishWebTask<AbstractCollateral>) context.getBean(beanId,
                    com.melvaza.livesite.workflow.web.task.campaign.CampaignPublishWebTask.class);
        } else {
            if (mLogger.isErrorEnabled()) {
                mLogger.error("getDelegateTask: could not retrieve application context; unable to get delegate task.");
            }
            return null;
        }
    }

    /**
     * getCampaignId retrieves the appropriate campaign id from the workflow custom job parameter
     * variable.
     * 
     * @param context The Melvaza WebTaskContext object
     * @return String The campaign id, or null if it cannot be retrieved.
     */
    protected String getCampaignId(WebTaskContext context) {

        String campaignId = null;

        try {
            // Only the variable with index 0 is read.
            String jsonString = context.getWorkflow().getVariable(CUSTOM_JOB_PARAMS + 0);
            JSONObject customJobVariableJSON = new JSONObject(jsonString);
            Iterator<String> keys = customJobVariableJSON.keys();
            String key = null;

            // Every key in the custom variable object is checked for the campaign id; if none
            // matches, no campaign id is returned.
            while (keys.hasNext()) {
                key = keys.next();
                if (key.equals(CAMPAIGN_ID_KEY)) {
                    campaignId = customJobVariableJSON.getString(key);
                }
            }
        } catch (JSONException e) {
            // Both failures are only logged. The method then returns null, and publish throws.
            logger
                    .error(
                            "DelegatingCampaignPublishTash.getCampaignId: cannot retrieve campaignId from JSON. Is the parameter name, campaignId, correct? ",
                            e);
        } catch (CSException e) {
            logger
                    .error(
                            "DelegatingCampaignPublishTash.getCampaignId: cannot retrieve custom job param variable from workflow: ",
                            e);
        }

        return campaignId;
    }

    public CampaignService getCampaignService() {
        return campaignService;
    }

    public void setCampaignService(CampaignService campaignService) {
        this.campaignService = campaignService;
    }
}
