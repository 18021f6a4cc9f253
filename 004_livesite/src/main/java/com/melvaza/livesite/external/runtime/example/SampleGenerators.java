/*
 * Builds dom4j documents whose root is an "Options" element and fills it through
 * GeneratorUtils.addOption, reading inputs from the PropertyContext parameters. getSampleOptions
 * produces a numbered run of options controlled by parameters, while the other three form a
 * cascade. The codes getArtistOptions emits ("op", "pf") are the only "Artist" values
 * getAlbumOptions recognises, and its album codes are the only "Album" values getSongOptions
 * recognises. The album and song generators fall back to a single option with an empty first
 * argument and "-1" when the parameter is absent or unrecognised.
 */
package com.melvaza.livesite.external.runtime.example;

import com.melvaza.livesite.common.util.GeneratorUtils;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.external.PropertyContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Sample option generators
 *
 */
public class SampleGenerators
{
    private static final transient Log LOGGER = LogFactory.getLog(SampleGenerators.class);

    /**
     * Reads the optional "basename", "start" and "count" parameters, each defaulting when absent,
     * and adds one option per number in the range.
     */
    public Document getSampleOptions(PropertyContext context)
    {
        if(LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Executing Debugging.getDebugOptions");
        }
        // base of option name to embed the value as
        String value = (String)context.getParameters().get("basename");
        // A missing parameter gives "Item", but an empty string is kept as it is.
        final String basename = null == value ? "Item" : value;

        // start numbering at ...
        value = (String)context.getParameters().get("start");
        // Integer.parseInt throws NumberFormatException on a non-numeric value, and nothing here
        // catches it, so it reaches the caller.
        final int startN = null != value ? Integer.parseInt(value) : 0;

        // maximum number of options to generate
        value = (String)context.getParameters().get("count");
        final int countN = null != value ? Integer.parseInt(value) : 3;

        final Document doc = Dom4jUtils.newDocument();
        doc.addElement("Options");
        // getRootElement returns the "Options" element added just above, so options are attached
        // directly under the root.
        final Element optionsBase = doc.getRootElement();

       // The loop runs from start up to but excluding start+count; for example, start=5 and
       // count=3 gives i=5,6,7, so "Item5"/"Item_5" through "Item7"/"Item_7", while a count of
       // zero or less leaves Options empty.
       for(int i=startN;i<(startN+countN);i++)
       {
           GeneratorUtils.addOption(optionsBase, basename + i, basename+"_"+i);
       }
        return doc;
    }

    public Document getArtistOptions(PropertyContext context)
    {
        if(LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Executing Debugging.getArtistOptions");
        }

        final Document doc = Dom4jUtils.newDocument();
        // addElement on an empty document creates the root and returns it, which does the same as
        // the separate add-then-get in getSampleOptions.
        final Element optionsBase = doc.addElement("Options");

        GeneratorUtils.addOption(optionsBase, "Opeth","op");
        GeneratorUtils.addOption(optionsBase, "Pink Floyd", "pf");

        return doc;
    }

    public Document getAlbumOptions(PropertyContext context)
    {
        if(LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Executing Debugging.getAlbumOptions");
        }

        final Document doc = Dom4jUtils.newDocument();
        final Element optionsBase = doc.addElement("Options");

        // The value is compared through toString(), so any parameter object whose string form is
        // "pf" or "op" selects an album list.
        final Object artist = context.getParameters().get("Artist");

        if(null != artist)
        {
            if(artist.toString().equals("pf") )
            {

                GeneratorUtils.addOption(optionsBase, "Ummagumma","pf_ug");
                GeneratorUtils.addOption(optionsBase, "Wish You Were Here", "pf_wywh");

            }
            else
            if(artist.toString().equals("op") )
            {
                GeneratorUtils.addOption(optionsBase, "Morningrise", "op_mr");
                GeneratorUtils.addOption(optionsBase, "Blackwater Park","op_bwp");
                GeneratorUtils.addOption(optionsBase, "Ghost Reveries","op_gr");
            }
            else
            {
                // A code other than "pf" or "op" still yields one placeholder option, so the
                // document never comes back empty.
                GeneratorUtils.addOption(optionsBase, "", "-1");
            }
        }
        else
        {
            // Same placeholder as the unknown-artist branch, used when no "Artist" parameter is
            // present.
            GeneratorUtils.addOption(optionsBase, "", "-1");
        }
        return doc;

    }

    public Document getSongOptions(PropertyContext context)
    {
        if(LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Executing Debugging.getSongOptions");
        }

        final Document doc = Dom4jUtils.newDocument();
        final Element optionsBase = doc.addElement("Options");

        // Expected to hold one of the album codes emitted by getAlbumOptions; each song code is
        // that album code plus a two-digit suffix.
        final Object album = context.getParameters().get("Album");

        if(null != album)
        {
            if(album.toString().equals("pf_ug") )
            {

                GeneratorUtils.addOption(optionsBase, "Set The Controls For The Heart Of The Sun","pf_ug_01");
                GeneratorUtils.addOption(optionsBase, "Careful With That Axe, Eugene", "pf_ug_02");
                GeneratorUtils.addOption(optionsBase, "Astronomy Domine","pf_ug_03");
                GeneratorUtils.addOption(optionsBase, "A Saucerul Of Secrets","pf_ug_04");
                GeneratorUtils.addOption(optionsBase, "Grantchester Meadows","pf_ug_05");
                GeneratorUtils.addOption(optionsBase, "Several Species Of Small Furry Animals Gathered Together In A Cave And Grooving With A Pict","pf_ug_06");
                GeneratorUtils.addOption(optionsBase, "The Grand Vizier's Garden Party","pf_ug_07");
            }
            else
            if(album.toString().equals("pf_wywh") )
            {
                GeneratorUtils.addOption(optionsBase, "Welcome To The Machine","pf_wywh_01");
                GeneratorUtils.addOption(optionsBase, "Have A Cigar", "pf_wywh_02");
                GeneratorUtils.addOption(optionsBase, "Shine On You Crazy Diamond pt.1","pf_wywh_03");
                GeneratorUtils.addOption(optionsBase, "Shine On You Crazy Diamond pt.2","pf_wywh_04");
            }
            else
            if(album.toString().equals("op_mr") )
            {
                GeneratorUtils.addOption(optionsBase, "Black Rose Immortal", "op_mr_01");
                GeneratorUtils.addOption(optionsBase, "Night And The Silent Water","op_mr_02");
            }
            else
            if(album.toString().equals("op_bwp") )
            {
                GeneratorUtils.addOption(optionsBase, "Harvest","op_bwp_01");
                GeneratorUtils.addOption(optionsBase, "Patterns In The Ivy", "op_bwp_02");
                GeneratorUtils.addOption(optionsBase, "Bleak","op_bwp_03");
            }
            else
            if(album.toString().equals("op_gr") )
            {
                GeneratorUtils.addOption(optionsBase, "Ghost Of Perdition","op_gr_01");
                GeneratorUtils.addOption(optionsBase, "The Grand Conjuration","op_gr_02");
                GeneratorUtils.addOption(optionsBase, "Beneath The Mire","op_gr_03");
                GeneratorUtils.addOption(optionsBase, "Atonement","op_gr_04");
            }
            else
            {
                // Album codes outside the five known ones, including the "-1" placeholder from
                // getAlbumOptions, land here and get the same placeholder.
                GeneratorUtils.addOption(optionsBase, "", "-1");
            }
        }
        else
        {
            // Reached when "Album" is missing, mirroring the null-artist case in getAlbumOptions.
            GeneratorUtils.addOption(optionsBase, "", "-1");
        }
        return doc;

    }

}
