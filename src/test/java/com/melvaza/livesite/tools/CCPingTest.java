/*
 * Runs CCPing twice against one port. The first run happens while nothing listens and must end in
 * a BuildException after three pings. The second runs while a helper thread binds an HttpServer to
 * that port after 500 ms, and it must return normally. The port is found by opening and closing a
 * ServerSocket on port 0, so it is free but not held.
 */
package com.melvaza.livesite.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.apache.tools.ant.BuildException;
import org.junit.Test;

/**
 * The Ant task that waits for the content center: it keeps pinging while nothing answers on the
 * port, and ends once /iw-cc answers 200.
 */
public class CCPingTest
{
    @Test
    public void waitsUntilTheContentCenterIsUp() throws Exception
    {
        int port;
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        // Created unbound; the helper thread binds it to the chosen port.
        HttpServer server = HttpServer.create();
        server.createContext("/iw-cc", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        CCPing ping = new CCPing();
        ping.setPort(String.valueOf(port));
        ping.setPingInterval(100);
        // Three pings keep the failing run short.
        ping.setMaxPingCount(3);
        try
        {
            ping.execute();
            fail("nothing answers yet");
        }
        catch (BuildException e)
        {
            assertEquals("Ping timed out", e.getMessage());
        }
        new Thread(() -> {
            try
            {
                Thread.sleep(500);
                server.bind(new InetSocketAddress("localhost", port), 0);
                server.start();
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }).start();
        // A hundred pings leave room for the helper thread's delay before the server answers.
        ping.setMaxPingCount(100);
        try
        {
            ping.execute();
        }
        finally
        {
            // Stops the server even if the second run throws, freeing the port.
            server.stop(0);
        }
    }
}
