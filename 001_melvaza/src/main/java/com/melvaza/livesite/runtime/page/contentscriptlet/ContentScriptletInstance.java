package com.melvaza.livesite.runtime.page.contentscriptlet;

import com.melvaza.livesite.runtime.page.contentscriptlet.declaration.DeclaredContentScriptlet;
import com.melvaza.livesite.runtime.page.contentscriptlet.declaration.DeclaredContentScriptletExtendedScript;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.ContentScriptletContext;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.ContentScriptletInnerContentType;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.LogHelper;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.XmlHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One contentscriptlet occurrence found in raw content at a given start offset, with its tag
 * positions and its resolved parameters. Instances are ordered by start offset only.
 */
public class ContentScriptletInstance implements Comparable<ContentScriptletInstance> {
    /** Logging instance. */
    private static transient Log logger = LogFactory.getLog(ContentScriptletInstance.class);

    /**
     * Name of the implicit parameter containing contentscriptlet's name.
     */
    private static final String PARAM_NAME = "name";


    /**
     * Declaration of the contentscriptlet for this instance.
     */
    private DeclaredContentScriptlet declaredContentScriptlet;


    /**
     * Open tag position of the contentscriptlet. (offset of the first [).
     */
    private int offsetStartTag;

    /**
     * Tag length of the contentscriptlet. (from [ to first ])
     */
    private int lenStartTag;

    /**
     * The offset of the close tag, or -1 if it is not set.
     */
    private int offsetEndTag;

    /**
     * The offset of the close tag. (offset of the closing ], or the end of the start/end part in case of an embedded
     * contentscriptlet. In case of a contentscriptlet without inner content, this is equal to getOffsetStartEnd()
     */
    private int offsetEnd;

    /**
     * Map containing parameter names as key and the corresponding parameter values. For the pactical usables parameter
     * names only the first parameter name declaration is recognized.
     */
    private Map<String, String> parameters;

    /**
     * Timeout time of the contentscriptlet, 0 if not set.
     */
    private long timedOut;

    /**
     * Containing the context of the current contentscriptlet.
     */
    private ContentScriptletContext context;


    /**
     * Provide this property declaration of this contentscriptlets instance.
     *
     * @return the declaredContentScriptlet
     */
    public DeclaredContentScriptlet getDeclaredContentScriptlet() {
        return this.declaredContentScriptlet;
    }


    /**
     * Provide the open tag position of the contentscriptlet in the XML.
     *
     * @return the offsetStartTag
     */
    public int getOffsetStartTag() {
        return this.offsetStartTag;
    }

    /**
     * Provide the tag length of the contentscriptlet in the XML.
     *
     * @return the lenStartTag
     */
    public int getLenStartTag() {
        return this.lenStartTag;
    }

    /**
     * Provide the position of the end of the whole contentscriptlet start tag.
     *
     * @return the relative position in the html of the character after the whole start.
     */
    public int getOffsetStartEnd() {
        // For example, a start tag at offset 10 with length 15 gives 25, the first character after
        // the closing ].
        return this.offsetStartTag + this.lenStartTag;
    }

    /**
     * Provide the close tag position of the contentscriptlet in the XML.
     *
     * @return the offsetEndTag
     */
    public int getOffsetEndTag() {
        return this.offsetEndTag;
    }

    /**
     * Set the close tag position of the contentscriptlet in the XML. Calculates and sets the offset of the end tag.
     *
     * @param content Raw content string.
     * @param newOffsetEndTag the offsetEndTag to set
     */
    public void setOffsetEndTag( final String content, final int newOffsetEndTag ) {
        this.offsetEndTag = newOffsetEndTag;
        // A negative offset leaves offsetEnd unchanged, so the scriptlet keeps whatever end was
        // set before.
        if( newOffsetEndTag > -1 ) {
            // The end lies just past the first ] at or after the close tag offset. If no ]
            // follows, indexOf gives -1 and offsetEnd becomes 0.
            this.offsetEnd = content.indexOf( "]", this.offsetEndTag ) + 1;
        }
    }

    /**
     * Provides the end position of the contentscriptlet in the XML.
     *
     * @return end position of the end tag.
     */
    public int getOffsetEnd() {
        return this.offsetEnd;
    }

    /**
     * Sets the offset of the end of the end tag.
     *
     * @param offsetEnd
     *            the offsetEnd to set
     */
    public void setOffsetEnd( final int offsetEnd ) {
        this.offsetEnd = offsetEnd;
    }

    /**
     * Get a parameter for a given parameter name.
     *
     * @param name
     *            Name of the parameter.
     * @return Value of the relevant parameter.
     */
    public String getParameter( final String name ) {
        return this.parameters.get( name );
    }

    /**
     * Get a parameter for a given parameter name.
     *
     * @param name
     *            Name of the parameter.
     * @param encodingMethod
     *            Encoding method used for the returned data.
     * @return Value of the relevant parameter.
     */
    public String getParameter( final String name, final String encodingMethod ) {
        final String paramValue = getParameter( name );

        // no parameter value to encode
        if( ( paramValue == null ) || ( paramValue.isEmpty() ) || ( encodingMethod == null ) ) {
            return paramValue;
        }

        // a configured encoding method for this parameter overrides the given one
        String realEncodingMethod;
        // A configuration entry with the same name as the parameter takes precedence over the
        // caller's encoding method.
        final String configuredName = this.context.getConfiguration().getParam( name );
        if( ( configuredName == null ) || ( configuredName.isEmpty() ) ) {
            realEncodingMethod = encodingMethod;
        } else {
            realEncodingMethod = configuredName;
        }

        // return modified value or try to call method and return result
        final Method modifierMethod = XmlHelper.getSanitizingMethod( realEncodingMethod );
        if( modifierMethod != null ) {
            try {
                // The sanitizing method is called as a static method with the raw value as its
                // only argument. Any failure is logged and the unencoded value is returned.
                return ( String ) modifierMethod.invoke( null, paramValue );
            } catch( final Throwable t ) {
                logger.info( LogHelper.getStackTrace( t ) );
            }
        }

        return paramValue;
    }

    /**
     * Get a parameter with type long for a given parameter name.
     *
     * @param name the name of the parameter requiered.
     * @param defaultValue the default value, if the parameter is not a long value or does not exist.
     * @return Value of the relevant parameter.
     */
    public long getParameterAsLong( final String name, final long defaultValue ) {
        try {
            // Long.parseLong throws NumberFormatException on null too, so a missing parameter also
            // yields defaultValue.
            return Long.parseLong( this.getParameter( name ) );
        } catch( final NumberFormatException e ) {
            return defaultValue;
        }
    }

    public void setParameter( final String name, final String value ) {
        this.parameters.put( name, value );
    }

    /**
     * Provides the timeout of the contentscriptlet.
     *
     * @return the timedOut
     */
    public long getTimedOut() {
        return this.timedOut;
    }

    /**
     * Set the timeout time for this contentscriptlet.
     *
     * @param timedOut
     *            the timedOut to set
     */
    public void setTimedOut( final long timedOut ) {
        this.timedOut = timedOut;
    }

    /**
     * Constructor based on the open tag offset.
     *
     * @param declaredContentScriptlet
     *            Declaration of this contentscriptlet instance.
     * @param content
     *            Raw content string.
     * @param offsetStartTag
     *            Offset of the opening tag.
     * @param context
     *            The context of the current contentscriptlet.
     */
    public ContentScriptletInstance( final DeclaredContentScriptlet declaredContentScriptlet, final String content,
            final int offsetStartTag, final ContentScriptletContext context ) {
        this.declaredContentScriptlet = declaredContentScriptlet;
        this.offsetStartTag = offsetStartTag;
        this.context = context;
        // -1 marks the start length, the end tag and the end as not yet known.
        this.lenStartTag = -1;
        this.offsetEndTag = -1;
        this.offsetEnd = -1;
        setTimedOut( 0 );

        this.parameters = new HashMap<String, String>();

        // return if there is no contentscriptlet start tag
        if( offsetStartTag < 0 ) {
            return;
        }

        // calculate the start tag length (end of the first tag)
        final int offsetStartTagEnd = findOffsetTagEnd( content, offsetStartTag ) + 1;
        logger.debug( "new ContentScriptletInstance offsetStartTag=" + offsetStartTag + " offsetStartTagEnd="
                + offsetStartTagEnd );
        if( offsetStartTagEnd > 0 ) {
            this.lenStartTag = offsetStartTagEnd - offsetStartTag;
            // Without inner content the whole scriptlet ends with its start tag, so no close tag
            // is searched for.
            if( this.declaredContentScriptlet.getInnerContentType() == ContentScriptletInnerContentType.none ) {
                this.offsetEnd = offsetStartTagEnd;
            }

            // parse the parameters from the start tag (without contentscriptlet name)
            initializeParameters( content );
        }
    }

    /**
     * Find the closing character of the first tag, ignoring closing characters inside quoted values.
     *
     * @param content
     *            Raw content string.
     * @param offset
     *            Offset of the opening tag.
     * @return Offset of the closing tag, or -1 if none is found.
     */
    private int findOffsetTagEnd( final String content, final int offset ) {
        // Either quote type opens a value, and only the same unescaped quote closes it. A ] inside
        // "a]b" or 'a]b' therefore does not end the tag.
        char quoteChar = 0;
        boolean inQuote = false;

        for( int i = offset; i < content.length(); i++ ) {
            final char c = content.charAt( i );
            if( inQuote ) {
                // i - 1 is never below offset here, because the opening quote was seen at an
                // earlier index.
                if( ( c == quoteChar ) && ( content.charAt( i - 1 ) != '\\' ) ) {
                    inQuote = false;
                }
            } else {
                if( ( c == '"' ) || ( c == '\'' ) ) {
                    inQuote = true;
                    quoteChar = c;
                } else {
                    if( c == ']' ) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Initialize the parameters of the contentscriptlet instance.
     *
     * @param content
     *            Raw XML contentscriptlet source.
     */
    private void initializeParameters( final String content ) {
        // there are no params with only the title string
        if( this.lenStartTag <= this.declaredContentScriptlet.getName().length() ) {
            return;
        }

        final List<String> seenParameterNames = new ArrayList<String>();
        final String paramString =
                content.substring( this.offsetStartTag + this.declaredContentScriptlet.getName().length(),
                        this.offsetStartTag + this.lenStartTag );
        // this does not exclude invalid parameter names... just matches
        final Pattern paramPattern = Pattern.compile( "(([_\\w][_\\-\\w]*)\\s*=\\s*([\\\"'])([\\w\\W]*?)\\3)+" );
        final Matcher m = paramPattern.matcher( paramString );
        while( m.find() ) {
            final MatchResult r = m.toMatchResult();
            final String paramName = r.group( 2 );
            String paramValue = r.group( 4 );
            // An empty value such as x="" is replaced by the declared default, if there is one.
            // Otherwise it stays an empty string.
            if( ( paramValue == null || paramValue.isEmpty() )
                    && this.declaredContentScriptlet.hasDefaultParameter( paramName ) ) {
                paramValue = this.declaredContentScriptlet.getDefaultParameter( paramName );
            }
            if( paramValue == null ) {
                paramValue = "";
            }
            // putIfAbsent keeps the first occurrence, so a repeated name in the tag is ignored.
            this.parameters.putIfAbsent( paramName, paramValue );
            seenParameterNames.add( paramName );
        }

        // add all parameters from matching extendedscripts to this instance
        final DeclaredContentScriptletExtendedScript extendedScript = getFirstMatchingExtendedScript( false );
        if( extendedScript != null ) {
            for( final String paramName : extendedScript.getParameter().keySet() ) {
                if( seenParameterNames.contains( paramName ) ) {
                    continue;
                }
                final String value = extendedScript.getParameter().get( paramName );
                // Empty or null extended-script values do not override, leaving the name open for
                // the declared default.
                if( ( value != null ) && !value.isEmpty() ) {
                    this.parameters.putIfAbsent( paramName, value );
                    seenParameterNames.add( paramName );
                }
            }
        }

        // add all parameters from defaultparameters to this instance
        for( final String paramName : this.declaredContentScriptlet.getParameterDefaults().keySet() ) {
            if( seenParameterNames.contains( paramName ) ) {
                continue;
            }
            final String value = this.declaredContentScriptlet.getParameterDefaults().get( paramName );
            // Defaults are added even when their value is null or empty.
            this.parameters.putIfAbsent( paramName, value );
            seenParameterNames.add( paramName );
        }
    }

    /**
     * Keys come out in HashMap order, which is unspecified. With abbreviateValues, each value is
     * shortened to 40 characters for log output.
     */
    private String getParametersString( final boolean abbreviateValues ) {
        boolean first = true;
        final StringBuilder sb = new StringBuilder();
        for( final String paramName : this.parameters.keySet() ) {
            if( first ) {
                first = false;
            } else {
                sb.append( " " );
            }
            sb.append( paramName ).append( "=\"" ).append(
                    abbreviateValues ? LogHelper.abbreviate( getParameter( paramName ), 40 ) : getParameter(
                            paramName ) ).append( "\"" );
        }
        return sb.toString();
    }

    /**
     * Replace the parameter placeholders in the given text, repeating until the text no longer changes or the loop
     * limit is reached.
     *
     * @param text
     *            Outer text.
     * @return Text with the parameter placeholders replaced.
     */
    public String replaceParameterPlaceholders( String text ) {

        if( text == null ) {
            return null;
        }

        // This adds the implicit "name" parameter to this instance's map. It stays visible through
        // getParameter afterwards.
        if( !this.parameters.containsKey( PARAM_NAME ) ) {
            this.parameters.put( PARAM_NAME, this.declaredContentScriptlet.getName() );
        }

        String prevText = null;
        int maxLoop = 0;
        // Values may themselves contain placeholders, so replacement repeats until nothing
        // changes. The 20-pass cap stops values that keep growing, e.g. a="x{a}" adds one x per
        // pass.
        while( !text.equals( prevText ) && ( maxLoop < 20 ) ) {
            prevText = text;
            text = replaceParameters( prevText );
            maxLoop++;
        }

        return text;
    }

    private String replaceParameters( String text ) {

        for( final String paramName : this.parameters.keySet() ) {
            // replace calculated/modified parameter value
            String value = this.parameters.get( paramName );
            final Pattern placeholderPattern =
                    Pattern.compile( "\\[#" + paramName + "#\\]|\\{" + paramName + "\\}|\\$" + paramName + "|%%" + paramName + "%%" );
            // quoteReplacement makes $ and \ in the value literal instead of group references.
            text = placeholderPattern.matcher( text ).replaceAll( Matcher.quoteReplacement( value ) );

            // This runs after the plain forms, so [#name#modifier#] is not consumed by the
            // [#name#] pattern.
            text = replacePlaceholderWithModifiers( text, paramName, value );
        }

        return text;
    }

    private String replacePlaceholderWithModifiers( String text, final String paramName, String value ) {

        final Map<String, String> replacements = new HashMap<String, String>();
        // support modifier
        final Pattern parameterModifierPattern = Pattern.compile( "\\[#" + paramName + "#([\\w]+)#\\]" );
        final Matcher m = parameterModifierPattern.matcher( text );
        // Each distinct modifier is evaluated once, always on the unmodified parameter value.
        while( m.find() ) {
            final MatchResult r = m.toMatchResult();
            final String modifier = r.group( 1 );
            final String replacementKey = "[#" + paramName + "#" + modifier + "#]";
            if( replacements.containsKey( replacementKey ) ) {
                continue;
            }

            if( logger.isDebugEnabled() ) {
                logger.debug( "replaceParameters: [" + r.start() + "-" + r.end() + "] apply modifier=" + modifier
                        + " to value=[" + value + "]" );
            }

            // return modified value or try to call method and return result
            final Method modifierMethod = XmlHelper.getSanitizingMethod( modifier );
            // A modifier with no sanitizing method, or one that throws, leaves its placeholder in
            // the text.
            if( modifierMethod != null ) {
                try {
                    final String modifiedValue = ( String ) modifierMethod.invoke( null, value );
                    String replacement = value;
                    if( ( value != null ) && !value.equals( modifiedValue ) ) {
                        replacement = modifiedValue;
                        logger.debug( "modified value=" + replacement );
                    }
                    replacements.putIfAbsent( replacementKey, replacement );
                } catch( final Throwable t ) {
                    logger.info( LogHelper.getStackTrace( t ) );
                }
            }
        }

        // Replacement is deferred until scanning ends, so match positions are taken from unchanged
        // text.
        for( final Map.Entry<String, String> entry : replacements.entrySet() ) {
            text = text.replace( entry.getKey(), entry.getValue() );
        }

        return text;
    }

    /**
     * Finds the first extended script matching the parameters of this instance.
     *
     * @param returnNullIfNoneFound
     *            Whether null is returned if no extended script matches.
     * @return The matching extended script.
     */
    public DeclaredContentScriptletExtendedScript getFirstMatchingExtendedScript( final boolean returnNullIfNoneFound ) {
        return this.declaredContentScriptlet.getFirstMatchingExtendedScript( this.parameters, returnNullIfNoneFound );
    }

    public String getLogString() {
        return "instance=" + this.declaredContentScriptlet.getName() + " [" + this.offsetStartTag + "-"
                + getOffsetStartEnd() + "] - [" + this.offsetEndTag + "-" + this.offsetEnd + "] inner content="
                + this.declaredContentScriptlet.getInnerContentType() + " params [" + getParametersString( true ) + "]";
    }

    @Override
    public int compareTo( final ContentScriptletInstance instance ) {
        // Equal start offsets compare as 0. A sorted set would therefore keep only one of two
        // instances at the same offset.
        return ( this.offsetStartTag > instance.offsetStartTag ) ? 1 : ( ( this.offsetStartTag == instance.offsetStartTag ) ? 0
                : -1 );
    }
}
