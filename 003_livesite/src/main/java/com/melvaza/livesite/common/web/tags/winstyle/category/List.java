/*
 * Renders a JSP tag that writes the items of a named collection as an HTML table, one row per
 * FileListItem. Directories become category rows, each with a hidden child row to be filled later;
 * other entries become selectable item rows. doStartTag fetches the iterator, and buildTree sends
 * each item to buildCategoryRow or buildItemRow. Both of those hand their markup and
 * click-listener scripts to buildRow. Markup is built with placeholder tokens: ID_TOKEN is
 * replaced per element, and PARENT_TOKEN is resolved in buildRow into two script variants. The
 * <%context%> token in image URLs is replaced last, across the whole output, with the request's
 * context path.
 */
package com.melvaza.livesite.common.web.tags.winstyle.category;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.common.web.tags.BaseIteratorTag;
import com.melvaza.livesite.model.FileListItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Renders a file list collection as a tree of categories and items.
 **/
public class List extends BaseIteratorTag
{
    private static final long serialVersionUID = 1L;

    /**
     * Chooses the handler wired to a category's icon and name. False runs expandCategory; true
     * runs selectCategory and drops itemType='folder' from those anchors. The plus icon expands
     * either way.
     */
    private boolean mSelectCategoryOnClick = false;

    /**
     * Whether clicking a category selects it instead of expanding it.
     *
     * @JSXMLATTR    name="selectCategoryOnClick" type="Boolean"
     * default="false"
     **/
    public void setSelectCategoryOnClick(boolean select)
    {
        mSelectCategoryOnClick = select;
    }

    public boolean getSelectCategoryOnClick()
    {
        return mSelectCategoryOnClick;
    }

    /**
     * Passed to getIterator in doStartTag; each element the iterator yields is cast to
     * FileListItem.
     */
    private String mCollection = "";

    /**
     * Name of the collection to iterate.
     *
     * @JSXMLATTR    name="collection" type="String"
     **/
    public String getCollection()
    {
        return mCollection;
    }

    public void setCollection(String collection)
    {
        mCollection = collection;
    }

    private String mItemLabel = "";

    /**
     * Set the item label.
     *
     * @JSXMLATTR    name="itemLabel" type="String"
     **/
    public void setItemLabel(String itemLabel)
    {
        mItemLabel = itemLabel;
    }

    public String getItemLabel()
    {
        return mItemLabel;
    }

    /**
     * Follows the context-path token directly in the item image URL, so /img/doc.gif under context
     * /app becomes /app/img/doc.gif.
     */
    private String mItemIcon = "";

    /**
     * Set the item icon.
     *
     * @JSXMLATTR    name="itemIcon" type="String"
     **/
    public void setItemIcon(String itemIcon)
    {
        mItemIcon = itemIcon;
    }

    public String getItemIcon()
    {
        return mItemIcon;
    }

    private StringBuffer mExpandScript = new StringBuffer(128);



    public int doStartTag() throws JspException {

        // The context path replaces every <%context%> token, and spaced forms such as <% context
        // %> match too. With context /cms, <%context%>/livesite/img/x.gif becomes
        // /cms/livesite/img/x.gif.
        String contextPath =
                ((HttpServletRequest) pageContext.getRequest()).getContextPath();

        try
        {
            JspWriter out = pageContext.getOut();
            out.print(buildTree(getIterator(mCollection))
                    .replaceAll("<% *context *%>", contextPath));
        }

        catch (IOException ioe)
        {
            // A write failure is only logged; the tag still returns SKIP_BODY, so the page goes on
            // without the tree.
            mLogger.error("Error in List: " + ioe);
        }
        //  delete the scripts...
        mExpandScript.delete(0, Integer.MAX_VALUE);
        return SKIP_BODY;
    }

    /**
     * Appends one row per element in iteration order. An empty iterator yields an empty string and
     * no table, because the outer table tags are only added around non-empty output.
     */
    private String buildTree(Iterator elements) throws JspException
    {
        StringBuffer html = new StringBuffer(1024);

        while (elements.hasNext())
        {
            FileListItem item = (FileListItem) elements.next();
            html.append(item.isDirectory() ? buildCategoryRow(item) : buildItemRow(item));
        }

        if (html.length() > 0)
        {
            html.insert(0, "<table border=0 cellpadding=0 cellspacing=0 width=\"100%\" iw_type='folder'>");
            html.append("</table>");
        }

        return html.toString();
    }

    /*
       id - ID_TOKEN
	  	gets substituted with an element id derived from the path.
	  	For a File, it will be file_ followed by the area relative path.
	   fn - FN_TOKEN
		gets substituted with the javascript closure.
	   parent - PARENT_TOKEN
		gets substituted with "parent." or nothing.
   */

    private static final String ID_TOKEN = "<%ID%>";
    /**
     * Marks where a JavaScript expression is substituted, either a call or a whole closure.
     */
    private static final String FN_TOKEN = "<%FN%>";
    /**
     * Resolved in buildRow, which emits the script twice: once with this token replaced by parent.
     * and once with it removed.
     */
    private static final String PARENT_TOKEN = "<%PARENT%>";

    /*
    * Wraps a call in a click handler that takes the event, prevents its
    * default action and stops its propagation.
    */


    private static final String JS_CLOSURE_WRAPPER =
            "function(event) { " + FN_TOKEN
                    + "; event.preventDefault(); event.stopPropagation(); }";

    /**
     * Produces one statement that attaches a click listener to the element with the given id.
     * PARENT_TOKEN here also decides whether the element is looked up in the parent window's
     * document.
     */
    private static final String JS_EVENT_LISTENER_WRAPPER =
            PARENT_TOKEN + "document.getElementById(\"" + ID_TOKEN + "\").addEventListener(\"click\", " + FN_TOKEN + ")";


    /**
     * Builds a leaf row where the type icon and the name link carry the same selectItem closure,
     * so clicking either one passes the item's vpath and name.
     */
    private String buildItemRow(FileListItem item)
    {
        // reduce the path to be area relative and replace slashes with underscores
        String domFriendlyVPath = new CSVPath(item.getVpath()).getAreaRelativePath().toString().replaceAll("\\/", "_");
        // ID_TOKEN stays unresolved here because this anchor is reused for both the icon and the
        // name link, and each gets its own id below.
        String elementAnchor = "<a id='" + ID_TOKEN
                + "' itemType='component' class='clickable' data-vpath=\"" + html(item.getVpath()) + "\""
                + ((item.getDescription() != null)
                ? (" title=\"" + html(item.getDescription()) + "\"")
                : "") + ">";
        // The icon URL starts with the <%context%> token that doStartTag replaces later.
        String typeIcon = elementAnchor
                + "<img src='<%context%>" + mItemIcon
                + "' alt='" + mItemLabel + "' "
                + "style='margin:0px 4px 0px 0px;' class='clickable'></a>";
        String elementField =  elementAnchor + html(item.getName()) + "</a>";
        java.util.List<String> eventHandlers = new ArrayList<String>();

        String clickFunction = JS_CLOSURE_WRAPPER.replace(FN_TOKEN,
                PARENT_TOKEN + "selectItem('" + esc(item.getVpath()) +
                        "', '" + esc(item.getName()) + "')");

        // If the area-relative path is docs/a.page, this gives file_docs_a.page and the icon gets
        // icon_docs_a.page, so the two listeners target distinct elements.
        String elementAnchorId = "file_" + domFriendlyVPath;
        // The id is HTML-escaped in the attribute but JavaScript-escaped in the listener script,
        // where it sits inside a double-quoted JS string.
        elementField = elementField.replace(ID_TOKEN, html(elementAnchorId));

        /*
         *  This is the event listener for the anchor tag
         */
        eventHandlers.add(JS_EVENT_LISTENER_WRAPPER
                .replace(ID_TOKEN, esc(elementAnchorId))
                .replace(FN_TOKEN, clickFunction)
        );

        String typeIconId ="icon_" + domFriendlyVPath;

        typeIcon = typeIcon.replace(ID_TOKEN, html(typeIconId));

        /*
         * This is the event handler for the type icon
         */
        eventHandlers.add(JS_EVENT_LISTENER_WRAPPER
                .replace(ID_TOKEN, esc(typeIconId))
                .replace(FN_TOKEN, clickFunction)
        );

        // A 19x16 image fills the connector column, the same size as a category's plus icon, so
        // item names line up with category names.
        String connectIcon =
                "<img src='<%context%>/livesite/common/img/clear.gif' width=19 height=16>";

        // Item rows have no child row. A non-null fixed-layout canvas path adds an fxpath
        // attribute in buildRow.
        return buildRow(connectIcon, typeIcon, elementField, "", item.getFixedLayoutCanvasPath(), eventHandlers);
    }

    /**
     * Builds a category row plus a hidden child row whose div starts with a loading message and
     * contentLoaded='false'. The tr:, div:, spacerImg: and img: ids use the full HTML-escaped
     * vpath, while listener ids use the underscore form of the area-relative path.
     */
    private String buildCategoryRow(FileListItem item)
    {
        StringBuffer childRow = new StringBuffer(1024);
        String divContents = "";
        String elementAnchor1 = "";
        String elementAnchor2 = "";

        // The vpath must have a parent segment; for a path without a slash the whole vpath is
        // used as the parent.
        String parentVpath = StringUtils.substringBeforeLast(item.getVpath(), "/");
        String typeIcon =
                "<img src='<%context%>/livesite/img/iw/img_directory.gif' alt='Category' width=16 height=16 style='margin:0px 4px 0px 0px;' class='clickable'>";

        divContents = "<span style='padding-left:8px;' class='winFont'>"
                + getMessage("Category.Loading") + "..." + "</span>";
        elementAnchor1 = "<a id=\"" + ID_TOKEN + "\" itemType='folder' class='clickable'>";
        // When selecting on click, the icon and name anchors omit itemType='folder'; the connector
        // anchor uses elementAnchor1 in both modes.
        elementAnchor2 = !mSelectCategoryOnClick ?
                elementAnchor1 : "<a id=\"" + ID_TOKEN + "\" class='clickable'>";

        // This img tag is closed further down, where its size, id and alt are appended inside the
        // anchor.
        String connectIcon = "<img src='<%context%>/livesite/img/cat_icon_plus.gif'";

        // The vpath and name are JavaScript-escaped because they sit inside single-quoted string
        // literals in the closure.
        final String expandCategoryFunction =
                JS_CLOSURE_WRAPPER.replace(FN_TOKEN, PARENT_TOKEN + "expandCategory('" + esc(item.getVpath()) + "');");

        final String selectCategoryFunction =
                JS_CLOSURE_WRAPPER.replace(FN_TOKEN,
                        PARENT_TOKEN + "selectCategory('" + esc(item.getVpath()) + "', '" + esc(item.getName()) + "');");

        typeIcon = elementAnchor2 + typeIcon + "</a>";
        String elementField = elementAnchor2 + html(item.getName()) + "</a>";
        connectIcon =
                elementAnchor1 + connectIcon + " width='19' height='16' id=\"img:" + html(item.getVpath()) +
                        "\" alt=\"" + getMessage("Category.ShowHideChildren") + "\"></a>";

        String domFriendlyVPath = new CSVPath(item.getVpath()).getAreaRelativePath().toString().replaceAll("\\/", "_");
        java.util.List<String> eventHandlerFunctions = new ArrayList<String>();

        final String typeIconId = "icon_" + domFriendlyVPath;
        typeIcon = typeIcon.replace(ID_TOKEN, html(typeIconId));
        // Icon and name share one handler chosen by mSelectCategoryOnClick; the connector icon
        // always gets expandCategoryFunction.
        final String typeIconFn = !mSelectCategoryOnClick ? expandCategoryFunction : selectCategoryFunction;
        eventHandlerFunctions.add(JS_EVENT_LISTENER_WRAPPER
                .replace(ID_TOKEN, esc(typeIconId))
                .replace(FN_TOKEN, typeIconFn)
        );

        // If the area-relative path is docs/news, the three ids are icon_docs_news,
        // folder_docs_news and connect_icon_docs_news.
        final String elementFieldId = "folder_" + domFriendlyVPath;
        elementField = elementField.replace(ID_TOKEN, html(elementFieldId));
        eventHandlerFunctions.add(JS_EVENT_LISTENER_WRAPPER
                .replace(ID_TOKEN, esc(elementFieldId))
                .replace(FN_TOKEN, typeIconFn)
        );

        final String connectIconId = "connect_icon_" + domFriendlyVPath;
        connectIcon = connectIcon.replace(ID_TOKEN, html(connectIconId));
        eventHandlerFunctions.add(JS_EVENT_LISTENER_WRAPPER
                .replace(ID_TOKEN, esc(connectIconId))
                .replace(FN_TOKEN, expandCategoryFunction)
        );

        // The child row starts hidden. parent-vpath holds the vpath before its last slash, so
        // /a/b/c gives /a/b.
        childRow.append("<tr id=\"tr:" + html(item.getVpath()) + "\" parent-vpath=\"" + html(parentVpath) + "\" style='display:none;'>");
        childRow.append("<td align='center'></td>");
        childRow.append("<td valign='top' colspan='2'>");
        childRow.append("<div contentLoaded='false' id=\"div:" + html(item.getVpath()) + "\">");
        childRow.append(divContents);
        childRow.append("</div>");
        childRow.append("<img id=\"spacerImg:" + html(item.getVpath()) + "\" src='<%context%>/livesite/common/img/clear.gif'");
        childRow.append(" width='1' height='1' style='display:none;'>");
        childRow.append("</td>");
        childRow.append("</tr>");

        // Passing null as the canvas path means category rows never get an fxpath attribute.
        return buildRow(connectIcon, typeIcon, elementField, childRow, null, eventHandlerFunctions);
    }

    /**
     * Escapes text for JavaScript string literals, which covers both the single- and double-quoted
     * strings built in this tag.
     */
    private static String esc(String s) {
        return StringEscapeUtils.escapeEcmaScript(s);
    }

    /**
     * escapeHtml4 leaves apostrophes unchanged, so they become &#39; here, because several
     * attributes in this markup are single-quoted.
     */
    private static String html(String s) {
        return StringUtils.replace(StringEscapeUtils.escapeHtml4(s), "'", "&#39;");
    }

    /**
     * Wraps one row: an outer tr holds a script that attaches the row's click listeners. Then
     * comes an inner table with connector, type icon and name cells, followed by the child row.
     * childRow is either an empty String or a StringBuffer and is appended via its string form.
     */
    private String buildRow(String connectIcon, String typeIcon,
                                  String elementField, Object childRow, String fixedLayoutCanvasPath,
                                  java.util.List<String> eventHandlerScripts)
    {
        StringBuffer html = new StringBuffer(1024);

        html.append("\n");


        // Null omits the attribute, while an empty canvas path is written as freestyle.
        if (null == fixedLayoutCanvasPath) {
            html.append("<tr>");
        } else {
            // if a fxpath is found then apply it to this row
            html.append("<tr fxpath='")
                    .append(html(StringUtils.defaultIfEmpty(fixedLayoutCanvasPath, "freestyle")))
                    .append("'>");
        }

        final String allHandlers = String.join("\n\t", eventHandlerScripts);

        // The script comes before the elements it targets, so while the page is still parsing, the
        // listeners wait for DOMContentLoaded. Once parsing has finished, they are attached at
        // once.
        final StringBuffer baseScript = new StringBuffer()
                .append("if(document.readyState === \"loading\") {\n")
                .append("window.addEventListener(\"DOMContentLoaded\", function() {\n")
                .append(allHandlers)
                .append("\n})")
                .append("} else {")
                .append(allHandlers)
                .append("}");

        // PARENT_TOKEN is used as a regex here but contains no special characters. The replacement
        // parent\\. yields a literal parent., so document.getElementById becomes
        // parent.document.getElementById in the first branch.
        StringBuffer ifScript = new StringBuffer()
                .append("if(parent) {\n")
                .append(baseScript.toString().replaceAll(PARENT_TOKEN, "parent\\."))
                .append("} else {")
                .append(baseScript.toString().replaceAll(PARENT_TOKEN, ""))
                .append("}");

        html.append("<td>");
        html.append("<script type=\"text/javascript\">\n");
        html.append(ifScript.toString());
        html.append("</script>");

        html.append("<table cellpadding='0' cellspacing='0' border='0' width='100%'>");

        html.append("<tr>");
        html.append("<td align=right>").append(connectIcon).append("</td>");
        html.append("<td valign=top>").append(typeIcon).append("</td>");
        html.append("<td width='100%' class='winFont'>").append(elementField).append("</td>");
        html.append("</tr>");
        html.append(childRow);

        html.append("</table>");
        html.append("</td>");
        html.append("</tr>");

        return html.toString();
    }

    /**
     * Only the category-click flag returns to its default; collection, itemLabel and itemIcon keep
     * their last values.
     */
    protected void reset()
    {
        mSelectCategoryOnClick = false;
    }
}
