package com.melvaza.livesite.mail;

import com.melvaza.livesite.common.service.Service;

import java.util.Collection;
import java.util.Map;

/**
 * Interface for an application service that can send
 * basic SMTP mail using a {@link Collection} of SMTP 
 * servers associated with local LiveSite server 
 * deployment.
 *
 */
public interface MailService extends Service {

	/**
	 * A string name used to identify this service
	 * in the application context.
	 */
	public final static String APP_CONTEXT_ID = "mail.MailService";

	/**
	 * The name of the property that defines the SMTP
	 * server host(s).
	 */
	public static final String MAIL_SMTP_HOST_PROP = "mail.smtp.host";

	/**
	 * Sends mail using basic plain text formatting using the {@link String}
	 * <code>body</code> to accumulate a plain-text message that does not
	 * contain any binary attachments or embedded text from any markup 
	 * language.
	 * 
	 * @param recipients A {@link Collection} of {@link String} objects 
	 * 					 representing the email address of each message 
	 *                   recipient. 
	 * @param subject The text to be used for the email subject line only.
	 * @param body The simple text for the body of the message.
	 * @param from The email address of the person sending the message.
	 */
	public void sendMail(Collection recipients, String subject, String body,
            String from);

    /**
     * Sends HTML email, same as
     * {@link #sendMail(Collection, String, String, String)} except that the
     * message is formatted as HTML. The client of this method should build the
     * message text exactly as it is supposed to look as <code>body</code>.
     * @param recipients
     * @param from
     * @param subject
     * @param body
     */
    public void sendHtmlMail(Collection recipients, String from, String subject,
        String body);

	/**
	 * Sends mail using multipart MIME formatting to wrap the list of <code>parts</code>
	 * in the message body container.  The compatibility of content and
	 * its presumed mime type is a assumed responsibility of the client of this method.
	 * 
	 * @param recipients A {@link Collection} of {@link String} objects
	 *         representing the basic email address of message recipients.
	 * @param subject The text for the subject line of the message.
	 * @param body The text body of the message to be displayed as <code>text/plain</code>
	 *         if the underlying mail client cannot interpret the message <code>parts</code>.
	 * @param parts A {@link java.util.Map} containing one or more parts that will be wrapped
	 *         in a multi-part MIME message when delivered to the SMTP server.  The part
	 *         title is the key.
	 */
	public void sendMultiPartMail(Collection recipients, String subject, String body, Map parts);


    /**
	 * Returns a collection of SMTP host names.
	 * @return the configured SMTP hosts
	 */
	public Collection getSmtpHosts();
	
}
