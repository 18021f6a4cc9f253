/*
 * Converts between a page's optimized components and a nested map model of components, then
 * dropdowns, then items, which a switcher control can edit, and back again into recipes. The Page
 * constructor reads each component's optimized groups and the current recipes to fill the maps.
 * The list constructor takes maps edited by a client and rebuilds a DynamicOptimostContext from
 * each dropdown's selected value. The no-argument constructor leaves the list empty with a
 * ControlOptimostContext. Both directions read and write the same key constants, so a key renamed
 * on one side must be renamed on the other too.
 */
package com.melvaza.livesite.business.optimization;

import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.page.optimize.ComponentXmlPseudoRecipe;
import com.melvaza.livesite.model.page.optimize.ComponentXmlRecipe;
import com.melvaza.livesite.model.property.BaseProperty;
import com.melvaza.livesite.model.property.OptimizedGroup;
import com.melvaza.livesite.model.property.PropertyGroup;
import com.melvaza.livesite.runtime.rendering.optimize.OptimostContext;
import com.melvaza.livesite.runtime.rendering.optimize.impl.ControlOptimostContext;
import com.melvaza.livesite.runtime.rendering.optimize.impl.DynamicOptimostContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is the collaboration object that class that acts as the 
 * "glue" between the Optimost control switchers in the two sides of
 * the Switch Controller::
 *   1. browser
 *   2. system
 *
 */
@SuppressWarnings("rawtypes") //associative arrays, i.e. "data"
public class SwitcherDataModel 
{
//static keys
	protected static final String VALUE           = "value";
	/**
	 * The same names appear in TEST_MODEL, and buildRecipesFromModel reads maps shaped by them, so
	 * they form the contract with client-supplied models.
	 */
	protected static final String ITEMS           = "items";
	protected static final String SELECTED_VALUE  = "selectedValue";
	protected static final String LABEL           = "label";
	protected static final String DROPDOWNS       = "dropdowns";
	protected static final String NAME            = "name";
	protected static final String ID              = "id";
	protected static final String GROUP           = "group";
	protected static final String REPLICANT_ID    = "replicantId";
	protected static final String COMPONENTS      = "components";
	
	/**
	 * Mutable and shared by all instances; the static block restricts it so that toString
	 * serializes the components subtree and leaves mCurrentRecipes out.
	 */
	public static final JsonConfig JSON_CONFIG    = new JsonConfig();

	static
	{
		JSON_CONFIG.allow("components.*");//only emit components
	}
	/**
	 * Starts as an empty list that buildFromPage fills; the list constructor and setComponents
	 * replace it wholesale rather than copying.
	 */
	protected List<Map> mComponents = new ArrayList<Map>();
	// recipes that can be flattened to UIModel if necessary
	protected OptimostContext mCurrentRecipes;


	public SwitcherDataModel(Page page, OptimostContext currentRecipes)
	{
		// buildFromPage works from the parameter, not the field, so the field can be assigned
		// after it.
		buildFromPage(page, currentRecipes);
		mCurrentRecipes = currentRecipes;
	}
	/**
	 * To mimic the JavaScript code, all client calls into the 
	 * controller will provide the suggested
	 * mComponents maps whereby the client has tweaked the values and 
	 * sets (entire replacement) them into the mComponents list.
	 * @param components the component maps to use as the model
	 */
	public SwitcherDataModel(List<Map> components)
	{
		// The list is used as given and read at once, so each component map needs a String under
		// "id" and a List under "dropdowns"; a missing dropdowns list throws NullPointerException.
		mComponents = components;
		mCurrentRecipes = buildRecipesFromModel();
	}
	
	/**
	 * Called to set up an empty button model to show some buttons.
	 */
	public SwitcherDataModel()
	{
		// mComponents stays the empty list, so toString yields an empty components array.
		mCurrentRecipes = new ControlOptimostContext();
	}

	//init mComponents from currentRecipes
	//called only in constructor
	protected void buildFromPage(Page page, OptimostContext currentRecipes)
	{
		// Component maps are added in the order getOptimizedComponents returns them, so the model
		// keeps the page's component order.
		Iterator it = page.getOptimizedComponents().iterator();
		while ( it.hasNext())
		{
			PageComponent pageComponent = (PageComponent) it.next();
			//PageComponent -> Component
  			Map<String,Object> component = new HashMap<String,Object>();
  			// The map goes into the list before it is filled; the entries added afterwards still
  			// show through the same reference.
  			mComponents.add(component);
  			component.put( ID, pageComponent.getId());
  			component.put( NAME,pageComponent.getDisplayName());
  			//gather dropdowns for this PageComponent
  			List<Object> dropdowns = new ArrayList<Object>();
  			component.put( DROPDOWNS,dropdowns);
			//get the recipe for this component
  			ComponentXmlRecipe currentRecipe = currentRecipes.getRecipe(
  				pageComponent.getId());
				List<OptimizedGroup> optimizedGroups = 
					pageComponent.getOptimizedGroups();
				Iterator<OptimizedGroup> it2 = optimizedGroups.iterator();
				while(it2.hasNext() )// each dropdown next
				{
					OptimizedGroup optimizedGroup = it2.next();
	    		Map<String,Object> dropdown = new HashMap<String,Object>();
	    		dropdowns.add( dropdown);
	    		dropdown.put( NAME, optimizedGroup.getCloneGroupID());
	    		dropdown.put( LABEL, optimizedGroup.getLabel());
	    		// The selected index is looked up by the clone group ID that is also stored under
	    		// "name", which is the same key buildRecipesFromModel uses to write the index
	    		// back.
	    		dropdown.put( SELECTED_VALUE, currentRecipe.getOptimizedIndex(
	    			optimizedGroup.getCloneGroupID()));
	    		//BEGIN GROUP INFO ////
	    		PropertyParentIfc controlParent = 
	    			optimizedGroup.getControl().getParent();
	    		//check to see if group is replicatable.  If so, get the clonegroupId
	    		if ( controlParent instanceof PropertyGroup )
	    		{
	    			PropertyGroup group = (PropertyGroup) controlParent;
	    			Map<String,Object> groupInfo = new HashMap<String,Object>();
	    			dropdown.put( GROUP,groupInfo);
	    			groupInfo.put(LABEL, group.getLabel());
	    			if (group.isReplicatable())
	    			{
	    				groupInfo.put( REPLICANT_ID, group.getCloneGroupID());
	    			}
	    		}
	    		//END//GROUP INFO ////
	    		
	    		//////// START property names..
	    		List items = new ArrayList();
	    		dropdown.put( ITEMS,items);
					// The counter numbers properties from 0 in iteration order, so each item's
					// value is its position; with three properties the values are 0, 1 and 2,
					// matching the index held in selectedValue.
					int i = 0;
					for ( Iterator it3 = optimizedGroup.getProperties().iterator();
									it3.hasNext(); i++)
					{
						BaseProperty prop = (BaseProperty) it3.next();
						Map item = new HashMap();
						items.add(item);
						item.put( LABEL,prop.getShortName());
	    			item.put( VALUE,i);
	    			item.put( ID,prop.getID());
					}
				}
			}
	}
	
	/**
	 * Generate from this SwitcherDataModel model a list of OptimostRecipes
	 * that can be applied to a Page --- Optimost passes just the "index" 
	 * of the preview as selected in Optimost.
	 * @return the recipes built from the component maps
	 */
	protected OptimostContext buildRecipesFromModel()
	{
		DynamicOptimostContext recipes = new DynamicOptimostContext();
		Iterator it = mComponents.iterator();
		while ( it.hasNext())
		{
			// Each component becomes one pseudo recipe holding an index per dropdown, keyed by the
			// component's id.
			Map<String,Object> component = (Map) it.next();
			String componentId = (String) component.get(ID);
			List<Object> dropdowns = (List) component.get(DROPDOWNS);
			ComponentXmlPseudoRecipe recipe = new ComponentXmlPseudoRecipe();
			
			Iterator it2 = dropdowns.iterator();
			while ( it2.hasNext())
			{
				Map<String,Object> dropdown = (Map) it2.next();
				String cloneGroupId = (String) dropdown.get(NAME);
				// A missing selectedValue is passed on as null; a value that is not an Integer
				// throws ClassCastException.
				Integer selectedIndex = (Integer)dropdown.get( SELECTED_VALUE);
				recipe.setOptimizedIndex( cloneGroupId, selectedIndex);
			}
			recipes.addRecipe(componentId, recipe);
		}
		return recipes;
	}

	public List<Map> getComponents()
	{
		return mComponents;
	}

	public void setComponents(List<Map> components)
	{
		// Replacing the maps does not rebuild mCurrentRecipes, so the two can disagree until
		// recipes are set again.
		mComponents = components;
	}

	public OptimostContext getCurrentRecipes()
	{
		return mCurrentRecipes;
	}
	public void setCurrentRecipes(OptimostContext currentRecipes)
	{
		// Setting recipes does not refresh mComponents, so toString keeps showing the old maps.
		mCurrentRecipes = currentRecipes;
	}
	@Override
	public String toString()
	{
		// Emits only what JSON_CONFIG allows, meaning the component maps.
		return JsonUtils.toJson(this,JSON_CONFIG);
	}
	/**
	 * A sample in the same shape the code builds: two components whose dropdowns each list four
	 * items valued 0 to 3, with selectedValue holding one of those values.
	 */
	public static final String TEST_MODEL = 
		  "{"+
    "  components:"+
    "    ["+
    "      {"+
    "        id:1298379182,"+
    "        name:'Promotion',"+
    "        dropdowns:"+
    "          ["+
    "            {"+
    "              name:'some-ugly-clone-group-id-100',"+
    "              label:'Headline',"+
    "              selectedValue:0,"+
    "              items:"+
    "                ["+
    "                  { value:0, label:'C_Perfection' },"+
    "                  { value:1, label:'Pocket' },"+
    "                  { value:2, label:'Third_Option' },"+
    "                  { value:3, label:'Fourth_Option' }"+
    "                ]"+
    "            },"+
    "            {"+
    "              name:'some-ugly-clone-group-id-101',"+
    "              label:'Underline Header Link',"+
    "              selectedValue:0,"+
    "              items:"+
    "                ["+
    "                  { value:0, label:'C_None' },"+
    "                  { value:1, label:'Second_Option' },"+
    "                  { value:2, label:'Third_Option' },"+
    "                  { value:3, label:'Fourth_Option' }"+
    "                ]"+
    "            },"+
    "            {"+
    "              name:'some-ugly-clone-group-id-102',"+
    "              label:'Promo Border',"+
    "              selectedValue:2,"+
    "              items:"+
    "                ["+
    "                  { value:0, label:'C_dark_grey' },"+
    "                  { value:1, label:'Second_Option' },"+
    "                  { value:2, label:'Third_Option' },"+
    "                  { value:3, label:'Fourth_Option' }"+
    "                ]"+
    "            },"+
    "            {"+
    "              name:'some-ugly-clone-group-id-103',"+
    "              label:'Heading Font',"+
    "              selectedValue:0,"+
    "              items:"+
    "                ["+
    "                  { value:0, label:'C_Arial11bold' },"+
    "                  { value:1, label:'Second_Option' },"+
    "                  { value:2, label:'Third_Option' },"+
    "                  { value:3, label:'Fourth_Option' }"+
    "                ]"+
    "            },"+
    "            {"+
    "              name:'some-ugly-clone-group-id-104',"+
    "              label:'Body Font',"+
    "              selectedValue:0,"+
    "              items:"+
    "                ["+
    "                  { value:0, label:'C_Arial11' },"+
    "                  { value:1, label:'Second_Option' },"+
    "                  { value:2, label:'Third_Option' },"+
    "                  { value:3, label:'Fourth_Option' }"+
    "                ]"+
    "            }"+
    "          ]"+
    "      },"+
    "      {"+
    "        id:1298379123,"+
    "        name:'Vertical Site Map',"+
    "        dropdowns:"+
    "          ["+
    "            {"+
    "              name:'some-ugly-clone-group-id-200',"+
    "              label:'Headline',"+
    "              selectedValue:0,"+
    "              items:"+
    "                ["+
    "                  { value:0, label:'C_Perfection' },"+
    "                  { value:1, label:'Pocket' },"+
    "                  { value:2, label:'Third_Option' },"+
    "                  { value:3, label:'Fourth_Option' }"+
    "                ]"+
    "            },"+
    "            {"+
    "              name:'some-ugly-clone-group-id-201',"+
    "              label:'Heading Font',"+
    "              selectedValue:0,"+
    "              items:"+
    "                ["+
    "                  { value:0, label:'C_Arial11bold' },"+
    "                  { value:1, label:'Second_Option' },"+
    "                  { value:2, label:'Third_Option' },"+
    "                  { value:3, label:'Fourth_Option' }"+
    "                ]"+
    "            },"+
    "            {"+
    "              name:'some-ugly-clone-group-id-202',"+
    "              label:'Body Font',"+
    "              selectedValue:0,"+
    "              items:"+
    "                ["+
    "                  { value:0, label:'C_Arial11' },"+
    "                  { value:1, label:'Second_Option' },"+
    "                  { value:2, label:'Third_Option' },"+
    "                  { value:3, label:'Fourth_Option' }"+
    "                ]"+
    "            }"+
    "          ]"+
    "      }"+
    "    ]"+
		"}";
}
