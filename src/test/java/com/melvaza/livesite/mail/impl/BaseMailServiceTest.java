/*
 * Sends mail through BaseMailService to an SMTP server that starts fresh for each test on a free
 * localhost port, then reads what arrived from that server's store. A port that was found free and
 * left unopened acts as a host that refuses connections, so the host list can mix live and dead
 * servers.
 */
package com.melvaza.livesite.mail.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Sends through an SMTP server started in-process on localhost.
 */
public class BaseMailServiceTest
{
  GreenMail smtp;
  int port;

  /**
   * Runs before each test, so every test starts with an empty message store and its counts begin
   * at zero.
   */
  @Before
  public void start() throws Exception
  {
    port = freePort();
    smtp = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
    smtp.start();
  }

  @After
  public void stop()
  {
    smtp.stop();
  }

  /**
   * Binding port 0 lets the system pick a free port, and closing the socket before returning
   * leaves nothing listening there.
   */
  static int freePort() throws Exception
  {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @Test
  public void htmlMailReachesEachRecipientWithSenderAndSubject() throws Exception
  {
    BaseMailService service = new BaseMailService();
    service.setSmtpHosts("localhost:" + port);
    service.sendHtmlMail(Arrays.asList("a@example.com", "b@example.com"), "campaign@example.com", "Offer", "<p>Hello</p>");

    MimeMessage[] received = smtp.getReceivedMessages();
    // The server keeps one message per recipient, so two addresses give a length of 2.
    assertEquals(2, received.length);
    assertEquals("campaign@example.com", received[0].getFrom()[0].toString());
    assertEquals("Offer", received[0].getSubject());
    assertTrue(received[0].getContentType().startsWith("text/html"));
    assertTrue(((String) received[0].getContent()).contains("<p>Hello</p>"));
  }

  @Test
  public void aServerThatIsDownIsSkippedAndNoServerIsAnError() throws Exception
  {
    BaseMailService service = new BaseMailService();
    service.setSmtpHosts("localhost:" + freePort() + ",localhost:" + port);
    // The arguments here run recipients, subject, body, sender, unlike sendHtmlMail's order of
    // recipients, sender, subject, body.
    service.sendMail(Arrays.asList("a@example.com"), "Plain", "text", "from@example.com");
    assertEquals(1, smtp.getReceivedMessages().length);

    service.setSmtpHosts("localhost:" + freePort());
    try {
      // With only a dead host left, the call must throw, and the count stays at the 1 message from
      // the first send.
      service.sendMail(Arrays.asList("a@example.com"), "Plain", "text", "from@example.com");
      fail("no server took the mail");
    } catch (RuntimeException expected) {
      assertEquals(1, smtp.getReceivedMessages().length);
    }
  }
}
