package com.melvaza.livesite.common.net.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

public class ClientSocketFactory
implements RMIClientSocketFactory , Serializable
{
	private static final long serialVersionUID = 1L;

	public Socket createSocket(final String host, final int port)
	throws IOException
	{
		return new Socket(host,port);
	}

	/**
	 * RMI compares socket factories of stubs; every instance of this class makes the same sockets.
	 */
	public boolean equals(final Object o)
	{
		return o!=null && o.getClass()==getClass();
	}

	public int hashCode()
	{
		return getClass().hashCode();
	}
}
