/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n.fileops;

/**
 * The file operations that need globalization fix-ups.
 */
public enum FileOperation
{
    delete
}
