package com.melvaza.livesite.common.net.rmi;

import com.melvaza.livesite.common.util.Hashtable;

import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Central class for creating/controlling RMI Registry.
 */
public final class RegistryFactory
{
    /**
     * Read from system properties once, in the private constructor, so a changed value only takes
     * effect after close() and the next getInstance().
     */
    private final static String PROPERTY_KEY = "com.melvaza.livesite.common.net.rmi.host";
    private final static String RMI_HOST_KEY = "java.rmi.server.hostname";

    private static RegistryFactory mInstance = null;
    protected final Log mLogger = LogFactory.getLog(getClass());
    private Registry mRegistry = null;
    private Hashtable mExportedObjects = new Hashtable();
    private String mHost = "localhost";
    private int mPort = 1099;

    /**
     * construction simply instantiates the local registry
     */
    private RegistryFactory() throws RemoteException
    {
    	//read optional host[:port] for the server and client socket factories
    	final String host = System.getProperty(PROPERTY_KEY);
    	mLogger.debug("Host "+host);
    	if(host!=null)
    	{
    		final String[] vals = host.split(":");
    		mHost = vals[0];
    		if(vals.length==2)
    			mPort = Integer.parseInt(vals[1]);
    	}
    	mLogger.debug("HostName "+mHost+" Port "+mPort);
    
    	//the java.rmi.server.hostname JVM property is set to the same host as the custom server socket
    	System.setProperty(RMI_HOST_KEY,mHost);
    	mRegistry = LocateRegistry.createRegistry(mPort,new ClientSocketFactory(),new ServerSocketFactory(mHost));
    }

    /**
     * creates, if needed, and returns the singleton instance of the RMI Registry
     * @return
     * @throws RemoteException
     */
    public static synchronized RegistryFactory getInstance() throws RemoteException
    {
		// The instance is created lazily once, and again only after close() has reset it.
		if(mInstance==null)
			mInstance = new RegistryFactory();
		return mInstance;
    }
    
    /**
     * convenience method to perform a lookup on a remote registry
     * @param host
     * @param name
     * @return
     * @throws RemoteException
     * @throws NotBoundException
     */
    public static Remote lookup(final String host, final String name) throws RemoteException, NotBoundException
    {
    	// The port is always 1099 here, whatever port the local registry uses. A null host means
    	// localhost.
    	final int port = 1099;
    	final String h = host==null ? "localhost" : host;
		final Registry r = LocateRegistry.getRegistry(h, port, new ClientSocketFactory());
   		final Remote obj = r.lookup(name);
   		return obj;
    }

    /**
     * convenience method to perform a lookup on a remote registry
     * @param host
     * @param port
     * @param name
     * @return
     * @throws RemoteException
     * @throws NotBoundException
     */
    public static Remote lookup(final String host, final int port, final String name) throws RemoteException, NotBoundException
    {
		final Registry r = LocateRegistry.getRegistry(host, port, new ClientSocketFactory());
   		final Remote obj = r.lookup(name);
   		return obj;
    }

    /**
     * binds an object to the local registry
     * @param name
     * @param obj
     * @throws RemoteException
     * @throws AlreadyBoundException
     */
    public void bind(final String name, final Remote obj) throws RemoteException, AlreadyBoundException
    {
    	// bind, unbind, close and toString all lock on the singleton, so they run one at a time.
    	synchronized(mInstance)
    	{
    		// The exported object itself is kept so it can be unexported later. The registry holds
    		// only the stub.
    		final Remote old = (Remote)mExportedObjects.get(name);
    		if(old!=null && old!=obj)
    			UnicastRemoteObject.unexportObject(old,true);
    		mExportedObjects.put(name,obj);
    		// Port 0 lets the system pick a free port. rebind replaces any existing binding under
    		// the same name.
    		mRegistry.rebind(name,UnicastRemoteObject.exportObject(obj,0,new ClientSocketFactory(),new ServerSocketFactory(mHost)));
    	}
    }
    
    /**
     * unbinds an object from the local registry
     * @param name
     * @throws RemoteException
     * @throws NotBoundException
     */
    public void unbind(final String name) throws RemoteException, NotBoundException
    {
    	synchronized(mInstance)
    	{
    		final Remote obj = (Remote)mExportedObjects.get(name);
    		// Passing true unexports the object even while calls are still in progress. It is then
    		// removed from the registry.
    		if(obj!=null)
    		{
    			UnicastRemoteObject.unexportObject(obj,true);
    			mExportedObjects.remove(name);
    		}
    		mRegistry.unbind(name);
    	}
    }
    
    /**
     * closes down the local registry unbinding/unexporting all registered objects.
     * @throws RemoteException
     * @throws NotBoundException
     */
    public void close() throws RemoteException, NotBoundException
    {
    	synchronized(mInstance)
    	{
    		// The names come from the registry and are used to find the exported objects kept in
    		// mExportedObjects.
    		final String[] objects = mRegistry.list();
			for (int cnt = 0; cnt < objects.length; cnt++)
			{
	    		final Remote obj = (Remote)mExportedObjects.get(objects[cnt]);
	    		UnicastRemoteObject.unexportObject(obj,true);
				mRegistry.unbind(objects[cnt]);
				mLogger.info("unbound " + objects[cnt]);
			}
    		// The registry is itself an exported object. Unexporting it releases its port, so a
    		// later getInstance() can create a new registry.
    		UnicastRemoteObject.unexportObject(mRegistry,true);
    		mRegistry = null;    		
    	}
    	mInstance = null;
    }    

    public String toString()
    {
    	String s = "";
    	synchronized(mInstance)
    	{
    		final StringBuffer buff = new StringBuffer();
    		buff.append("Host: ").append(mHost).append("\n");
    		buff.append("Port: ").append(mPort).append("\n");
    		buff.append("Bound Objects\n\n");
    		// Failures while listing or looking up are added to the text rather than thrown.
    		try
    		{
	    		final String[] objects = mRegistry.list();
				for (int cnt = 0; cnt < objects.length; cnt++)
					buff.append(objects[cnt]).append(" : ").append(mRegistry.lookup(objects[cnt]).getClass().getName()).append("\n");
    		}
    		catch(Exception e)
    		{
    			buff.append(e.getMessage());
    		}
    		s = buff.toString();
    	}
    	return s;
    }
}
