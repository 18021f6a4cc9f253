/*
 * Creates the server sockets for RMI. When a host was given, each socket is bound to that address,
 * so it accepts connections on that interface only; otherwise it listens on any local address.
 */
package com.melvaza.livesite.common.net.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

public class ServerSocketFactory
implements RMIServerSocketFactory , Serializable
{
	private static final long serialVersionUID = 1L;
	
	private String mHost = null;
	
	public ServerSocketFactory(final String host)
	{
		mHost = host;
	}
	
	public ServerSocket createServerSocket(final int port)
	throws IOException
	{
		if(mHost!=null)
		{
			final InetSocketAddress isa = new InetSocketAddress(mHost,port);
			final ServerSocket ss = new ServerSocket();
			try
			{
				ss.bind(isa);
			}
			catch(IOException e)
			{
				// Closes the unbound socket so that a failed bind does not leave it open before
				// the error is passed on.
				ss.close();
				throw e;
			}
			return ss;
		}
		else
			return new ServerSocket(port);
	}
}
