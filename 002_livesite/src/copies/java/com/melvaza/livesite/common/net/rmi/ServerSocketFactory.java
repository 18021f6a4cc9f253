/*
 * Creates RMI server sockets on the given port, bound to the configured host's address when one is
 * set, otherwise to every local address.
 */
package com.melvaza.livesite.common.net.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

/**
 * <p>ServerSocketFactory class.</p>
 */
public class ServerSocketFactory implements RMIServerSocketFactory, Serializable
{
	private static final long serialVersionUID = 1L;
	
	private String mHost = null;
	
	/**
	 * <p>Constructor for ServerSocketFactory.</p>
	 *
	 * @param host a {@link java.lang.String} object.
	 */
	public ServerSocketFactory(String host)
	{
		mHost = host;
	}
	/** {@inheritDoc} */
	public ServerSocket createServerSocket(int port) throws IOException
	{
		if(mHost != null)
		{
			InetSocketAddress isa = new InetSocketAddress(mHost, port);
			// The socket starts unbound so it can be bound to the host-specific address below.
			ServerSocket ss = new ServerSocket();
			try
			{
				ss.bind(isa);
			}
			catch(IOException e)
			{
				// Closes the socket before rethrowing so a failed bind does not leak it.
				ss.close();
				throw e;
			}
			return ss;
		}
		else{
			// With no host, the socket listens on all local addresses; a port of 0 lets the system
			// pick a free port.
			return new ServerSocket(port);
		}
	}
}
