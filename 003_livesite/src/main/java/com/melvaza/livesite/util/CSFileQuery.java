/*
 * Holds the parameters of a directory listing (a file-type bitmask, sort keys, a name pattern with
 * the types it applies to, offset and maximum count) and passes them in one call to
 * CSDir.getFiles. Instances are mutable through setters, and the two shared constants serve as
 * presets. The copy constructor builds a new query from another's values, sharing its sort-key
 * array.
 */
package com.melvaza.livesite.util;

import com.melvaza.cssdk.access.CSAuthorizationException;
import com.melvaza.cssdk.access.CSExpiredSessionException;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.common.CSObjectNotFoundException;
import com.melvaza.cssdk.common.CSRemoteException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSSortKey;

public class CSFileQuery
{
    public static final CSFileQuery DEFAULT = new CSFileQuery( 5 );
    public static final CSFileQuery DIR_ONLY = new CSFileQuery( 1 );

    protected int mFileTypes = 0; // set through constructor
    protected CSSortKey[] mSortKeys = null; // will be initialized in constructor, but can be modified
    protected int mFileTypesForNameRegex = 0; // modifiable via properties
    protected String mNameRegex = null; // modifiable via properties
    protected int mOffset = 0; // modifiable via properties
    protected int mMaxElements = -1; // modifiable via properties
    protected String segmentType;

    public CSFileQuery( int fileTypes )
    {
        setFileTypes( fileTypes );
        // Every query starts with this single default key; the six-argument constructor then
        // replaces it.
        setSortKeys( new CSSortKey( 1, true ) );
    }

    public CSFileQuery( int fileTypes, CSSortKey[] sortKeys, int fileTypesForNameRegex, String nameRegex, int offset,
            int maxElements )
    {
        // Must run first: setFileTypesForNameRegex below checks its argument against the file
        // types this call sets.
        this( fileTypes );
        setSortKeys( sortKeys );
        setFileTypesForNameRegex( fileTypesForNameRegex );
        setNameRegex( nameRegex );
        setOffset( offset );
        setMaxElements( maxElements );
    }
    
    public CSFileQuery( CSFileQuery prototype )
    {
        // The sort-key array is passed by reference, so both queries share it.
        this( prototype.getFileTypes(), prototype.getSortKeys(), prototype.getFileTypesForNameRegex(), prototype
                .getNameRegex(), prototype.getOffset(), prototype.getMaxElements() );
    }

    public int getFileTypes()
    {
        return mFileTypes;
    }

    public void setFileTypes( int fileTypes )
    {
        // Assigned before validation, so a zero argument is stored and then rejected with
        // IllegalStateException.
        this.mFileTypes = fileTypes;

        validateFileTypes();
    }

    public CSSortKey[] getSortKeys()
    {
        return mSortKeys;
    }

    public void setSortKeys( CSSortKey... sortKeys )
    {
        // Stored as given, with no copy or null check; the varargs form accepts a single key or an
        // array.
        this.mSortKeys = sortKeys;
    }

    public int getFileTypesForNameRegex()
    {
        return mFileTypesForNameRegex;
    }

    public void setFileTypesForNameRegex( int fileTypesForNameRegex )
    {
        // Rejects any bit not also set in the file types. Example: with file types 5 (binary 101),
        // 4 is accepted, while 2 gives (2 & ~5) = 2 and throws.
        if( ( fileTypesForNameRegex & ~mFileTypes ) != 0 )
        {
            throw new IllegalArgumentException(
                    "File types for name regex must also be part of the query file types." );
        }
        this.mFileTypesForNameRegex = fileTypesForNameRegex;
    }

    public String getNameRegex()
    {
        return mNameRegex;
    }

    public void setNameRegex( String nameRegex )
    {
        this.mNameRegex = nameRegex;
    }

    public int getOffset()
    {
        return mOffset;
    }

    public void setOffset( int offset )
    {
        this.mOffset = offset;
    }

    public int getMaxElements()
    {
        return mMaxElements;
    }

    public void setMaxElements( int maxElements )
    {
        this.mMaxElements = maxElements;
    }

    protected void validateFileTypes()
    {
        if( mFileTypes == 0 )
        {
            throw new IllegalStateException( "Must specify at least one file type." );
        }
    }
    
    public String getSegmentType() {
		return segmentType;
	}

	public void setSegmentType(String segmentType) {
		this.segmentType = segmentType;
	}

	public CSIterator getFiles( CSDir dir ) throws CSAuthorizationException, CSObjectNotFoundException,
            CSExpiredSessionException, CSRemoteException, CSException
    {
        // Checked again here because the field is protected and may be set without going through
        // setFileTypes.
        validateFileTypes();
        return dir.getFiles( mFileTypes, mSortKeys, mFileTypesForNameRegex, mNameRegex, mOffset, mMaxElements );
    }
}
