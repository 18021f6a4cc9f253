package com.melvaza.livesite.workflow.web.task.campaign.impl;

import com.melvaza.livesite.business.BusinessPageGenerator;
import com.melvaza.livesite.campaign.CampaignChannel;
import com.melvaza.livesite.campaign.EmailCollateral;
import com.melvaza.livesite.campaign.Lead;
import com.melvaza.livesite.campaign.LeadList;
import com.melvaza.livesite.campaign.service.LeadListService;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.mail.MailService;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.workflow.web.task.WebTaskContext;
import com.melvaza.livesite.workflow.web.task.campaign.CampaignPublishWebTask;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Sends one HTML email to each distinct active lead. The page is rendered once, then personalised
 * per lead with Velocity.
 */
public class EmailCampaignPublishWebTask implements CampaignPublishWebTask<EmailCollateral> {
	private static final String PAGE_SUFFIX = ".html";
	private static final String PAGE_POST_RENDERING_PROCESSOR = "com.melvaza.livesite.model.page.PostRenderingProcessor";
	private MailService mailService;
	private VelocityEngine velocityEngine;
	private LeadListService leadListService;
	protected Logger logger = Logger.getLogger(getClass().getName());


	/**
	 * Must run before publish, because the engine field stays null until it does.
	 */
	public void init() {
		velocityEngine = new VelocityEngine();
		velocityEngine.init();
	}

	public void destroy() {
		velocityEngine.reset();
	}

	@Override
	public void publish(WebTaskContext context, HttpServletRequest request, HttpServletResponse response,
			CampaignChannel campaignChannel, EmailCollateral selectedCollateral) throws RuntimeException {

		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

		// retrieve collateral page and site data
		Page page = lsContext.getBusinessPage().getPage(selectedCollateral.getTemplatePath());

		// The site is resolved from the same template path as the page, so both describe one
		// collateral.
		Site site = lsContext.getBusinessSite().getCurrentSite(selectedCollateral.getTemplatePath());

		// generate the page content, using the page generator helper
		BusinessPageGenerator bizGenerator = lsContext.getBusinessPageGenerator();

		String areaPath = VPathHelper.getInstance().getAreaVPath(site.getVPath());

		// For example, a site named "corp" gives "html/corp".
		String htmlDirPath = "html/" + site.getName();

		List pageGenerations = bizGenerator.getPageGenerations(new String[] { selectedCollateral.getTemplatePath() },
				PAGE_SUFFIX, htmlDirPath, areaPath, PAGE_POST_RENDERING_PROCESSOR);

		// We are not iterating here on page lists as there is only one page for an
		// Email Collateral.
		// make sure page generation was successful
		List<String> renderedPages = bizGenerator.generatePageContent(pageGenerations, site, null);

		// A null or empty result means generation failed, and control falls through to the
		// exception at the end.
		if (null != renderedPages && renderedPages.size() != 0) {
			String renderedPage = renderedPages.get(0);

			// retrieve leads
			Set<String> leadsProcessed = new HashSet<String>();
			List<String> leadsFailed = new ArrayList<String>();
			// The processed set spans all selected lists, so an address that appears on two lists
			// is mailed only once.
			for (LeadList leadList : campaignChannel.getSelectedLeadLists()) {
				if (!leadList.getActive()) {
					logger.debug("EmailCampaignPublishTask.publish: lead list is inactive: " + leadList.getName());
					continue;
				}

				List<Lead> leads = leadListService.getLeads(leadList);

				for (Lead lead : leads) {
					// make sure lead is active
					if (!lead.getActive()) {
						logger.debug(
								"EmailCampaignPublishTask.publish: lead inactive, skipping: " + lead.getEmail());
						continue;
					}

					// make sure this is not a duplicate lead
					if (leadsProcessed.contains(lead.getEmail())) {
						logger.debug("EmailCampaignPublishTask.publish: lead already processed, skipping:  "
								+ lead.getEmail());
						continue;
					}

					// render the page
					Map<String, Object> data = new HashMap<String, Object>();
					// Templates reach the lead as $lead, for example $lead.email.
					data.put("lead", lead);
					VelocityContext velocityContext = new VelocityContext(data);
					StringWriter writer = new StringWriter();
					// The rendered page is itself a Velocity template and is evaluated again for
					// each lead. The page name only labels log messages.
					velocityEngine.evaluate(velocityContext, writer, page.getName(), renderedPage);

					String finalHtml = writer.toString();

					// subject must be processed too
					writer = new StringWriter();
					// The subject is evaluated with the same context, so it can use $lead as well.
					velocityEngine.evaluate(velocityContext, writer, page.getName(), selectedCollateral.getSubject());

					String finalSubject = writer.toString();
					// send the email
					try {
						getMailService().sendHtmlMail(Arrays.asList(new String[] { lead.getEmail() }),
								selectedCollateral.getSender(), finalSubject, finalHtml);
					}
					catch (Exception e) {
						// A failed send is logged and its address kept for the error thrown after the
						// loops. The lead is still marked processed, and the loop goes on with the next
						// lead.
						logger.error("EmailCampaignPublishTask.publish: error while sending email.", e);
						logger.error("EmailCampaignPublishTask.publish: couldn't send email to: " + lead.getEmail());
						leadsFailed.add(lead.getEmail());
					}

					// done processing, so add to processed set
					leadsProcessed.add(lead.getEmail());
				}
			}

			if (!leadsFailed.isEmpty()) {
				throw new RuntimeException("EmailCampaignPublisher.publish: couldn't send email to: " + leadsFailed);
			}

			// Returns normally even when no mail went out because every list or lead is inactive.
			return;
		}

		// if we get here we were not able to generate the page
		String error = "EmailCampaignPublisher.publish: we were not able to generate the page";
		logger.error(error);
		throw new RuntimeException(error);
	}

	public MailService getMailService() {
		return mailService;
	}

	public void setMailService(MailService mailService) {
		this.mailService = mailService;
	}

	public LeadListService getLeadListService() {
		return leadListService;
	}

	public void setLeadListService(LeadListService leadListService) {
		this.leadListService = leadListService;
	}
}
