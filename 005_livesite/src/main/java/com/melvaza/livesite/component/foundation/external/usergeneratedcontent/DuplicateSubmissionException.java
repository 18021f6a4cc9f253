/*
 * Checked exception thrown when a voter's vote already exists for a poll.
 */
package com.melvaza.livesite.component.foundation.external.usergeneratedcontent;

public class DuplicateSubmissionException extends Exception
{
   private static final long serialVersionUID = 1L;
}
