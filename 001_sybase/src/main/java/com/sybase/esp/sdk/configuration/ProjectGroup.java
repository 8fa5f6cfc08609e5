package com.sybase.esp.sdk.configuration;

/**
 * ProjectGroup.
 *
 * ProjectGroup defines a logical grouping of projects.
 *
 */
public interface ProjectGroup
{
}
