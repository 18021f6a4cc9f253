/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n.ea;

/**
 * The values of a file's G11N/Localizable attribute.
 */
public enum Localizable
{
    TRUE, FALSE;

    public String toString()
    {
        return name().toLowerCase();
    }
}
