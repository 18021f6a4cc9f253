package com.melvaza.livesite.tools.validation;

import com.melvaza.ui.teamsite.tools.validation.WorkAreaValidater;

/**
 * Interface that validates a work area.
 * 
 */
public interface WorkAreaValidator extends WorkAreaValidater
{
  

}
