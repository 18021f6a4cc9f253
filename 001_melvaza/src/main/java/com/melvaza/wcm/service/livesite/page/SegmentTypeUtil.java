package com.melvaza.wcm.service.livesite.page;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.iw.CloudSegmentType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Page Variant service is managing all its management based on the metadata extended attributes
 * on reference files. These extended attributes are varied and have special logic around them
 * as opposed to regular extended attributes. Therefore Java class is needed to ensure consistent
 * behavior. This is a different concern than service translating business entities to UI data.
 *
 */
public final class SegmentTypeUtil {
    private SegmentTypeUtil() {
    }

    private static final Log LOGGER = LogFactory.getLog(SegmentTypeUtil.class);

    /**
     * Determines if the segment is a valid Cloud segment type.
     *
     * @param segmentFile valid csdk file resource
     * @return if the extended attribute identifies one of the supported segment types
     * @throws CSException any error while accessing SDK
     */
    public static boolean isCloudSegment( CSSimpleFile segmentFile ) throws CSException {
        boolean isCloudType = false;
        // A missing attribute means not a cloud segment and raises no error.
        CSExtendedAttribute cloudTypeEA = segmentFile.getExtendedAttribute( "TeamSite/Metadata/CloudSegment" );

        // The guard skips building the message string when debug logging is off.
        if( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "for segment file " + segmentFile.getVPath() + " cloudTypeEA="+ cloudTypeEA );
        }
        if( cloudTypeEA != null ) {
            // An attribute present with an unrecognized value also yields false.
            isCloudType = isValidCloudType( cloudTypeEA.getValue() );
            if( LOGGER.isDebugEnabled() ) {
                LOGGER.debug( "isCloudType=" + isCloudType );
            }
        }
        return isCloudType;
    }


    /**
     * Checks whether the extended attribute identifies a cloud segment type supported by Content Server.
     *
     * @param cloudType cloud segment extended attribute value
     * @return if the extended attribute identifies one of the supported segment types
     */
    public static boolean isValidCloudType( final String cloudType ) {
        if( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "isValidCloudType() checking "+cloudType );
        }
        // Supported types are tested in declaration order, stopping at the first equal one; a null
        // value never matches, per the equals contract.
        for( CloudSegmentType segmentType: CloudSegmentType.values() ) {
            if( LOGGER.isDebugEnabled() ) {
                LOGGER.debug( "isValidCloudType()  comparing "+segmentType );
            }
            if( segmentType.equals( cloudType )) {
                if( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug( "isValidCloudType() match found: "+segmentType );
                }
                return true;
            }
        }
        if( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "isValidCloudType()  no match" );
        }
        return false;
    }

}
