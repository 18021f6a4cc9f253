package com.melvaza.livesite.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MobilePreviewUtil
{
    /**
     * LogFactory instance.
     */
    protected static final Log LOGGER = LogFactory.getLog( MobilePreviewUtil.class );

    /**
     * Default parameter.
     */
    public static final String EMULATOR_PREVIEW_PAGE_CONTENTURL_PARAM = "contentUrl";

    /**
     * CCPRO_EMULATOR_PATH emulator client page.
     */
    public static final String CCPRO_EMULATOR_PATH = "/iw-cc/livesite/emulator-client/index.jsp";

    /**
     * EMULATOR_CONTEXT_PATH context path.
     */
    public static final String EMULATOR_CONTEXT_PATH = "/emulator/";

    /**
     * Not instantiable.
     */
    private MobilePreviewUtil()
    {

    }

    /**
     * Builds the emulator URL that previews the given page.
     *
     * @param request the current request
     * @param pagePreviewURL the preview path of the page
     * @return the emulator URL
     */
    public static String getMobilePreviewURL( HttpServletRequest request, String pagePreviewURL )
    {
        // Here obtaining scheme, server name and port from request to build server URL
        String serverURL = new StringBuilder().append( request.getScheme() ).append( "://" ).append(
                request.getServerName()).append( ":" ).append( request.getServerPort() ).toString();

        // /emulator/?url=http://10.0.0.1/scripts/CSWebConnector.dll/livesite/B_PREVIEW/index.html
        return new StringBuilder().append( EMULATOR_CONTEXT_PATH ).append( "?" ).append(
                EMULATOR_PREVIEW_PAGE_URL_PARAM ).append( "=" ).append( serverURL )
                .append( EMULATOR_REFERRER_PREFIX ).append( pagePreviewURL ).toString();
    }

    /** Referrer URL prefix for building back link */
    public static final String EMULATOR_REFERRER_PREFIX = "/emulator/m";

    /** This is either a local path or a path of site driven by cc pro */
    public static final String EMULATOR_PREVIEW_PAGE_URL_PARAM = "url";
}
