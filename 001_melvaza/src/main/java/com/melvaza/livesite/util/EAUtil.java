package com.melvaza.livesite.util;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers over the extended attributes of CSSimpleFile objects.
 */
public final class EAUtil
{

    private static final String TEAMSITE_METADATA_AUTHOR = "TeamSite/Metadata/Author/";
    private static final String TEAMSITE_METADATA_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private EAUtil()
    {
    }

    /**
     * Look at the ExtendedAttribute and filter meta tags, leaving out the author tags
     *
     * @param vPath    The VPath of the CSSimpleFile Object
     * @param csClient The CS Client
     * @return Map<String, String> containing the filtered meta tags for the object with the path specified
     * @throws CSException when something goes wrong with CS
     */
    public static Map<String, String> getTeamsiteMetadataWithoutAuthors(CSVPath vPath, CSClient csClient)
        throws CSException, ParseException
    {
        // Throws ClassCastException if the vpath names something other than a simple file.
        CSSimpleFile csSimpleFile = (CSSimpleFile) csClient.getFile(vPath);
        CSExtendedAttribute[] eas = csSimpleFile.getExtendedAttributes(null);

        Map<String, String> listOfTags = new HashMap<String, String>();
        // The prefix "TeamSite/Metadata/" is 18 characters, so "TeamSite/Metadata/Title" is stored
        // under "Title".
        int prefixLength = CSQueryConstants.EA_TEAMSITE_METADATA.length();
        // filter the tags 
        for (CSExtendedAttribute ea : eas)
        {
            // Everything under "TeamSite/Metadata/Author/" is left out, for example
            // "TeamSite/Metadata/Author/1/Name".
            if (ea.getName().startsWith(CSQueryConstants.EA_TEAMSITE_METADATA)
                && !ea.getName().startsWith(TEAMSITE_METADATA_AUTHOR))
            {

                listOfTags.put(ea.getName().substring(prefixLength), ea.getValue());
            }

        }
        return listOfTags;
    }

    /**
     * Parse the String object for date considering the format yyyy-MM-dd HH:mm:ss
     *
     * @param ea CSExtendedAttribute object
     * @return The Date object containing parsed date 
     * @throws ParseException
     */
    public static Date getDateEA(CSExtendedAttribute ea) throws ParseException
    {
        // A new formatter per call, because SimpleDateFormat is not thread-safe. It uses the
        // default time zone, and parse(String) ignores text after the matched pattern.
        SimpleDateFormat formatter = new SimpleDateFormat(TEAMSITE_METADATA_DATE_FORMAT);
        Date date = formatter.parse(ea.getValue());
        return date;
    }

    /**
     * Called the matching EA tags and distinguished the authors
     *
     * @param vPath The VPath of the CSSimpleFile Object
     * @param csClient The CS Client
     * @return A list of maps, one per author, with the author's tags and values
     * @throws CSException when something goes wrong with CS
     */
    public static List<Map<String, String>> getAuthorsMetadata(CSVPath vPath, CSClient csClient)
        throws CSException
    {
        CSSimpleFile csSimpleFile = (CSSimpleFile) csClient.getFile(vPath);
        CSExtendedAttribute[] eas = csSimpleFile.getExtendedAttributes(null);

        Set<Character> authorIds = new HashSet<Character>();
        List<Map<String, String>> listOfAuthors = new ArrayList<Map<String, String>>();
        for (final CSExtendedAttribute ea : eas)
        {
            if (ea.getName().startsWith(TEAMSITE_METADATA_AUTHOR))
            {
                // The author id is the single character right after the prefix:
                // "TeamSite/Metadata/Author/2/Email" gives '2'. A name equal to the prefix throws
                // StringIndexOutOfBoundsException.
                char id = ea.getName().charAt(TEAMSITE_METADATA_AUTHOR.length());
                if (!authorIds.contains(id))
                    authorIds.add(id);
            }
        }
        // Ids come from a HashSet, so the order of the returned list is not defined by id.
        for (Character i : authorIds)
        {
            String tagAuthors = TEAMSITE_METADATA_AUTHOR.concat(i.toString()).concat("/");
            Map<String, String> authorInfo = new HashMap<String, String>();
            for (CSExtendedAttribute ea : eas)
            {
                if (ea.getName().startsWith(tagAuthors))
                {
                    // The +2 skips the id character and its "/", so the example above is stored
                    // under "Email". A two-character id such as "12" is read as '1' and matches no
                    // tag, leaving an empty map.
                    authorInfo.put(ea.getName().substring(TEAMSITE_METADATA_AUTHOR.length() + 2), ea
                        .getValue());
                }
            }
            listOfAuthors.add(authorInfo);
        }
        return listOfAuthors;
    }

    /**
     * Creates the isHtml2Template Extended attribute for the given CSSimpleFile object
     * @param file Source CSSimpleFile
     * @param draft Value of the Extended attribute
     * @throws CSException
     */
    public static void createHtml2TemplateEA(final CSSimpleFile file, final String draft) throws CSException
    {

        // Only this one attribute is passed to setExtendedAttributes, with draft as its value.
        CSExtendedAttribute isHtml2Template = new CSExtendedAttribute(CSQueryConstants.EA_HTML2TEMPLATE, draft);
        file.setExtendedAttributes(new CSExtendedAttribute[]
            {isHtml2Template});

    }

/**
     * Gets the isHtml2Template Extended attribute for the given CSSimpleFile object
     * @param file Source CSSimpleFile
     * @throws CSException
     * @return CSExtendedAttribute isHtml2Template Extended attribute
     */
    public static CSExtendedAttribute getHtml2TemplateExtendedAttribute(final CSSimpleFile file)
        throws CSException
    {
        return getExtendedAttribute(file, CSQueryConstants.EA_HTML2TEMPLATE);
    }

    /**
     * Checks if the given file is a html2template based on the isHtml2Template Extended attribute.
     * @param file Source CSSimpleFile
     * @return true if it is a html2template
     * @throws CSException
     */
    public static boolean isHtml2Template(final CSSimpleFile file)
        throws CSException
    {
        CSExtendedAttribute ea = getHtml2TemplateExtendedAttribute(file);
        // An attribute that exists but is empty does not count.
        return ea != null && StringUtils.isNotEmpty(ea.getValue());
    }
   
    /**
     * Removes the isHtml2Template Extended attribute from the given CSSimpleFile object
     * @param file Source CSSimpleFile
     * @throws CSException
     */
    public static void removeHtml2TemplateEA(final CSSimpleFile file) throws CSException
    {
        removeExtendedAttribute(file, CSQueryConstants.EA_HTML2TEMPLATE);
    }

    private static CSExtendedAttribute getExtendedAttribute(final CSSimpleFile file, final String eaName)
        throws CSException
    {
        return file.getExtendedAttribute(eaName);
    }

    /**
     * Removes a given Extended attribute from the given CSSimpleFile object
     * @param file Source CSSimpleFile
     * @param eaName Extended attribute name to be deleted
     * @throws CSException
     */
    public static void removeExtendedAttribute(final CSSimpleFile file, final String eaName) throws CSException
    {
        file.deleteExtendedAttributes(new String[]
            {eaName});
    }

    /**
     * Find if push notification is enabled for a project.
     * @param file Source CSSimpleFile
     * @return true if the push notification EA is set to true
     * @throws CSException
     */
    public static boolean isPNEnabled(final CSSimpleFile file)
        throws CSException
    {

        CSExtendedAttribute ea = getExtendedAttribute(file, CSQueryConstants.EA_LS_ESTUDIO_PUSH_NOTIFICATION_ENABLED);
        if (ea != null && StringUtils.isNotEmpty(ea.getValue()))
        {
        	// Trimmed and compared in upper case, so " True " counts; any other value gives false.
        	return ea.getValue().toString().trim().toUpperCase().equals("TRUE");
        }
        return false;
    }
    /**
     * Add the EA to the file
     * @param file CSSimpleFile to which the EA needs to be added
     * @param name EA name
     * @param value EA value
     * @throws CSException TeamSite errorred while interacting
     */
    public static void addEaToFile(final CSSimpleFile file, final String name, final String value) throws CSException
    {
    	addEaToFile(file, new CSExtendedAttribute(name, value));
    }
    /**
     * Add the EA to the file
     * @param file CSSimpleFile to which the EA needs to be added
     * @param ea EA to add
     * @throws CSException TeamSite errorred while interacting
     */
    public static void addEaToFile(final CSSimpleFile file, final CSExtendedAttribute ea) throws CSException
    {
        file.setExtendedAttributes(new CSExtendedAttribute[] {ea});
    }


    /**
     * Returns the EA value of give EA name for given CSSimpleFile .
     *
     * @param file
     * @param eaName
     * @return EA value
     * @throws CSException TeamSite errorred while interacting
     */
    public static String getEaValue(final CSSimpleFile file, final String eaName) throws CSException
    {

        // A null file or an empty or null eaName returns null with no lookup, so null means absent
        // or unusable input.
        if (file != null && !StringUtils.isEmpty(eaName))
        {
            CSExtendedAttribute ea = file.getExtendedAttribute(eaName);
            if (ea == null)
            {
            	return null;
            }
            return ea.getValue();
        }

        return null;
    }

    /**
     * A utility method to check if app is estudio or not.
     * @param file Source CSSimpleFile
     * @return true if the estudio EA is set to true
     * @throws CSException 
     */
    public static boolean isEstudio(CSSimpleFile file) throws CSException
    {
        CSExtendedAttribute lsEstudio = null;
        lsEstudio = file.getExtendedAttribute(CSQueryConstants.EA_LS_ESTUDIO);
        // equalsIgnoreCase gives false for a null value; unlike isPNEnabled there is no trimming,
        // so " true" gives false.
        if (lsEstudio != null && CSQueryConstants.ATTR_TRUE.equalsIgnoreCase(lsEstudio.getValue()))
        {
            return true;
        }
        return false;
    }
}
