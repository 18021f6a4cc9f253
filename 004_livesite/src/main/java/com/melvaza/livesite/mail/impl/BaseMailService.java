/*
 * Sends mail through a fallback list of SMTP servers. The three public send methods fix the
 * content type and hand everything to send. send walks mSmtpHosts in order, builds a fresh
 * JavaMail Session and message for each server, and returns as soon as one server accepts. If
 * every server fails, the last MessagingException is wrapped in a RuntimeException. buildMessage
 * makes a single-part body, or a multipart one when attachments are given.
 */
package com.melvaza.livesite.mail.impl;

import com.melvaza.livesite.common.service.AbstractService;
import com.melvaza.livesite.mail.MailService;
import com.melvaza.livesite.system.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link MailService} that hands each message to the first SMTP server of its list that takes it.
 * The servers come from the comma-separated "host[:port]" list of property <code>mail.smtp.host</code>
 * (system property, or the <code>smtpHosts</code> bean property); the default port is
 * <code>mail.smtp.port</code>, else 25. Default server: localhost:25.
 */
public class BaseMailService extends AbstractService implements MailService {

    private static final Log LOGGER = LogFactory.getLog(BaseMailService.class);

    private static final String MAIL_SMTP_PORT_PROP = "mail.smtp.port";

    private List mSmtpHosts = new ArrayList();

    /**
     * Read once when the instance is made, and used for any host entry without its own ":port". A
     * non-numeric property value makes construction fail with NumberFormatException.
     */
    private int mDefaultPort = Integer.parseInt(System.getProperty(MAIL_SMTP_PORT_PROP, "25"));

    public BaseMailService() {
        setSmtpHosts(System.getProperty(MAIL_SMTP_HOST_PROP, "localhost"));
    }

    /**
     * @param hosts comma-separated list of "host" or "host:port"
     */
    public void setSmtpHosts(String hosts) {
        // Entries are split on commas, trimmed, and blank ones are dropped, so " relay:2525,
        // ,backup " yields [relay:2525, backup]. The new list replaces the old one, and an empty
        // string leaves no server at all.
        List list = new ArrayList();
        String[] names = hosts.split(",");
        for (int i = 0; i < names.length; i++) {
            if (names[i].trim().length() > 0) {
                list.add(names[i].trim());
            }
        }
        mSmtpHosts = list;
    }

    public Collection getSmtpHosts() {
        return mSmtpHosts;
    }

    public void sendMail(Collection recipients, String subject, String body, String from) {
        // The argument order differs from sendHtmlMail: here the sender comes last.
        send(recipients, from, subject, body, "text/plain; charset=UTF-8", null);
    }

    public void sendHtmlMail(Collection recipients, String from, String subject, String body) {
        send(recipients, from, subject, body, "text/html; charset=UTF-8", null);
    }

    public void sendMultiPartMail(Collection recipients, String subject, String body, Map parts) {
        // No sender is passed, so buildMessage falls back to setFrom() with no argument, which
        // takes the address from the session's mail.from.
        send(recipients, null, subject, body, "text/plain; charset=UTF-8", parts);
    }

    /**
     * Builds the message and tries the servers in order; fails when none takes it.
     */
    protected void send(Collection recipients, String from, String subject, String body, String contentType,
            Map parts) {
        MessagingException failure = null;
        for (Iterator i = mSmtpHosts.iterator(); i.hasNext();) {
            // "relay:2525" splits into [relay, 2525], giving port 2525. "relay" yields only
            // host[0], so the default port is used.
            String[] host = ((String) i.next()).split(":");
            Properties props = new Properties();
            props.setProperty("mail.smtp.host", host[0]);
            props.setProperty("mail.smtp.port", (host.length > 1) ? host[1] : String.valueOf(mDefaultPort));
            // Copied into each session so that a message without an explicit sender still gets
            // mail.from as its From address.
            if (null != System.getProperty("mail.from")) {
                props.setProperty("mail.from", System.getProperty("mail.from"));
            }
            try {
                // The message is rebuilt for each server because a MimeMessage belongs to the
                // Session it was created with.
                Transport.send(buildMessage(Session.getInstance(props), recipients, from, subject, body,
                        contentType, parts));
                return;
            } catch (MessagingException e) {
                LOGGER.warn("Sending mail through " + host[0] + " failed: " + e.getMessage());
                failure = e;
            }
        }
        // The cause is the last server's failure. With an empty server list the loop never runs
        // and the cause is null.
        throw new RuntimeException("Mail could not be sent through " + mSmtpHosts, failure);
    }

    protected Message buildMessage(Session session, Collection recipients, String from, String subject,
            String body, String contentType, Map parts) throws MessagingException {
        MimeMessage message = new MimeMessage(session);
        if (null == from) {
            message.setFrom();
        } else {
            message.setFrom(new InternetAddress(from));
        }
        for (Iterator i = recipients.iterator(); i.hasNext();) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress((String) i.next()));
        }
        message.setSubject(subject, "UTF-8");
        if (null == parts || parts.isEmpty()) {
            message.setContent(body, contentType);
        } else {
            MimeMultipart multipart = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setContent(body, contentType);
            multipart.addBodyPart(text);
            for (Iterator i = parts.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                MimeBodyPart part = new MimeBodyPart();
                // A DataSource value is attached with its own content type through a DataHandler.
                // Any other value becomes a UTF-8 text part of its string form. Either way, the
                // map key becomes the attachment's file name.
                if (entry.getValue() instanceof DataSource) {
                    part.setDataHandler(new DataHandler((DataSource) entry.getValue()));
                } else {
                    part.setText(String.valueOf(entry.getValue()), "UTF-8");
                }
                part.setFileName(String.valueOf(entry.getKey()));
                multipart.addBodyPart(part);
            }
            message.setContent(multipart);
        }
        return message;
    }

    public void initService() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Mail service sends through " + mSmtpHosts);
        }
    }

    public String getServiceDescription() {
        return "Mail Service v" + Version.getProductVersion();
    }
}
