/*
 * Turns each added site into a label/value pair, where the label joins the store, branch and area
 * read from the site's virtual path with the site name. toJSON writes only the label and value of
 * each pair.
 */
package com.melvaza.livesite.business.packer.impl;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.packer.SitePacker;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonListHelper;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.Site;

import java.util.List;

public class LabelValuePacker implements SitePacker<LabelValueBean>
{
	protected BeanList mList = new BeanList();



	@Override
  public void addSite(Site site)
  {
	  CSVPath vpath = new CSVPath(site.getVPath());
	  // Parts are joined with " : ", e.g. "S : B : A : Home"; the value is the full virtual path
	  // as text.
	  String label = vpath.getStoreName() + " : " + vpath.getBranchName() + " : " + vpath.getAreaName() +
              " : " + site.getName();
	  String value = site.getVPath().toString();

	  mList.add(new LabelValueBean(label, value));
  }


	@Override
  public List<LabelValueBean> getPackage()
  {
	  // Returns the internal list itself, so pairs added later also appear in it.
	  return mList;
  }

	@Override
	public String toJSON() {

		JsonConfig config = new JsonConfig();
		config.helper(new JsonListHelper(LabelValueBean.class));
		// Only these two bean properties are written to the JSON.
		config.allow("label");
		config.allow("value");

		return JsonUtils.toJson(mList, config);
	}
}
