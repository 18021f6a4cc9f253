/*
 * Wraps one JNDI LDAP directory context that is opened with a simple bind when the object is
 * built. It is closed by close or at finalization. The provider URL combines host, port and root
 * DN, so DNs passed to the lookup methods are relative to that root. getUserDNByAttribute returns
 * a name ending in the base DN it was given. Helpers read an entry's attributes into a map of
 * value arrays, and read an object class's MUST and MAY lists from the schema.
 */
package com.melvaza.livesite.common.net;

import com.melvaza.livesite.common.util.Hashtable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LDAPClient
{
    // constants

    private static final String LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
    private static final String LDAP_CONTEXT_VERSION_KEY = "java.naming.ldap.version";
    private static final String SECURITY_AUTHENTICATION_SIMPLE = "simple";
    protected static final int LDAP_DEFAULT_PORT_SSL = 636;
    protected static final int LDAP_DEFAULT_PORT = 389;
    private static final String LDAP_V3 = "3";

    // instance fields

    private DirContext mContext;

    /**
     * The server string may carry a port after a colon: "ldap1:10389" gives host "ldap1" and port
     * 10389. Without a colon, port 389 is used. Non-numeric text after the colon throws
     * NumberFormatException.
     */
    public LDAPClient( String pServer, String pRootDN, String pUserDN, String pPassword ) throws NamingException
    {
        int port = LDAP_DEFAULT_PORT;

        // port overriden?
        int colonInd = pServer.indexOf( ":" );
        if ( colonInd > -1 )
        {
            port = Integer.parseInt( pServer.substring( colonInd + 1 ) );
            pServer = pServer.substring( 0, colonInd );
        }

        initContext( pServer, port, pRootDN, pUserDN, pPassword );
    }

    public LDAPClient( String pServer, int pPort, String pRootDN, String pUserDN, String pPassword ) throws NamingException
    {
        initContext( pServer, pPort, pRootDN, pUserDN, pPassword );
    }

    private void initContext( String pServer, int pPort, String pRootDN, String pUserDN, String pPassword ) throws NamingException
    {
        // bind (authenticate) to LDAP directory, then set up root context

        Hashtable env = new Hashtable();
        env.put( Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY );
        env.put( Context.PROVIDER_URL, "ldap://" + pServer + ":" + pPort + "/" + pRootDN );
        env.put( LDAP_CONTEXT_VERSION_KEY, LDAP_V3 );
        // The bind happens when InitialDirContext is created, so wrong credentials make the
        // constructor throw NamingException.
        env.put( Context.SECURITY_AUTHENTICATION, SECURITY_AUTHENTICATION_SIMPLE );
        env.put( Context.SECURITY_PRINCIPAL, pUserDN );
        env.put( Context.SECURITY_CREDENTIALS, pPassword );
        mContext = new InitialDirContext( env );
    }

    protected String getRootDN() throws NamingException
    {
        return mContext.getNameInNamespace();
    }

    protected String getAbsoluteDN( String pDN ) throws NamingException
    {

        // Turns a DN relative to the root into a full one by looking up the entry's context and
        // asking for its full name. The entry must exist.
        DirContext subContext = (DirContext)mContext.lookup( pDN );
        return subContext.getNameInNamespace();
    }

    public String getUserDNByAttribute( String pBaseDN, String pAttrName, String pAttrVal ) throws NamingException
    {

        String[] attribs = new String[]
        { pAttrName };
        // Searches the whole subtree with a count limit of 1 and no time limit. It returns only
        // the searched attribute, without bound objects and without dereferencing links.
        SearchControls sc = new SearchControls( SearchControls.SUBTREE_SCOPE, 1, 0, attribs, false, false );
        // The value goes in as filter argument {0}, so JNDI escapes filter-special characters in
        // it instead of reading them as filter syntax.
        NamingEnumeration en = mContext.search( pBaseDN, pAttrName + "={0}", new Object[] { pAttrVal }, sc );

        if ( en.hasMore() )
        {
            SearchResult sr = (SearchResult)en.next();
            // The result name is relative to the search base, so the base is appended:
            // "uid=jsmith" under "ou=People" gives "uid=jsmith,ou=People". That name is still
            // relative to the root.
            return sr.getName() + "," + pBaseDN;
        }
        else
        {
            return null;
        }
    }

    protected Name getName( String pDN ) throws NamingException
    {
        return mContext.getNameParser( "" ).parse( pDN );
    }

    public Map getAttributes( String pDN ) throws NamingException
    {

        // Keys are attribute IDs and each value is an Object array in the attribute's order, so a
        // multi-valued attribute such as objectClass yields several entries.
        Map h = new HashMap();

        Attributes attribs = mContext.getAttributes( pDN );

        NamingEnumeration e = attribs.getAll();

        while ( e.hasMore() )
        {
            Attribute attrib = (Attribute)e.next();

            Object[] values = new Object[attrib.size()];

            for ( int cnt = 0; cnt < attrib.size(); cnt++ )
            {
                values[cnt] = attrib.get( cnt );
            }

            h.put( attrib.getID(), values );
        }

        return h;
    }

    protected String[] getRequiredAttributes( String pObjectClass ) throws NamingException
    {
        DirContext sc = mContext.getSchema( "" );
        // Object class definitions sit under "ClassDefinition/<name>" in the JNDI LDAP schema
        // tree.
        DirContext oc = (DirContext)sc.lookup( "ClassDefinition/" + pObjectClass );
        Attributes a = oc.getAttributes( "" );
        Attribute must = a.get( "MUST" );

        // A class without required attributes yields an empty array, not null.
        if ( must == null )
        {
            return new String[0];
        }

        return getAttributeValues( must );
    }

    protected String[] getOptionalAttributes( String pObjectClass ) throws NamingException
    {
        DirContext sc = mContext.getSchema( "" );
        DirContext oc = (DirContext)sc.lookup( "ClassDefinition/" + pObjectClass );
        Attributes a = oc.getAttributes( "" );
        Attribute may = a.get( "MAY" );

        if ( may == null )
        {
            return new String[0];
        }

        return getAttributeValues( may );
    }

    protected String[] getAttributeValues( Attribute pAttribute ) throws NamingException
    {
        ArrayList entries = new ArrayList();

        NamingEnumeration e = pAttribute.getAll();

        while ( e.hasMore() )
        {
            entries.add( e.next() );
        }
        // Every value of the attribute must be a String, or the array store fails.
        return (String[])entries.toArray( new String[entries.size()] );
    }

    public void close() throws NamingException
    {
        mContext.close();
    }

    /**
     * Closes the context if the object is collected without close having been called.
     */
    protected void finalize() throws Throwable
    {
        try
        {
            mContext.close();
        }
        finally
        {
            super.finalize();
        }
    }

    /**
     * Demonstration run: binds as a sample user against the host in "ldap.host" (default
     * localhost) and reads that user's attributes.
     */
    public static void main( String[] pArgs ) throws Exception
    {
        try
        {
            String userDN = "uid=jsmith,ou=People,dc=example,dc=com";
            LDAPClient c = new LDAPClient( System.getProperty( "ldap.host", "localhost" ), "dc=example,dc=com", userDN, "<password>" );

            // Removing the root suffix turns the full DN into "uid=jsmith,ou=People", which is
            // relative to the root context.
            c.getAttributes( userDN.replaceFirst( ",dc=example,dc=com", "" ) );

        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

    }

}
