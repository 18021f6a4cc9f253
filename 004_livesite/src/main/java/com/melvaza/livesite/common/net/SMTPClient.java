/*
 * Sends mail through one JavaMail session bound to a fixed mail host. The public overloads turn
 * string addresses, with optional display names, into InternetAddress objects and delegate to one
 * private method. That method builds a multipart message with a single To recipient, an optional
 * text or HTML body part and one part per attachment path, then sends it. The overloads rethrow
 * MessagingException and wrap any other exception as the cause of a new one, so callers see one
 * checked type.
 */
package com.melvaza.livesite.common.net;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SMTPClient{
	private Session mSession = null;

	public SMTPClient(String mailServer){
		Properties props = new Properties();
		// Only mail.host is set, so every other session setting keeps its JavaMail default.
		props.setProperty("mail.host", mailServer);
		mSession = Session.getInstance(props);
	}

	public void send(String fromAddr, String toAddr, String subject,
			String body) throws MessagingException{
		// The cast to List selects the attachment-taking overload.
		send(fromAddr, toAddr, subject, body, (List) null);
	}

	public void send(String fromName, String fromAddr, String toName,
			String toAddr, String subject, String body)
			throws MessagingException{
		// The cast to List selects the overload that takes names and attachments.
		send(fromName, fromAddr, toName, toAddr, subject, body,
				(List) null);
	}
	
	public void send(String fromAddr, String toAddr, String subject,
			String body, List attachments) throws MessagingException{
		try{
			send(new InternetAddress(fromAddr), new InternetAddress(toAddr),
					null, null, subject, body, false, attachments);
		}catch(MessagingException e){
			throw e;
		}catch(Exception e){
			// AddressException is itself a MessagingException and is rethrown above, so only
			// runtime exceptions reach this wrapper.
			MessagingException me = new MessagingException("failed to send message");
			me.initCause(e);
			throw me;
		}
	}
	
	public void sendHTML(String fromAddr, String toAddr, String subject,
			String body) throws MessagingException{
		try{
			send(new InternetAddress(fromAddr), new InternetAddress(toAddr),
					null, null, subject, body, true,null);
		}catch(MessagingException e){
			throw e;
		}catch(Exception e){
			MessagingException me = new MessagingException("failed to send message");
			me.initCause(e);
			throw me;
		}
	}
	
	public void sendHTML(String fromName, String fromAddr, String toName,
			String toAddr, String subject, String body)	throws MessagingException{
		try{
			send(new InternetAddress(fromAddr, fromName), new InternetAddress(
					toAddr, toName), null, null, subject, body, true,null);
		}catch(MessagingException e){
			throw e;
		}catch(Exception e){
			MessagingException me = new MessagingException("failed to send message");
			me.initCause(e);
			throw me;
		}
	}

	public void send(String fromName, String fromAddr, String toName,
			String toAddr, String subject, String body, List attachments)
			throws MessagingException{
		try{
			send(new InternetAddress(fromAddr, fromName), new InternetAddress(
					toAddr, toName), null, null, subject, body, false,
					attachments);
		}catch(MessagingException e){
			throw e;
		}catch(Exception e){
			// UnsupportedEncodingException from the two-argument InternetAddress constructor is
			// wrapped here.
			MessagingException me = new MessagingException("failed to send message");
			me.initCause(e);
			throw me;
		}
	}

	/**
	 * cc and bcc are null from every public overload, so only the To recipient is ever set.
	 */
	private void send(Address from, Address to, Address cc,
			Address bcc, String subject, String body, boolean bodyIsHTML,
			List attachments) throws MessagingException{

		Message m = new MimeMessage(mSession);
		m.setFrom(from);

		if(to != null){
			m.setRecipient(Message.RecipientType.TO, to);
		}
		if(cc != null){
			m.setRecipient(Message.RecipientType.CC, cc);
		}
		if(bcc != null){
			m.setRecipient(Message.RecipientType.BCC, bcc);
		}

		m.setSubject(subject);

		Multipart mp = new MimeMultipart();

		// A null or empty body adds no text part, so a message may hold only attachments, or no
		// parts at all.
		if(body != null && body.length() > 0){
			MimeBodyPart bodyPart = new MimeBodyPart();
			bodyPart.setText(body);
			if(bodyIsHTML){
				// setText marks the part as plain text; the header replaces that with text/html
				// without a charset.
				bodyPart.setHeader("Content-Type", "text/html");
			}
			mp.addBodyPart(bodyPart);
		}
		//Add each attachment to the mail
		if(attachments != null){
			for(Iterator i = attachments.iterator(); i.hasNext();){
				MimeBodyPart attPart = new MimeBodyPart();
				// Each list entry must be a String path. The attachment is named after the file's
				// last path component, so "/tmp/report.pdf" appears as "report.pdf".
				File f = new File((String) i.next());
				DataHandler dh = new DataHandler(new FileDataSource(f
						.getPath()));
				attPart.setDataHandler(dh);
				attPart.setFileName(f.getName());
				mp.addBodyPart(attPart);
			}
		}

		m.setContent(mp);

		// Transport.send saves the message changes and delivers through the session's mail host.
		Transport.send(m);
	}

	public static void main(String[] args) throws Exception{
	}
}
