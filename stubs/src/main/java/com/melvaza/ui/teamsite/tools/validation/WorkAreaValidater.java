/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.tools.validation;

/**
 * Something that validates the files of a workarea.
 */
public interface WorkAreaValidater
{
}
