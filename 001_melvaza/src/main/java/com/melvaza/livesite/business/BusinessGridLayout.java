package com.melvaza.livesite.business;

import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.layout.exception.NoSuchElementException;
import com.melvaza.livesite.layout.impl.BaseGridLayoutRenderer;
import com.melvaza.livesite.model.embeddedlayout.AddComponentOperation;
import com.melvaza.livesite.model.embeddedlayout.AddComponentToPlaceHolderOperation;
import com.melvaza.livesite.model.embeddedlayout.DeleteComponentOperation;
import com.melvaza.livesite.model.embeddedlayout.GridLayoutConfiguration;
import com.melvaza.livesite.model.embeddedlayout.MoveComponentOperation;
import com.melvaza.livesite.model.embeddedlayout.UpdateLayoutOperation;
import com.melvaza.livesite.model.embeddedlayout.Viewport;
import com.melvaza.livesite.model.fixedlayout.BaseFixedLayoutContainer;
import com.melvaza.livesite.model.fixedlayout.BaseRowRegion;
import com.melvaza.livesite.model.fixedlayout.CssWidth;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutArea;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvas;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutRow;
import com.melvaza.livesite.model.page.PlaceholderAction;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

/**
 * The class BusinessGridLayout.
 * 
 * This is business class contains operations related to the grid layout.
 * 
 */
public class BusinessGridLayout extends BaseBusiness
{
    /** The Constant COMPONENT_TOKEN. */
    protected static final String COMPONENT_TOKEN = "$COMPONENT";

    /** The Constant CSS_COMPONENT. */
    protected static final String CSS_COMPONENT = "iw_component";

    /** The Constant CSS_PLACEHOLDER. */
    private static final String CSS_PLACEHOLDER = "iw_placeholder";

    /** The Constant CSS_SECTION. */
    private static final String CSS_SECTION = "iw_section";

    /** The Constant CSS_CONTAIN_ROW. */
    private static final String CSS_CONTAIN_ROW = "iw_container";

    /** The Constant CSS_STRETCH_ROW. */
    private static final String CSS_STRETCH_ROW = "iw_stretch";

    /** The Constant CSS_COLUMN. */
    private static final String CSS_COLUMN = "iw_columns";

    /** The Constant CSS_ROW. */
    private static final String CSS_ROW = "iw_row";

    /** The Constant ELEMENT_DIV. */
    protected static final String ELEMENT_DIV = "div";

    /** The Constant ATTR_ID. */
    protected static final String ATTR_ID = "id";

    /** The Constant ID_OLD. */
    protected static final String ID_OLD = "_OLD";

    /** The Constant ATTR_CLASS. */
    protected static final String ATTR_CLASS = "class";

    /** The Constant COL_ID_PREFIX. */
    protected static final String COL_ID_PREFIX = "col";

    /** The Constant ROW_ID_PREFIX. */
    protected static final String ROW_ID_PREFIX = "row";  

    /** The Constant SECTION_ID_PREFIX. */
    protected static final String SECTION_ID_PREFIX = "section";
    
    /** The Constant COL_SPAN_REGEX. */
    protected static final String COL_SPAN_REGEX = "(1[0-2]|[1-9])";    

    /** The Constant SITEPUB_ID_ATTR. */
    public static final String SITEPUB_ID_ATTR = "sitepub-id";

    /** The Constant CANVAS_ID_PREFIX. */
    protected static final String CANVAS_ID_PREFIX = "iw-canvas";

    /**
     * Instantiates a new business grid layout.
     * 
     * @param liveSiteContext
     *            the live site context
     */
    public BusinessGridLayout(LiveSiteContextService liveSiteContext)
    {
        super (liveSiteContext);

    }

    /**
     * Render component.
     * 
     * @param componentId
     *            the component id
     * @return the division element with defaulted class.
     */
    private static Element renderComponent(String componentId)
    {

        Attributes attributes = new Attributes();
        attributes = attributes.put(ATTR_CLASS, CSS_COMPONENT);
        attributes = attributes.put(ATTR_ID, BaseGridLayoutRenderer.convertComponentIdToElementId(componentId));

        Element wrappedToken = new Element(Tag.valueOf(ELEMENT_DIV), "", attributes);
        // The $COMPONENT[componentId] text must stay in step with the element id. reIdComponents
        // and updateComponentIds rewrite both together.
        wrappedToken.text(COMPONENT_TOKEN + '[' + componentId + ']');

        return wrappedToken;
    }

    /**
     * Render place holder.
     * 
     * @param placeHolderId
     *            the place holder id
     * @return the division element with defaulted class and id
     */
    private static Element renderPlaceHolder(String placeHolderId)
    {

        Attributes attributes = new Attributes();
        attributes = attributes.put(ATTR_CLASS, CSS_PLACEHOLDER);
        attributes = attributes.put(ATTR_ID, BaseGridLayoutRenderer.convertPlaceHolderIdToElementId(placeHolderId));

        Element wrappedToken = new Element(Tag.valueOf(ELEMENT_DIV), "", attributes);

        return wrappedToken;
    }

    /**
     * This method moves the component to the given index of the given parent element.
     * 
     * @param layout
     *            the Grid layout HTML
     * @param id
     *            the id of the component element being moved
     * @param idOfParent
     *            the id of the parent element
     * @param index
     *            the index where the component element should be added as a child of the parent
     * @param isPlaceHolder
     *            whether the moved element is a place holder
     * @return the MoveComponentOperation
     */
    public MoveComponentOperation moveComponentStacked(String layout, GridLayoutConfiguration layoutConfiguration, String id, String idOfParent,
            int index, boolean isPlaceHolder)
    {

        MoveComponentOperation info = new MoveComponentOperation();

        Element layoutElement = Jsoup.parseBodyFragment(layout).body();

        String elementId = getElementId(id, isPlaceHolder);

        Element existingElement = layoutElement.select("#" + elementId).first();

        if (null == existingElement)
        {
            throw new NoSuchElementException(elementId, "The element doesn't exist");
        }

        // The moved element is renamed with the _OLD suffix so that the copy added next can take
        // the original id without a duplicate match. deleteComponent later finds the old element
        // by converting id + ID_OLD, which relies on that conversion giving elementId + ID_OLD.
        existingElement.attr(ATTR_ID, elementId + ID_OLD);

        AddComponentOperation addInfo;
        DeleteComponentOperation deleteInfo;

        // The add runs first, so index counts the parent's children with the old element still in
        // place. Because the target parent already holds the new element, the delete cascade never
        // empties it. The delete then removes the old element and any ancestors it leaves empty.
        if (isPlaceHolder)
        {
            addInfo = addPlaceHolderStacked(layoutElement, id, idOfParent, index);
            deleteInfo = deleteComponent(addInfo.getUpdatedLayoutElement(), layoutConfiguration, id + ID_OLD, isPlaceHolder);
        }
        else
        {
            addInfo = addComponentStacked(layoutElement, layoutConfiguration, id, idOfParent, index);
            deleteInfo = deleteComponent(addInfo.getUpdatedLayoutElement(), layoutConfiguration, id + ID_OLD, isPlaceHolder);
        }

        info.setAddInfo(addInfo);
        info.setDeleteInfo(deleteInfo);
        // Both operations act on the same parsed tree, and the delete result holds its final
        // state.
        info.setUpdatedLayoutElement(deleteInfo.getUpdatedLayoutElement());

        return info;
    }

    /**
     * This method moves the component into a new section at the root of the layout.
     * 
     * @param layout
     *            the Grid layout HTML
     * @param id
     *            the id of the component element being moved
     * @param index
     *            the index where the new section should be added
     * @param fullWidth
     *            whether the new row stretches to the full width
     * @param isPlaceHolder
     *            whether the moved element is a place holder
     * @return the MoveComponentOperation
     */
    public MoveComponentOperation moveComponentStackedRoot(String layout, GridLayoutConfiguration layoutConfiguration, String id, int index,
            boolean fullWidth, boolean isPlaceHolder)
    {

        MoveComponentOperation info = new MoveComponentOperation();

        Element layoutElement = Jsoup.parseBodyFragment(layout).body();

        String elementId = getElementId(id, isPlaceHolder);

        Element existingComponentElement = layoutElement.select("#" + elementId).first();

        if (null == existingComponentElement)
        {
            throw new NoSuchElementException(elementId, "The element doesn't exist");
        }

        existingComponentElement.attr(ATTR_ID, elementId + ID_OLD);

        AddComponentOperation addInfo;
        DeleteComponentOperation deleteInfo;

        if (isPlaceHolder)
        {
            addInfo = addPlaceHolderStackedRoot(layoutElement, layoutConfiguration, id, index, fullWidth);
            deleteInfo = deleteComponent(addInfo.getUpdatedLayoutElement(), layoutConfiguration, id + ID_OLD, isPlaceHolder);
        }
        else
        {
            addInfo = addComponentStackedRoot(layoutElement, layoutConfiguration, id, index, fullWidth);
            deleteInfo = deleteComponent(addInfo.getUpdatedLayoutElement(), layoutConfiguration, id + ID_OLD, isPlaceHolder);
        }

        info.setAddInfo(addInfo);
        info.setDeleteInfo(deleteInfo);
        info.setUpdatedLayoutElement(deleteInfo.getUpdatedLayoutElement());

        return info;
    }

    /**
     * This method adds a new component into the Grid layout html as a child of the passed parent
     * element, at the given index.
     * 
     * @param layout
     *            the layout
     * @param id
     *            the id
     * @param idOfParent
     *            the id of parent
     * @param index
     *            the index
     * @return the AddComponentOperation
     */
    private AddComponentOperation addComponentStacked(Element layout, GridLayoutConfiguration layoutConfiguration, String id, String idOfParent,
            int index)
    {

        AddComponentOperation info = new AddComponentOperation();

        Element newComponentElement = null;

        newComponentElement = renderComponent(id);

        Element parentElement = layout.select("#" + idOfParent).first();

        if (null == parentElement)
        {
            throw new NoSuchElementException(idOfParent, "The parent element doesn't exist");
        }

        // Indexes at or past the end append. A negative index reaches child(index) unchanged.
        // setIndex records the requested index, not where the element ended up.
        if (index >= parentElement.children().size())
        {
            parentElement.appendChild(newComponentElement);
        }
        else
        {
            parentElement.child(index).before(newComponentElement);
        }

        info.setUpdatedLayoutElement(layout);
        info.setIndex(index);
        info.setComponentId(id);
        info.setFragment(newComponentElement.outerHtml());
        info.setParentId(parentElement.attr("id"));

        return info;

    }

    /**
     * This method adds a new component into the Grid layout html as a child of the passed parent
     * element, at the given index.
     * 
     * @param layout
     *            the layout
     * @param id
     *            the id
     * @param idOfParent
     *            the id of parent
     * @param index
     *            the index
     * @return the AddComponentOperation
     */
    public AddComponentOperation addComponentStacked(String layout, GridLayoutConfiguration layoutConfiguration, String id, String idOfParent,
            int index)
    {
        Element layoutElement = Jsoup.parseBodyFragment(layout).body();
        return addComponentStacked(layoutElement, layoutConfiguration, id, idOfParent, index);
    }

    /**
     * This method adds a new section at the root of the Grid layout html at the given index,
     * holding a row with one full span column that contains the new component.
     * 
     * @param layout
     *            the layout
     * @param id
     *            the id
     * @param index
     *            the index
     * @return the AddComponentOperation
     */
    private AddComponentOperation addComponentStackedRoot(Element layout, GridLayoutConfiguration layoutConfiguration, String id, int index,
            boolean fullWidth)
    {
        AddComponentOperation info = new AddComponentOperation();

        // create component div
        Element newComponentElement = renderComponent(id);

        // Section, row and column ids differ by prefix. They cannot collide with one another even
        // though none of the new elements is in layout when the next id is drawn.
        String newSectionId = generateUniqueId(layout, SECTION_ID_PREFIX);
        
        Attributes sAttributes = new Attributes();
        sAttributes = sAttributes.put(ATTR_CLASS, getSectionClasses(layoutConfiguration));
        sAttributes = sAttributes.put(ATTR_ID, newSectionId);

        Element sectionElement = new Element(Tag.valueOf(ELEMENT_DIV), "", sAttributes);        

        String newRowId = generateUniqueId(layout, ROW_ID_PREFIX);
        
        Attributes attributes = new Attributes();
        attributes = attributes.put(ATTR_CLASS, getRowClasses(layoutConfiguration));
        attributes = attributes.put(ATTR_ID, newRowId);
        
        Element rowElement = new Element(Tag.valueOf(ELEMENT_DIV), "", attributes);

        String newColId = generateUniqueId(layout, COL_ID_PREFIX);        

        Attributes cAttributes = new Attributes();
        cAttributes = cAttributes.put(ATTR_CLASS, getColumnClasses(layoutConfiguration));
        cAttributes = cAttributes.put(ATTR_ID, newColId);
        
        Element colElement = new Element(Tag.valueOf(ELEMENT_DIV), "", cAttributes);

        // COL_SPAN_REGEX matches the first span number, 1 to 12, in the large viewport class name.
        // It tries the two-digit form first, so "12" is replaced whole rather than as "1" followed
        // by "2". With a column count of 12, a name holding 4 becomes one holding 12, giving the
        // single column the whole row. Only the first number in the name is replaced, wherever it
        // stands.
        colElement.addClass(layoutConfiguration.getColumnConfiguration()
                .getViewportConfiguration(Viewport.LARGE).getClassname().replaceFirst(COL_SPAN_REGEX, String.valueOf(layoutConfiguration.getColumnCount())));

        colElement.appendChild(newComponentElement);
        rowElement.appendChild(colElement);
        
        if (!fullWidth)
        {
            rowElement.addClass(CSS_CONTAIN_ROW);
        }
        else
        {
            rowElement.addClass(CSS_STRETCH_ROW);
        }
        
        sectionElement.appendChild(rowElement);

        // index counts the element children of the body, that is, the sections. Positions at or
        // past the end append.
        if (index >= layout.children().size())
        {
            layout.appendChild(sectionElement);
        }
        else
        {
            layout.child(index).before(sectionElement);
        }

        info.setUpdatedLayoutElement(layout);
        info.setIndex(index);
        info.setComponentId(id);
        info.setFragment(sectionElement.outerHtml());

        return info;
    }

    /**
     * This method adds a new section at the root of the Grid layout html at the given index,
     * holding a row with one full span column that contains the new component.
     * 
     * @param layout
     *            the layout
     * @param id
     *            the id
     * @param index
     *            the index
     * @return the AddComponentOperation
     */
    public AddComponentOperation addComponentStackedRoot(String layout, GridLayoutConfiguration layoutConfiguration, String id, int index,
            boolean fullWidth)
    {
        Element layoutElement = Jsoup.parseBodyFragment(layout).body();
        return addComponentStackedRoot(layoutElement, layoutConfiguration, id, index, fullWidth);
    }

    /**
     * Add component to place holder.
     * 
     * @param layout
     *            the layout
     * @param id
     *            the id
     * @param idOfPlaceHolder
     *            the placeholder id
     * @return the AddComponentToPlaceHolderOperation
     */
    public AddComponentToPlaceHolderOperation addComponentToPlaceHolder(String layout, GridLayoutConfiguration layoutConfiguration, String id,
            String idOfPlaceHolder, PlaceholderAction action, Integer index)
    {

        Element layoutElement = Jsoup.parseBodyFragment(layout).body();

        Element newComponentElement = null;

        newComponentElement = renderComponent(id);

        String phId = BaseGridLayoutRenderer.convertPlaceHolderIdToElementId(idOfPlaceHolder);
        Element parentElement = layoutElement.select("#" + phId).first();

        if (null == parentElement)
        {
            throw new NoSuchElementException(idOfPlaceHolder, "The parent element doesn't exist");
        }

        AddComponentToPlaceHolderOperation info;

        // ADD_SINGLE replaces whatever the placeholder holds. Any other action inserts the
        // component alongside the existing children.
        if (PlaceholderAction.ADD_SINGLE == action)
        {
            info = replaceComponent(layoutElement, newComponentElement, parentElement);
        }
        else
        {
            info = appendComponent(layoutElement, newComponentElement, parentElement, index);
        }

        return info;
    }

    /**
     * Replace component.
     * 
     * @param layoutElement
     *            the layout element
     * @param component
     *            the component
     * @param placeHolder
     *            the place holder
     * 
     * @return the AddComponentToPlaceHolderOperation
     */
    public AddComponentToPlaceHolderOperation replaceComponent(Element layoutElement, Element component, Element placeHolder)
    {

        AddComponentToPlaceHolderOperation info = new AddComponentToPlaceHolderOperation();

        Elements children = placeHolder.children();

        if (!children.isEmpty())
        {
            // Every pass calls replaceWith with the same component, which moves it out of the slot
            // it took on the previous pass. In the end the placeholder holds only the component,
            // at the last child's position. removedComponentId names only the last child removed.
            for (Element toRemove : children)
            {
                info.setRemovedComponentId(toRemove.id());
                toRemove.replaceWith(component);
            }
        }
        else
        {
            placeHolder.appendChild(component);
        }

        info.setUpdatedLayoutElement(layoutElement);
        info.setComponentId(BaseGridLayoutRenderer.convertElementIdToComponentId(component.id()));
        info.setFragment(component.outerHtml());
        info.setParentId(placeHolder.attr("id"));

        return info;
    }

    /**
     * Append component.
     * 
     * @param layoutElement
     *            the layout element
     * @param component
     *            the component
     * @param placeHolder
     *            the place holder
     * @param index
     *            the index
     * @return the AddComponentToPlaceHolderOperation
     */
    public AddComponentToPlaceHolderOperation appendComponent(Element layoutElement, Element component, Element placeHolder, Integer index)
    {
        AddComponentToPlaceHolderOperation info = new AddComponentToPlaceHolderOperation();

        // With an index, positions at or past the end append. With a null index, the component
        // goes right after the last element child, or is appended to an empty placeholder, and the
        // index on the result is left unset.
        if (index != null)
        {
            int position = index;
            if (position >= placeHolder.children().size())
            {
                placeHolder.appendChild(component);
            }
            else
            {
                placeHolder.child(position).before(component);
            }

            info.setIndex(position);
        }
        else
        {
            Element lastChild = placeHolder.children().last();

            if (lastChild != null)
            {
                lastChild.after(component);
            }
            else
            {
                placeHolder.appendChild(component);
            }
        }

        info.setUpdatedLayoutElement(layoutElement);
        info.setComponentId(BaseGridLayoutRenderer.convertElementIdToComponentId(component.id()));
        info.setFragment(component.outerHtml());
        info.setParentId(placeHolder.attr("id"));

        return info;
    }

    /**
     * Fetch all list for place holder ids from layout.
     * 
     * @param layout
     *            the layout
     * @return the list of place holders from the layout
     */
    public List<Element> getPlaceHolders(String layout)
    {
        Element layoutElement = Jsoup.parseBodyFragment(layout).body();
        Elements placeHolders = layoutElement.select("." + CSS_PLACEHOLDER);
        List<Element> placeHolderIds = new ArrayList<Element>();

        if (!placeHolders.isEmpty())
        {
            Iterator<Element> placeHolderIterator = placeHolders.iterator();

            while (placeHolderIterator.hasNext())
            {
                placeHolderIds.add(placeHolderIterator.next());
            }
        }

        return placeHolderIds;
    }

    /**
     * Get all components that are a part of place holder from layout.
     * 
     * @param layout
     *            the layout
     * @return the place holder component map
     */
    public Map<String, List<String>> getPlaceHolderComponentMap(String layout)
    {
        Map<String, List<String>> placeHolderComponentMap = new HashMap<String, List<String>>();

        List<Element> placeHolders = getPlaceHolders(layout);

        if (!placeHolders.isEmpty())
        {
            for (Element placeHolder : placeHolders)
            {
                if (!placeHolder.children().isEmpty())
                {
                    Iterator<Element> components = placeHolder.children().iterator();
                    List<String> componentList = new ArrayList<String>();

                    while (components.hasNext())
                    {
                        // Element ids are stored as they appear in the HTML, not converted back to
                        // component ids. Placeholders with no children are left out of the map.
                        componentList.add(components.next().id());
                    }

                    placeHolderComponentMap.put(placeHolder.id(), componentList);
                }
            }
        }

        return placeHolderComponentMap;
    }

    /**
     * Checks whether component is already part of place holder.
     * 
     * @param layout
     *            the layout
     * @param componentId
     *            the component id
     * @return true, if is component in place holder
     */
    public boolean isComponentInPlaceholder(String layout, String componentId)
    {
        Element layoutElement = Jsoup.parseBodyFragment(layout).body();

        Element component = layoutElement.select("#" + getElementId(componentId, false)).first();
        // The component must be in the layout. Otherwise first() gives null and parent() is called
        // on it.
        return component.parent().hasClass(CSS_PLACEHOLDER);
    }

    /**
     * Add place holder stacked root.
     * 
     * @param layout
     *            the layout
     * @param id
     *            the id
     * @param index
     *            the index
     * @param fullWidth
     *            whether the new row stretches to the full width
     * @return the AddComponentOperation
     */
    private AddComponentOperation addPlaceHolderStackedRoot(Element layout, GridLayoutConfiguration layoutConfiguration, String id, int index,
            boolean fullWidth)
    {

        AddComponentOperation info = new AddComponentOperation();

        Element newComponentElement = renderPlaceHolder(id);

        String newSectionId = generateUniqueId(layout, SECTION_ID_PREFIX);
        
        Attributes sAttributes = new Attributes();
        sAttributes = sAttributes.put(ATTR_CLASS, getSectionClasses(layoutConfiguration));
        sAttributes = sAttributes.put(ATTR_ID, newSectionId);

        Element sectionElement = new Element(Tag.valueOf(ELEMENT_DIV), "", sAttributes);        

        String newRowId = generateUniqueId(layout, ROW_ID_PREFIX);
        
        Attributes attributes = new Attributes();
        attributes = attributes.put(ATTR_CLASS, getRowClasses(layoutConfiguration));
        attributes = attributes.put(ATTR_ID, newRowId);
        
        Element rowElement = new Element(Tag.valueOf(ELEMENT_DIV), "", attributes);

        String newColId = generateUniqueId(layout, COL_ID_PREFIX);

        Attributes cAttributes = new Attributes();
        cAttributes = cAttributes.put(ATTR_CLASS, getColumnClasses(layoutConfiguration));
        cAttributes = cAttributes.put(ATTR_ID, newColId);
        
        Element colElement = new Element(Tag.valueOf(ELEMENT_DIV), "", cAttributes);
        
        colElement.addClass(layoutConfiguration.getColumnConfiguration()
                .getViewportConfiguration(Viewport.LARGE).getClassname().replaceFirst(COL_SPAN_REGEX, String.valueOf(layoutConfiguration.getColumnCount())));

        colElement.appendChild(newComponentElement);
        rowElement.appendChild(colElement);
        
        if (!fullWidth)
        {
            rowElement.addClass(CSS_CONTAIN_ROW);
        }
        else
        {
            rowElement.addClass(CSS_STRETCH_ROW);
        }
        
        sectionElement.appendChild(rowElement);

        if (index >= layout.children().size())
        {
            layout.appendChild(sectionElement);
        }
        else
        {
            layout.child(index).before(sectionElement);
        }

        info.setUpdatedLayoutElement(layout);
        info.setIndex(index);
        info.setComponentId(id);
        info.setFragment(sectionElement.outerHtml());

        return info;
    }

    /**
     * Add place holder stacked root.
     * 
     * @param layout
     *            the layout
     * @param id
     *            the id
     * @param index
     *            the index
     * @param fullWidth
     *            whether the new row stretches to the full width
     * @return the AddComponentOperation
     */
    public AddComponentOperation addPlaceHolderStackedRoot(String layout, GridLayoutConfiguration layoutConfiguration, String id, int index,
            boolean fullWidth)
    {
        Element layoutElement = Jsoup.parseBodyFragment(layout).body();
        return addPlaceHolderStackedRoot(layoutElement, layoutConfiguration, id, index, fullWidth);
    }

    /**
     * Add place holder stacked.
     * 
     * @param layout
     *            the layout
     * @param id
     *            the id
     * @param idOfParent
     *            the id of parent
     * @param index
     *            the index
     * @return the AddComponentOperation
     */
    private AddComponentOperation addPlaceHolderStacked(Element layout, String id, String idOfParent, int index)
    {
        AddComponentOperation info = new AddComponentOperation();
        Element newComponentElement = null;

        newComponentElement = renderPlaceHolder(id);

        Element parentElement = layout.select("#" + idOfParent).first();

        if (null == parentElement)
        {
            throw new NoSuchElementException(idOfParent, "The parent element doesn't exist");
        }

        if (index >= parentElement.children().size())
        {
            parentElement.appendChild(newComponentElement);
        }
        else
        {
            parentElement.child(index).before(newComponentElement);
        }

        info.setUpdatedLayoutElement(layout);
        info.setIndex(index);
        info.setComponentId(id);
        info.setFragment(newComponentElement.outerHtml());
        info.setParentId(parentElement.attr("id"));

        return info;

    }

    /**
     * Add place holder stacked.
     * 
     * @param layout
     *            the layout
     * @param id
     *            the id
     * @param idOfParent
     *            the id of parent
     * @param index
     *            the index
     * @return the AddComponentOperation
     */
    public AddComponentOperation addPlaceHolderStacked(String layout, String id, String idOfParent, int index)
    {
        Element layoutElement = Jsoup.parseBodyFragment(layout).body();
        return addPlaceHolderStacked(layoutElement, id, idOfParent, index);
    }

    /**
     * This operation inserts the component that is being moved as a separate column in the parent
     * row and balances the column spans of that row.
     * 
     * @param layout
     *            the grid layout HTML
     * @param id
     *            id of the component being moved
     * @param idOfParent
     *            id of the parent component
     * @param index
     *            index where the component should be added as a child of the parent
     * @return the MoveComponentOperation
     */
    public MoveComponentOperation moveComponentAdjacentColumn(String layout, GridLayoutConfiguration layoutConfiguration, String id,
            String idOfParent, int index, boolean isPlaceHolder)
    {

        MoveComponentOperation info = new MoveComponentOperation();
        AddComponentOperation addInfo = new AddComponentOperation();

        Element layoutElement = Jsoup.parseBodyFragment(layout).body();

        String elementId = getElementId(id, isPlaceHolder);

        Element existingComponentElement = layoutElement.select("#" + elementId).first();

        if (null == existingComponentElement)
        {
            throw new NoSuchElementException(elementId, "The element doesn't exist");
        }

        // The clone keeps the original id and goes into the new column. The original is renamed
        // _OLD and deleted after the spans are balanced.
        Element newComponentElement = existingComponentElement.clone();
        existingComponentElement.attr(ATTR_ID, elementId + ID_OLD);

        String newId = generateUniqueId(layoutElement, COL_ID_PREFIX);
        
        Attributes attributes = new Attributes();
        attributes = attributes.put(ATTR_CLASS, getColumnClasses(layoutConfiguration));
        attributes = attributes.put(ATTR_ID, newId);

        // The new column has no span class until normalizeColumnSpans sets one for every child of
        // the parent.
        Element colElement = new Element(Tag.valueOf(ELEMENT_DIV), "", attributes);
        colElement.appendChild(newComponentElement);

        Element parentElement = layoutElement.select("#" + idOfParent).first();
        if (null == parentElement)
        {
            throw new NoSuchElementException(idOfParent, "The parent element doesn't exist");
        }

        if (index >= parentElement.children().size())
        {
            parentElement.appendChild(colElement);
        }
        else
        {
            parentElement.child(index).before(colElement);
        }

        // Spans are rebalanced over all children of idOfParent, which is expected to be a row
        // whose children are all columns.
        normalizeColumnSpans(layoutConfiguration, parentElement);

        addInfo.setComponentId(id);
        addInfo.setFragment(colElement.outerHtml());
        addInfo.setParentId(parentElement.attr("id"));
        addInfo.setIndex(index);
        // This is captured before the old element is deleted. If the old element sat in this row,
        // the fragment still shows it.
        addInfo.setUpdatedFragment(parentElement.outerHtml());

        // If removing the old element empties its column, the cleanup in deleteLayoutElement
        // removes that column and rebalances its row again.
        DeleteComponentOperation deleteInfo = deleteComponent(layoutElement, layoutConfiguration, id + ID_OLD, isPlaceHolder);

        info.setUpdatedLayoutElement(deleteInfo.getUpdatedLayoutElement());
        info.setDeleteInfo(deleteInfo);
        info.setAddInfo(addInfo);

        return info;
    }

    /**
     * This operation will add a two column sized row as the parent element of the column that it is
     * being dropped on and the new component will be added as a column in that new row as well. It
     * will also handle normalizing of the column span in case the remaining row shows a column span
     * not equal to the max column count.
     * 
     * @param layout
     *            the layout
     * @param id
     *            the id
     * @param isPlaceHolder
     *            the is place holder
     * @param adjacentComponentId
     *            the adjacent id
     * @param isAdjacentPlaceholder
     *            the is adjacent placeholder
     * @param index
     *            the index
     * @return the MoveComponentOperation
     */
    public MoveComponentOperation moveComponentAdjacentComponent(String layout, GridLayoutConfiguration layoutConfiguration, String id,
            boolean isPlaceHolder, String adjacentComponentId, boolean isAdjacentPlaceholder, int index)
    {
        MoveComponentOperation info = new MoveComponentOperation();
        AddComponentOperation addInfo = new AddComponentOperation();

        Element layoutElement = Jsoup.parseBodyFragment(layout).body();

        String elementId = getElementId(id, isPlaceHolder);

        String adjacentElementId = getElementId(adjacentComponentId, isAdjacentPlaceholder);

        Element adjacentComponentElement = layoutElement.select("#" + adjacentElementId).first();

        if (null == adjacentComponentElement)
        {
            throw new NoSuchElementException(adjacentElementId, "The adjacent component does not exist");
        }

        Element newComponentElement = layoutElement.select("#" + elementId).first();
        if (null == newComponentElement)
        {
            throw new NoSuchElementException(elementId, "The existing component element does not exist");
        }

        // siblingIndex counts all child nodes, text included. insertChildren below counts the same
        // way, so the new row lands where the adjacent element stood.
        int rowIndex = adjacentComponentElement.siblingIndex();

        // Both clones are taken before the moved element is renamed, so the placed copy keeps the
        // original id.
        Element adjacentComponentToBePlaced = adjacentComponentElement.clone();

        Element newComponentToBePlaced = newComponentElement.clone();

        Element parentColumn = adjacentComponentElement.parent();

        newComponentElement.attr(ATTR_ID, elementId + ID_OLD);

        String newRowId = generateUniqueId(layoutElement, ROW_ID_PREFIX);

        Attributes attributes = new Attributes();
        attributes.put(ATTR_CLASS, getRowClasses(layoutConfiguration)); 
        attributes.put(ATTR_ID, newRowId);

        // new row created
        Element rowElement = new Element(Tag.valueOf(ELEMENT_DIV), "", attributes);

        for (int i = 0; i < 2; i++)
        {
            String newColId = generateUniqueId(layoutElement, COL_ID_PREFIX);

            Attributes cAttributes = new Attributes();
            cAttributes = cAttributes.put(ATTR_CLASS, getColumnClasses(layoutConfiguration));
            cAttributes = cAttributes.put(ATTR_ID, newColId);

            // columns created
            Element colElement = new Element(Tag.valueOf(ELEMENT_DIV), "", cAttributes);
            // Each of the two columns gets half the column count, rounded down. 12 gives 6 and 6,
            // while 11 gives 5 and 5, one span short of the row.
            colElement.addClass(layoutConfiguration.getColumnConfiguration()
                    .getViewportConfiguration(Viewport.LARGE).getClassname().replaceFirst(COL_SPAN_REGEX, String.valueOf(layoutConfiguration.getColumnCount()/2)));

            // index picks the column for the moved component: 0 puts it first, 1 second. Only
            // these two values place it.
            if (i == index)
            {
                colElement.appendChild(newComponentToBePlaced);
            }
            else
            {
                colElement.appendChild(adjacentComponentToBePlaced);
            }

            rowElement.appendChild(colElement);

        }

        // The new row goes in before the adjacent element, which is then removed. The row takes
        // the element's place inside the same column.
        parentColumn.insertChildren(rowIndex, Arrays.asList(rowElement));

        adjacentComponentElement.remove();

        addInfo.setComponentId(id);
        addInfo.setFragment(rowElement.outerHtml());
        addInfo.setIndex(rowIndex);

        addInfo.setParentId(parentColumn.attr("id"));
        addInfo.setUpdatedLayoutElement(layoutElement);

        DeleteComponentOperation deleteInfo = deleteComponent(layoutElement, layoutConfiguration, id + ID_OLD, isPlaceHolder);
        info.setUpdatedLayoutElement(deleteInfo.getUpdatedLayoutElement());
        info.setAddInfo(addInfo);
        info.setDeleteInfo(deleteInfo);

        return info;
    }

    /**
     * To delete a component from Grid layout html.
     * 
     * @param layout
     *            the grid layout HTML
     * @param layoutConfiguration
     *            the layout configuration
     * @param id
     *            id of the component to delete
     * @return the DeleteComponentOperation
     */
    public DeleteComponentOperation deleteComponent(String layout, GridLayoutConfiguration layoutConfiguration, String id)
    {
        Element layoutElement = Jsoup.parseBodyFragment(layout).body();
        // This public entry point always treats id as a component id, never as a placeholder id.
        return deleteComponent(layoutElement, layoutConfiguration, id, false);
    }

    /**
     * Delete place holder.
     * 
     * @param layout
     *            the layout
     * @param layoutConfiguration
     *            the layout configuration
     * @param id
     *            the id
     * @return The Response Object
     */
    public DeleteComponentOperation deletePlaceHolder(String layout, GridLayoutConfiguration layoutConfiguration, String id)
    {
        // As in the other delete entry points, the updated layout element in this result is the
        // body of the parsed fragment.
        Element layoutElement = Jsoup.parseBodyFragment(layout).body();
        return deleteComponent(layoutElement, layoutConfiguration, id, true);
    }

    /**
     * Delete component from place holder.
     * 
     * @param layout
     *            the layout
     * @param layoutConfiguration
     *            the layout configuration
     * @param placeHolderId
     *            the place holder id
     * @param id
     *            the id
     * @return The Response Object
     */
    public DeleteComponentOperation deleteComponentFromPlaceHolder(String layout, GridLayoutConfiguration layoutConfiguration, String placeHolderId,
            String id)
    {
        DeleteComponentOperation info = new DeleteComponentOperation();

        Element layoutElement = Jsoup.parseBodyFragment(layout).body();

        String phId = BaseGridLayoutRenderer.convertPlaceHolderIdToElementId(placeHolderId);
        Element parentElement = layoutElement.select("#" + phId).first();

        if (null == parentElement)
        {
            throw new NoSuchElementException(placeHolderId, "The parent element doesn't exist");
        }

        String elementId = BaseGridLayoutRenderer.convertComponentIdToElementId(id);
        // The component is searched only inside the placeholder. A match elsewhere in the layout
        // counts as missing.
        Element component = parentElement.select("#" + elementId).first();

        if (null == component)
        {
            throw new NoSuchElementException(placeHolderId, "The component element: " + id + " doesn't exist in the placeholder");
        }

        // Unlike deleteComponent, this removal does not clean up the placeholder or its ancestors
        // when they become empty.
        component.remove();
        info.setComponentId(id);
        info.setFragmentId(elementId);
        info.setUpdatedLayoutElement(layoutElement);

        return info;
    }

    /**
     * Generic method to delete component/place holder from Grid layout html.
     * 
     * @param layout
     *            the layout
     * @param layoutConfiguration
     *            the layout configuration
     * @param id
     *            id of the component to delete
     * @param placeHolder
     *            the place holder
     * @return the DeleteComponentOperation
     */
    private DeleteComponentOperation deleteComponent(Element layout, GridLayoutConfiguration layoutConfiguration, String id, boolean placeHolder)
    {

        DeleteComponentOperation info = new DeleteComponentOperation();

        String elementId;

        if (placeHolder)
        {
            elementId = BaseGridLayoutRenderer.convertPlaceHolderIdToElementId(id);
        }
        else
        {
            elementId = BaseGridLayoutRenderer.convertComponentIdToElementId(id);
        }

        Element elemToRemove = layout.select("#" + elementId).first();

        if (null == elemToRemove)
        {
            throw new NoSuchElementException(elementId, "The element to be removed does not exist");
        }

        Element parentElement = elemToRemove.parent();

        elemToRemove.remove();
        // This counts element children only. When none are left, the parent goes to
        // deleteLayoutElement and that result is returned instead. It carries the outermost
        // removed id as fragment id and no component id.
        if (parentElement.children().size() == 0)
        {
            return deleteLayoutElement(layout, layoutConfiguration, parentElement.id());
        }

        info.setComponentId(id);
        info.setFragmentId(elementId);
        info.setUpdatedLayoutElement(layout);
        return info;
    }

    /**
     * Add classes to the passed element.
     * 
     * @param layout
     *            the layout
     * @param id
     *            the id
     * @param classNames
     *            the class names
     * @return the new Layout HTML
     */
    public String addClassesToElement(String layout, String id, String... classNames)
    {
        Element layoutElement = Jsoup.parseBodyFragment(layout).body();
        Element elementToUpdate = layoutElement.select("#" + id).first();
        if (null == elementToUpdate)
        {
            throw new NoSuchElementException(id, "The element to be updated does not exist");
        }
        for (String cssClass : classNames)
        {
            elementToUpdate.addClass(cssClass);
        }
        return layoutElement.html();
    }

    /**
     * Update  the column spans of passed columns ids in Grid layout html.
     * 
     * @param layout
     *            the layout
     * @param layoutConfiguration
     *            the layout configuration
     * @param columnWidths
     *            the column widths
     * @return the UpdateLayoutOperation
     */
    public UpdateLayoutOperation resizeColumns(String layout, GridLayoutConfiguration layoutConfiguration, Map<String, Integer> columnWidths)
    {
        UpdateLayoutOperation info = new UpdateLayoutOperation();

        Element layoutElement = Jsoup.parseBodyFragment(layout).body();

        // All given columns are expected to share one row. The reported fragment is the parent of
        // whichever column the map yields last. An empty map leaves parentElement null, and the
        // fragment line then throws. Spans are not checked against the column count.
        Set<String> cols = columnWidths.keySet();
        Element parentElement = null;
        for (String colId : cols)
        {
            Element columnElement = layoutElement.select("#" + colId).first();

            if (null == columnElement)
            {
                throw new NoSuchElementException(colId, "The column to be updated does not exist");
            }
            parentElement = columnElement.parent();
            updateColumnSpan(layoutConfiguration, columnElement, columnWidths.get(colId).intValue());
        }
        info.setUpdatedFragment(parentElement.toString());
        info.setUpdatedLayoutElement(layoutElement);

        return info;

    }

    /**
     * Update the Ids of components in the Layout to the corresponding new Ids
     *  in the ReIdHelper 
     * 
     * @param layout 
     *              the Grid layout
     * @param helper
     *              the ReIdHelper 
     * @return
     *      the new Layout HTML
     */
    public String reIdComponents(String layout, ReIdHelper helper)
    {
        Element layoutElement = Jsoup.parseBodyFragment(layout).body();
        
        // Both the id and the token text are rewritten, so the token keeps naming the element's
        // component id.
        for(Element componentElem: layoutElement.getElementsByClass(CSS_COMPONENT))
        {
            String oldId = BaseGridLayoutRenderer.convertElementIdToComponentId(componentElem.id());
            
            String newId = helper.getNewId(oldId);
            
            componentElem.attr(ATTR_ID, BaseGridLayoutRenderer.convertComponentIdToElementId(newId));
            componentElem.text(COMPONENT_TOKEN + '[' + newId + ']');
        }
        
        return layoutElement.html();        
    }

    /**
     * Update the Ids of components in the Layout by replacing the old Ids
     *  with the new ones in the Map 
     * 
     * @param layout 
     *              the Grid layout
     * @param componentIdMap
     *              the Old to New Id Map 
     * @return
     *      the new Layout HTML
     */
    public String updateComponentIds(String layout, Map<String, String> componentIdMap)
    {
        Element layoutElement = Jsoup.parseBodyFragment(layout).body();        
       
        for(String oldId: componentIdMap.keySet())
        {
            Element componentElem = layoutElement.getElementById(BaseGridLayoutRenderer.convertComponentIdToElementId(oldId));
            
            // Old ids that are not in the layout are skipped.
            if(null != componentElem)
            {
                String newComponentId = componentIdMap.get(oldId);
                String newElemId = BaseGridLayoutRenderer.convertComponentIdToElementId(newComponentId);
                
                componentElem.attr(ATTR_ID, newElemId);
                componentElem.text(COMPONENT_TOKEN + '[' + newComponentId + ']');                                           
            }
        }
                
        return layoutElement.html();
    }

    /**
     * This method generates a map of sitepub-id to grid element id 
     * 
     * @param gridLayout
     *      Grid Layout element
     * @return
     *      the map of SitePub ID to Grid Column Id
     */
    public Map<String, String> getSitePubIdToGridColIdMap(Element gridLayout)
    {
        Map<String, String> sitePubToGridIds = new HashMap<String, String>();

        Elements columns = gridLayout.select("div[" + BusinessGridLayout.SITEPUB_ID_ATTR + "]");
        
        for(Element column: columns)
        {
            // If a sitepub-id appears on more than one div, the map keeps the id of the last one
            // in document order.
            sitePubToGridIds.put(column.attr(BusinessGridLayout.SITEPUB_ID_ATTR), column.attr("id"));
        }
            
        return sitePubToGridIds;
    }
    
    /**
     * This method checks for nested rows in the Grid Layout structure that have only one column;
     * such a row is replaced by the contents of its single column.
     * 
     * @param gridLayout
     *      the Grid layout HTML
     * @return
     *      the UpdateLayoutOperation holding the fixed layout
     */
    public UpdateLayoutOperation fixupGridLayout(String gridLayout)
    {
        UpdateLayoutOperation info = new UpdateLayoutOperation();
        Element layoutElement = Jsoup.parseBodyFragment(gridLayout).body();
        
        // ":root > div" matches only direct children of the element being selected on. Top-level
        // rows are never dissolved; only rows nested in their columns are checked.
        for(Element section: layoutElement.select(":root > div." + BusinessGridLayout.CSS_SECTION))
        {
            for(Element row: section.select(":root > div." + BusinessGridLayout.CSS_ROW))
            {
                for(Element column: row.select(":root > div." + BusinessGridLayout.CSS_COLUMN))
                {
                    for(Element colChild: column.children())
                    {
                        if(colChild.hasClass(BusinessGridLayout.CSS_ROW))
                        {
                            this.parseGridRow(colChild);                               
                        }
                    }
                 }
             }
        }
 
        info.setUpdatedLayoutElement(layoutElement);
        
        return info;
    }

    /**
     * Recursively fixes the nested rows of the passed row, then replaces the row by the
     * contents of its column if it has only one.
     * 
     * @param row
     *      the nested row element
     */
    private void parseGridRow(Element row)
    {
        for(Element column: row.select(":root > div." + BusinessGridLayout.CSS_COLUMN))
        {                                                   
            for(Element colChild: column.children())
            {
                if(colChild.hasClass(BusinessGridLayout.CSS_ROW))
                {
                    this.parseGridRow(colChild);                               
                }
            }
         }
        
        // Nested rows are handled first, so inner single-column rows dissolve before this row's
        // children are counted. A row with one child is replaced by that child's inner HTML, which
        // is parsed anew into fresh nodes.
        if(row.children().size() == 1)
        {
            row.before(row.child(0).html());
            row.remove();            
        }        
    }
    
    
    /**
     * 
     * This method retrieves all Sitepub content area ids
     *     
     * @param fxCanvas
     * 		The FixedLayoutCanvas object
     * @return
     * the list of sitepub content area ids
     */    
    public List<String> getSitepubAreaIds(FixedLayoutCanvas fxCanvas)
    {
        List<String> sitepubIds = new ArrayList<String>();
       
        for(FixedLayoutArea fxArea: fxCanvas.getAllAreas())
        {
            sitepubIds.add(fxArea.getId());
        }          
        
        return sitepubIds;
    }
    
    /**
     * This method converts a fixed layout canvas into a grid layout canvas element,
     * one section per fixed layout row.
     * 
     * @param fixedLayoutCanvas
     *      the fixed layout canvas
     * @param layoutConfiguration
     *      the layout configuration
     * @return
     *      the grid canvas element
     */
    public Element convertFixedLayoutToGridLayout(FixedLayoutCanvas fixedLayoutCanvas, GridLayoutConfiguration layoutConfiguration)
    {
        // The canvas id is checked against a fresh empty div, and each section id in the loop
        // below likewise, so the first generated id is always taken. Uniqueness rests on the
        // generator alone.
        Element gridCanvas = generateElement(generateUniqueId(new Element(Tag.valueOf(ELEMENT_DIV), ""), CANVAS_ID_PREFIX), "");
        
        for (Iterator iter = fixedLayoutCanvas.getElements().iterator(); iter.hasNext();)
        {
            FixedLayoutRow fxlRow = (FixedLayoutRow)iter.next();            
            
            Element section = generateSection(new Element(Tag.valueOf(ELEMENT_DIV), ""), layoutConfiguration);
            
            parseFixedRow(fxlRow, section, layoutConfiguration);

            gridCanvas.appendChild(section);
        }        
                
        return gridCanvas;
    }
    
    /**
     * Converts the fixed layout container into a grid row that is appended to the parent element.
     * 
     *  returns the total width of the fixed row element
     */
    private CssWidth parseFixedRow(BaseFixedLayoutContainer container, Element parent, GridLayoutConfiguration layoutConfiguration)
    {
        // The row is built detached from parent. Its id, like the column ids below, is checked for
        // uniqueness only against parent's own subtree.
        Element row = generateRow(parent, layoutConfiguration);
        
        Map<String, CssWidth> colWidths = new HashMap<String, CssWidth>();
        
        CssWidth totalCssWidth = null;
        
        //copy css class names
        String containerCSS = container.getCssClass();
        if(containerCSS != null && !containerCSS.isEmpty())
        {
            row.addClass(containerCSS);                                    
        }
        
        //only one col in each row can have an uninitialized (liquid) width
        boolean rowHasLiquidCol = false;
        
        for (Iterator iter = container.getElements().iterator(); iter.hasNext();)
        {
            BaseRowRegion rowChild = (BaseRowRegion)iter.next();
                     
            Element rowChildColumn = generateColumn(parent, layoutConfiguration);  
            
            //copy css class names
            String rowChildCSS = rowChild.getCssClass();
            if(rowChildCSS != null && !rowChildCSS.isEmpty())
            {
                rowChildColumn.addClass(rowChildCSS);                                    
            }            

            // The fixed layout region id is kept on the column as sitepub-id.
            // getSitePubIdToGridColIdMap reads it back to map regions to grid columns.
            rowChildColumn.attr(BusinessGridLayout.SITEPUB_ID_ATTR, rowChild.getId());
            
            CssWidth rowChildWidth = null;
                        
            if(!(rowChild instanceof FixedLayoutArea))
            {
                CssWidth maxNestedChildRowWidth = null;
                boolean hasNestedRowWidth = false;
                
                //container region: convert its nested rows
                for (Iterator baseRowIter = rowChild.getElements().iterator(); baseRowIter.hasNext();)
                {    
                    CssWidth nestedChildRowWidth = parseFixedRow((FixedLayoutRow)baseRowIter.next(), rowChildColumn, layoutConfiguration);
                    
                    hasNestedRowWidth |= nestedChildRowWidth != null;
                    if(nestedChildRowWidth != null && !nestedChildRowWidth.isLiquid())
                    {
                        maxNestedChildRowWidth = maxNestedChildRowWidth == null ?
                                                    nestedChildRowWidth : CssWidth.max(maxNestedChildRowWidth, nestedChildRowWidth);                            
                    }
                }                
                
                // A container region's width is that of its widest fixed nested row, and liquid
                // nested rows are ignored for the max. The region is liquid only if it has nested
                // rows with a width and all of them are liquid. With no nested rows, or only nested
                // rows without a width, it has no width at all, so its column gets no colWidths entry
                // and is never resized.
                if(maxNestedChildRowWidth == null && hasNestedRowWidth)
                {
                    rowChildWidth = new CssWidth("liquid");      
                }
                else
                {
                    rowChildWidth = maxNestedChildRowWidth;
                }                
            }
            else
            {
                //if FixedLayoutArea then use the initial width given
                rowChildWidth = rowChild.getWidth();
                
                String areaComponentCSS =  ((FixedLayoutArea)rowChild).getComponentCssClass();  
                if(areaComponentCSS != null && !areaComponentCSS.isEmpty())
                {
                    rowChildColumn.attr("component-css-class", areaComponentCSS);                     
                }       
            }
            
            // A column without a width is still appended to the row. It is left out of the span
            // calculation and keeps no span class.
            if(rowChildWidth != null)
            {        
                colWidths.put(rowChildColumn.attr(ATTR_ID), rowChildWidth);     
    
                if(!rowChildWidth.isLiquid())
                {
                    totalCssWidth = totalCssWidth == null ? 
                            rowChildWidth : CssWidth.add(totalCssWidth, rowChildWidth);      
                }                
                else if(rowHasLiquidCol)
                {
                    // A row may have at most one liquid column. The equal-width scheme below
                    // assumes a single liquid entry.
                    throw new IllegalArgumentException("Row has more than one column with liquid width");
                }
                else
                {
                    rowHasLiquidCol = true; 
                }
            }
            
            row.appendChild(rowChildColumn);  
        }
        
        double totalWidth = 1;
        
        // With a liquid column, every column, liquid or fixed, gets the same width: the average of
        // the fixed widths. Fixed widths 200 and 400 plus one liquid column give 600 / 2 = 300
        // each and a total of 900. On a 12 column grid that is 12 * 300 / 900 = 4 spans each.
        if(rowHasLiquidCol)
        {
            int fixedWidthColCount = colWidths.size() - 1;  
            
            CssWidth newColWidth = null;
            
            // fixedWidthColCount counts the columns that have a width entry, minus the liquid one.
            // With no fixed column, the single liquid column gets width 1 of a total of 1, which
            // is the full column count. The row then reports itself liquid to its caller.
            if(totalCssWidth != null && fixedWidthColCount > 0)
            {
                newColWidth = new CssWidth(String.valueOf(totalCssWidth.getCssSize().getValue()/fixedWidthColCount));
                totalCssWidth = new CssWidth(String.valueOf(colWidths.size()*newColWidth.getCssSize().getValue()));                
            }
            else
            {
                newColWidth = new CssWidth("1");
                totalCssWidth = new CssWidth("liquid");
            }
            
            totalWidth = colWidths.size()*newColWidth.getCssSize().getValue();
            
            for(Iterator<Entry<String, CssWidth>> it = colWidths.entrySet().iterator(); it.hasNext();)
            {
                it.next().setValue(newColWidth);
            }            
        }
        else
        {
            // Without a liquid column, totalCssWidth is set only if some column had a width. A row
            // where no column has a width leaves it null and keeps a total of 1.
            if(totalCssWidth != null)
            {
                totalWidth = totalCssWidth.getCssSize().getValue();
            }
        }
        
        int totalAllowedColumnWidth = layoutConfiguration.getColumnCount();        
        
        int gridRowSize = totalAllowedColumnWidth;
        
        Map<String, Integer> gridColSizes = new HashMap<String, Integer>(); 
        
        //get grid column sizes
        for(Iterator<Entry<String, CssWidth>> iter1 = colWidths.entrySet().iterator(); iter1.hasNext();)
        {
            Entry<String, CssWidth> entry = iter1.next();
            
            // Each column gets floor(columnCount * width / totalWidth) spans. With 12 columns and
            // widths 100, 200 and 400 (total 700) that gives 1, 3 and 6. The two spans lost to
            // flooring go to one column below. A narrow enough column floors to 0 spans.
            int width = (int)Math.floor(totalAllowedColumnWidth*entry.getValue().getCssSize().getValue()/totalWidth);
            
            gridRowSize -= width;
            
            // The entry the HashMap yields last takes the leftover spans, so the row adds up to
            // the full column count. Which column that is does not follow the column order in the
            // row. The leftover is never negative here, because the floors cannot add up to more
            // than the count, so the max only ever adds to the width.
            if(!iter1.hasNext())
            {                
                width = Math.max(width, width + gridRowSize);
            }
            
            gridColSizes.put(entry.getKey(), width);            
        }
        
        //resize columns
        if(!gridColSizes.isEmpty())
        {
            UpdateLayoutOperation info = resizeColumns(row.toString(), layoutConfiguration, gridColSizes);
        
            row = Jsoup.parseBodyFragment(info.getUpdatedLayout()).body().children().first();
        }

        parent.appendChild(row); 
        
        // The enclosing region compares this value with CssWidth.max. A liquid result makes the
        // caller treat this row as liquid.
        return totalCssWidth;
    }
    

    private static Element generateSection(Element layout, GridLayoutConfiguration layoutConfiguration)
    {     
        String newSectionId = generateUniqueId(layout, SECTION_ID_PREFIX);     
        
        return generateElement(newSectionId, getSectionClasses(layoutConfiguration));
    }
    
    private static Element generateRow(Element layout, GridLayoutConfiguration layoutConfiguration)
    {      
        String newRowId = generateUniqueId(layout, ROW_ID_PREFIX);   
        
        return generateElement(newRowId, getRowClasses(layoutConfiguration));
    }
    
    private static Element generateColumn(Element layout, GridLayoutConfiguration layoutConfiguration)
    {      
        String newColId = generateUniqueId(layout, COL_ID_PREFIX); 
        
        return generateElement(newColId, getColumnClasses(layoutConfiguration));       
    }
    
    private static Element generateElement(String elemId, String classes)
    { 
        Attributes sAttributes = new Attributes();
        sAttributes = sAttributes.put(ATTR_CLASS, classes);
        sAttributes = sAttributes.put(ATTR_ID, elemId);

        return new Element(Tag.valueOf(ELEMENT_DIV), "", sAttributes);        
    }
    
    private static String generateUniqueId(Element layout, String prefix)
    {      
        String id = "";

        // Ids are drawn until one is absent from layout. Only layout's own subtree is checked, so
        // elements not yet attached to it can still share an id.
        do
        {
            id = prefix + UniqueIDGenerator.newStringID36();

        } while (layout.select("#" + id).size() > 0);
        
        return id;
    }
    
    /**
     * Method to balance the column spans of a row once it is updated.
     * 
     * @param layoutConfiguration
     *            The Layout Configuration Bean
     * @param rowElement
     *            the row element
     */
    private static void normalizeColumnSpans(GridLayoutConfiguration layoutConfiguration, Element rowElement)
    {

        List<Element> cols = rowElement.children();
        int numCols = cols.size();
        // The column count is split evenly, and the remainder adds one span each to the leftmost
        // columns. 12 over 5 columns gives 3, 3, 2, 2, 2. A row with no children would divide by
        // zero. The callers only pass rows that still have at least one child.
        int minColSpan = (int) Math.floor(layoutConfiguration.getColumnCount() / numCols);

        int remainder = layoutConfiguration.getColumnCount() % numCols;

        Iterator<Element> colIt = cols.iterator();

        while (colIt.hasNext())
        {
            // for colSpan
            Element colEl = colIt.next();
            int newColSpan = minColSpan;

            if (remainder > 0)
            {
                newColSpan++;
                remainder--;
            }

            updateColumnSpan(layoutConfiguration, colEl, newColSpan);
        }

    }

    /**
     * Update column span.
     * 
     * @param layoutConfiguration
     *            the layout configuration
     * @param columnElement
     *            the column element
     * @param columnSpan
     *            the column span
     */
    private static void updateColumnSpan(GridLayoutConfiguration layoutConfiguration, Element columnElement, int columnSpan)
    {
        // A column with no class attribute has nothing to strip and just gets the large viewport
        // span class.
        if (!columnElement.hasAttr(ATTR_CLASS))
        {
            columnElement.addClass(layoutConfiguration.getColumnConfiguration().getViewportConfiguration(Viewport.LARGE).getClassname().replaceFirst(COL_SPAN_REGEX, String.valueOf(columnSpan)));
        }
        else
        {
            // The set from classNames() is not backed by the class attribute, so removing classes
            // from the element while iterating it does not disturb the loop.
            Set<String> classes = columnElement.classNames();

            // Each viewport class name with its span number stripped serves as a stem. Any class
            // containing a stem is removed, so the spans for all three viewports go, along with
            // any other class that contains a stem. Only the large viewport span is added back.
            String[] classesToRemove =
                { layoutConfiguration.getColumnConfiguration().getViewportConfiguration(Viewport.LARGE).getClassname().replaceFirst(COL_SPAN_REGEX, ""),
                        layoutConfiguration.getColumnConfiguration().getViewportConfiguration(Viewport.MEDIUM).getClassname().replaceFirst(COL_SPAN_REGEX, ""),
                        layoutConfiguration.getColumnConfiguration().getViewportConfiguration(Viewport.SMALL).getClassname().replaceFirst(COL_SPAN_REGEX, "") };

            Iterator<String> classesIt = classes.iterator();

            while (classesIt.hasNext())
            {
                String currClass = classesIt.next();

                for (int j = 0; j < classesToRemove.length; j++)
                {
                    if (currClass.contains(classesToRemove[j]))
                    {
                        columnElement.removeClass(currClass);
                    }
                }
            }

            columnElement.addClass(layoutConfiguration.getColumnConfiguration().getViewportConfiguration(Viewport.LARGE).getClassname().replaceFirst(COL_SPAN_REGEX, String.valueOf(columnSpan)));
        }

    }

    /**
     * Delete a element from the Grid Layout document.
     * 
     * @param layoutElement
     *            the layout element
     * @param layoutConfiguration
     *            the layout configuration
     * @param id
     *            the id
     * @return the DeleteComponentOperation object
     */
    private DeleteComponentOperation deleteLayoutElement(Element layoutElement, GridLayoutConfiguration layoutConfiguration, String id)
    {

        DeleteComponentOperation info = new DeleteComponentOperation();

        Element elemToRemove = layoutElement.select("#" + id).first();

        if (null == elemToRemove)
        {
            throw new NoSuchElementException(id, "The element to be removed doesn't exist");
        }

        Element parentElement = elemToRemove.parent();

        elemToRemove.remove();

        String idToRemove = id;

        // This climbs from the removed element, removing every ancestor left with no element
        // children. idToRemove ends as the id of the outermost one removed, which is the id the
        // result reports.
        while (null != parentElement && parentElement.children().size() == 0 && "body" != parentElement.nodeName())
        {
            Element nextParent = parentElement.parent();
            // Deletes all parent divs in the hierarchy which have zero children
            idToRemove = parentElement.id();
            parentElement.remove();
            parentElement = nextParent;
        }

        // Only a row that survives the cleanup is adjusted. The check uses the row class from the
        // configuration, not iw_row.
        if (null != parentElement && parentElement.hasClass(layoutConfiguration.getRowConfiguration().getClassname()))
        {
            // A row not directly inside a section that is left with one column is dissolved: that
            // column's children move into the row's parent, in the row's place. A row directly in
            // a section keeps its single column, and the else branch widens it to the full count.
            if (parentElement.children().size() == 1 && !parentElement.parent().hasClass(CSS_SECTION))
            {
                // restoring children to parent element
                idToRemove = parentElement.attr(ATTR_ID);

                String[] restoredComponentIds = new String[parentElement.children().get(0).children().size()];

                // Clones are inserted because the originals still belong to the row removed below.
                // The recorded ids are read from the originals, which the clones share.
                Elements restoredComponents = parentElement.children().get(0).children().clone();
                Integer parentIndex = parentElement.siblingIndex();

                // insertChildren treats -1 as append. The contents go right after the row, or at
                // the end when the row is the last child, and removing the row leaves them in its
                // place.
                if (parentIndex.equals(parentElement.parent().childNodes().size() - 1))
                {
                    parentIndex = -1;
                }
                else
                {
                    parentIndex++;
                }

                for (int i = 0; i < parentElement.children().get(0).children().size(); i++)
                {
                    restoredComponentIds[i] = parentElement.children().get(0).children().get(i).attr(ATTR_ID);
                }

                info.setRestoredComponentIds(restoredComponentIds);
                parentElement.parent().insertChildren(parentIndex, restoredComponents);

                // removing the parent element of the children
                parentElement.remove();
            }
            else
            {
                // The remaining columns share the full column count again. For example, two
                // columns left on a 12 column grid get 6 each.
                normalizeColumnSpans(layoutConfiguration, parentElement);
                info.setUpdatedFragment(parentElement.toString());
            }

        }

        info.setFragmentId(idToRemove);
        info.setUpdatedLayoutElement(layoutElement);

        return info;
    }

    /**
     * The Grid Layout's layout section classes.
     *
     * @param layoutConfiguration the layout configuration
     * @return string of classes to be used for a section in the grid layout
     */
    private static String getSectionClasses(GridLayoutConfiguration layoutConfiguration)
    {
        if (null != layoutConfiguration.getSectionConfiguration())
        {
            // The section configuration is optional. When it is missing, only iw_section is used.
            return layoutConfiguration.getSectionConfiguration().getClassname() + " " + CSS_SECTION;
        }
        else
        {
            return CSS_SECTION;
        }
    }

    /**
     * The Grid Layout's layout row classes.
     *
     * @param layoutConfiguration the layout configuration
     * @return string of classes to be used for a row in the grid layout
     */
    private static String getRowClasses(GridLayoutConfiguration layoutConfiguration)
    {
        // Unlike the section configuration, the row configuration is used without a null check, so
        // it must be set.
        return layoutConfiguration.getRowConfiguration().getClassname() + " " + CSS_ROW;
    }    
    
    /**
     * The Grid Layout's layout column classes.
     *
     * @param layoutConfiguration the layout configuration
     * @return string of classes to be used for a column in the grid layout
     */
    private static String getColumnClasses(GridLayoutConfiguration layoutConfiguration)
    {
        String columnClass = layoutConfiguration.getColumnConfiguration().getClassname();
        // A null column class name leaves just iw_columns.
        if (null != columnClass)
        {
            return columnClass + " " + CSS_COLUMN;
        }
        else
        {
            return CSS_COLUMN;
        }
    }      

    /**
     * Get element id for the passed id based on passed type.
     * 
     * @param id
     *            the id
     * @param isPlaceHolder
     *            whether the id is of a place holder
     * @return the element id
     */
    private static String getElementId(String id, boolean isPlaceHolder)
    {
        if (isPlaceHolder)
        {
            return BaseGridLayoutRenderer.convertPlaceHolderIdToElementId(id);
        }
        else
        {
            return BaseGridLayoutRenderer.convertComponentIdToElementId(id);
        }
    }

}
