/*
 * Combines several single-branch loaders and asks them in list order. Single lookups go to the
 * first loader whose validCanvasPath accepts the path, so an earlier branch shadows a later one
 * with the same relative path. Listing concatenates every loader's results in order, without
 * removing duplicates.
 */
package com.melvaza.livesite.model.fixedlayout;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.livesite.util.VPathHelper;

import java.util.ArrayList;
import java.util.List;

public class CsMultiBranchFixedLayoutCanvasLoader extends CsFixedLayoutCanvasLoader {
	protected List<CsFixedLayoutCanvasLoader> mLoaders;

	public CsMultiBranchFixedLayoutCanvasLoader(List<CsFixedLayoutCanvasLoader> loaders) {
		super();
		this.mLoaders = loaders;
	}
	
	/**
	 * A RuntimeException is thrown when no loader accepts the path, unlike the single loader,
	 * which throws BusinessException.
	 */
	public FixedLayoutCanvas getFixedLayoutCanvas(String relativeCanvasPath) {
		for(CsFixedLayoutCanvasLoader loader : mLoaders) {
			if(loader.validCanvasPath(relativeCanvasPath)) {
				return loader.getFixedLayoutCanvas(relativeCanvasPath);
			}			
		}
		
		throw new RuntimeException("Failed to get fixed layout configuration file: " + relativeCanvasPath);
	}
	
	public List<FixedLayoutCanvasInfo> getFixedLayoutCanvasesInfo() throws CSException {
		List<FixedLayoutCanvasInfo> infos = new ArrayList<FixedLayoutCanvasInfo>();
		for(CsFixedLayoutCanvasLoader loader : mLoaders) {
			infos.addAll(loader.getFixedLayoutCanvasesInfo());
		}
		
		return infos;
	}
	
	/**
	 * The path is checked, then parsed again by the chosen loader.
	 */
	public FixedLayoutCanvasInfo getFixedLayoutCanvasInfo(String relativeCanvasPath) throws CSException {
		for(CsFixedLayoutCanvasLoader loader : mLoaders) {
			if(loader.validCanvasPath(relativeCanvasPath)) {
				return loader.getFixedLayoutCanvasInfo(relativeCanvasPath);
			}			
		}
		
		throw new CSException(-1, "Failed to get fixed layout configuration file: " + relativeCanvasPath);
	}
	
	/**
	 * Returns the area path of the first branch that accepts the canvas, derived from that
	 * loader's base vpath, or null when none does.
	 */
	public String getAreaPath(String relativeCanvasPath) {
        for(CsFixedLayoutCanvasLoader loader : mLoaders) {
            if(loader.validCanvasPath(relativeCanvasPath)) {
                return VPathHelper.getInstance().getAreaVPath(loader.getVPath());
            }           
        }
		
		return null;
	}
}
