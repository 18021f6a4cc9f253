package com.melvaza.livesite.json;

/**
 * Marks objects that can be sent as a json string.
 */
public interface JsonObjectEmittable
{
}
