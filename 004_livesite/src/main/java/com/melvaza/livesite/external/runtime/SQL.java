package com.melvaza.livesite.external.runtime;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.external.ExternalUtils;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.servlet.RequestUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Component to provide simple SQL query execution capabilities.
 */
public class SQL
{
	protected static final String NAME_POOL = "Pool";

	protected static final String NAME_INCLUDE_INTERNAL_DATA = "IncludeInternalData";
	protected static final String NAME_STATEMENT = "SQLStatement";
	protected static final String NAME_STATEMENT_MAPPING = "SQLStatementMapping";
	protected static final String NAME_SELECT = "Select";
	protected static final String NAME_SELECT_DISPLAY = "SelectDisplay";
	protected static final String NAME_FROM = "From";
	protected static final String NAME_ORDER = "Order";
	protected static final String NAME_WHERE = "Where";
	protected static final String NAME_SECONDARY_WHERE = "Where2";

	/** Internal logger instance. */
	private static final transient Log LOGGER = LogFactory.getLog( SQL.class );

	/**
	 * Executes a SQL query against a pre-configured datasource.  The query expects the following
	 * parameters:
	 * <ul>
	 * <li>Pool: The name of the pool to retrieve connections from</li>
	 * <li>SQLStatement: The literal text of the SQL query (optional, if not used then
	 *    SQLStatementMapping must be set)</li>
	 * <li>SQLStatementMapping: A mapping-specific text named parameter which contains
	 *    the SQL statement (optional, if not used then SQLStatement must be set)</li>
	 * <li>&lt;ADDITIONAL PARAMETERS FROM MAPPING&gt;</li>
	 * </ul>
	 * 
	 * @param context
	 *           the request context
	 * @return An XML document containing the query results.
	 */
	public Document executeSqlQuery( RequestContext context )
	{
		String pool = context.getParameterString( NAME_POOL );
		if( null == pool )
		{
			return ExternalUtils.newErrorDocument( "executeSqlQuery: Parameter 'pool' not found." );
		}

		String sql = getSQLString( context.getParameters() );
		if( null == sql || 0 == sql.length() )
		{
			return ExternalUtils.newErrorDocument( "executeSqlQuery: Missing or incomplete SQL query." );
		}

		if( LOGGER.isDebugEnabled() )
		{
			LOGGER.debug( "executeSQLQuery: pool=" + pool + " sql=" + sql );
		}

		Connection conn = RequestUtils.getConnection( pool );
		if( null == conn )
		{
			return ExternalUtils.newErrorDocument( "executeSqlQuery: Unable to get a database connection." );
		}
		
		Document doc = Dom4jUtils.newDocument();

		// Result set
		Element eResultSet = doc.addElement( "ResultSet" );

		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();
			ResultSet result = stmt.executeQuery( sql );

			// For each row, add a row node with fields from current row
			while( result.next() )
			{
				publishRowAsXml( result, eResultSet );
			}
		}
		catch( SQLException e )
		{
			return ExternalUtils.newErrorDocument( e );
		}
		finally
		{
			if( stmt != null )
			{
				try
				{
					stmt.close();
				}
				catch( SQLException e )
				{
					LOGGER.error( "Failed to close statement", e );
				}
			}

			if( conn != null )
			{
				try
				{
					conn.close();
				}
				catch( SQLException e )
				{
					LOGGER.error( "Failed to close DB connection", e );
				}
			}
		}

		return doc;
	}
	
	/**
	 * Publishes the contents of the current row of the result set to the target
	 * element.  Null values are written as the text "null".
	 * 
	 * @param result the ResultSet to publish
	 * @param target the element to publish to
	 * @throws SQLException passes up in the case of any DB error
	 */
	private void publishRowAsXml( ResultSet result, Element target ) throws SQLException
	{
		ResultSetMetaData metadata = result.getMetaData();

		Element eRow = target.addElement( "row" );
		// Row number is used as the row id
		eRow.addAttribute( "id", new Integer( result.getRow() ).toString() );
		for( int i = 1; i <= metadata.getColumnCount(); i++ )
		{
			switch( metadata.getColumnType( i ) )
			{
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
				case Types.ARRAY:
				case Types.BLOB:
				{
					// We won't do binary data for now
					Element eTemp = eRow.addElement( metadata.getColumnName( i ) );
					eTemp.addText( "BINARY DATA NOT SUPPORTED" );
					break;
				}
				// Dates
				case Types.TIMESTAMP:
				{
					GregorianCalendar cal = new GregorianCalendar();
					Timestamp t = result.getTimestamp( i );
					String val = "null";
					// Need special handling here in case date value is null
					if( metadata.isNullable( i ) == 0 || t != null )
					{
						cal.setTime( t );
						val = t.toString();
					}
					Element eTemp = eRow.addElement( metadata.getColumnName( i ) );
					eTemp.addCDATA( val );
					break;
				}
				default:
				{
					// Everything else is published as its string value
					String val = result.getString( i );
					if( val == null )
					{
						val = "null";
					}
					Element eTemp = eRow.addElement( metadata.getColumnName( i ) );
					eTemp.addCDATA( val );
				}
			}
		}
	}

	/**
	 * Uses the passed parameters to construct the SQL string.   If a parameter SQLStatementMapping is included
	 * it uses the value of the pre-existing query text as the pre-existing query.  If SQLStatement is set, uses
	 * the value of SQLStatement as the query.
	 * 
	 * @param params A list of parameters, 1 parameter must be SQLStatement or SQLStatementMapping
	 * @return The SQL string
	 */
	private String getSQLString( Hashtable params )
	{
		if( params.containsKey( NAME_STATEMENT_MAPPING ) )
			return ( String ) ( params.get( params.get( NAME_STATEMENT_MAPPING ) ) );
		else if( params.containsKey( NAME_STATEMENT ) )
			return ( String ) ( params.get( NAME_STATEMENT ) );

		//we didn't find a SQL parameter, so we need to build one
		StringBuffer buff = new StringBuffer();
		List columns = (List)params.get(NAME_SELECT);
		if( columns == null )
			return null;
		buff.append( "SELECT ");
		for(int cnt=0;cnt<columns.size();cnt++)
		{
			buff.append(columns.get(cnt));

			if (cnt == (columns.size()-1))
				buff.append(" ");
			else
				buff.append(", ");
		}
		
		buff.append(" FROM ").append( params.get( NAME_FROM ) );
		
		if ( params.containsKey( NAME_WHERE ) )
		{
			buff.append( " WHERE ").append( params.get( NAME_WHERE ) );
			if (params.containsKey( NAME_SECONDARY_WHERE ) )
				buff.append( " AND ").append( params.get( NAME_SECONDARY_WHERE ) );
		}

		if ( params.containsKey( NAME_ORDER ) )
		{
			buff.append( " ORDER BY ").append( params.get( NAME_ORDER ) );
		}
		
		return buff.toString();
	}	
	
}
