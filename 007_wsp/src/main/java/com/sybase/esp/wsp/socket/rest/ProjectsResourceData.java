package com.sybase.esp.wsp.socket.rest;

import com.sybase.esp.wsp.rest.resource.ResourceData;

import java.util.HashMap;

/**
 * Holds the project content collected by ProjectsFormatter: a map from CCL file name to its text,
 * plus one CCR string and one CCX string.
 */
public class ProjectsResourceData extends ResourceData
{

    private HashMap<String, String> _cclFileContentMap;
    private String _ccrContent;
    private String _ccxContent;

    public ProjectsResourceData()
    {
        super();
        _cclFileContentMap = new HashMap<String, String>();
    }

    public HashMap<String, String> getFileContentMap()
    {
        // Returns the live map, so changes made through it change this object.
        return _cclFileContentMap;
    }

    public String getFileContent(String fileName)
    {
        // Returns null when no file of that name was set.
        return _cclFileContentMap.get(fileName);
    }

    public void setFileContent(String fileName, String fileContent)
    {
        // A second call with the same file name replaces the earlier text.
        _cclFileContentMap.put(fileName, fileContent);
    }

    public void removeFileContent(String fileName)
    {
        _cclFileContentMap.remove(fileName);
    }

    public String getCcrContent()
    {
        return _ccrContent;
    }

    public void setCcrContent(String ccr)
    {
        _ccrContent = ccr;
    }

    public String getCcxContent()
    {
        return _ccxContent;
    }

    public void setCcxContent(String ccx)
    {
        _ccxContent = ccx;
    }
}
