/*
 * Holds the files of one project request: CCL files keyed by file name, plus optional CCR and CCX
 * content as single strings, next to the connection details kept by ResourceData.
 */
package com.sybase.esp.wsp.rest.resource.project;

import com.sybase.esp.wsp.rest.resource.ResourceData;

import java.util.HashMap;

public class ProjectResourceData extends ResourceData {
	private HashMap<String, String> _cclFileContentMap = new HashMap<String, String>();  //file name, file content
	private String _ccrContent;
	private String _ccxContent;
	
	public ProjectResourceData() {
		super();

	}
	
	/**
	 * Returns the field itself, so changes made through the returned map alter this object's file
	 * set.
	 */
	public HashMap<String, String> getFileContentMap() {
		return _cclFileContentMap; // could be empty
	}
	public String getFileContent(String fileName) {
		return _cclFileContentMap.get(fileName); // returns null if filename not found
	}
	public void setFileContent(String fileName, String fileContent) {
		_cclFileContentMap.put(fileName, fileContent);
	}
	public void removeFileContent(String fileName) {
		_cclFileContentMap.remove(fileName);
	}

	public String getCcrContent() {
		return _ccrContent;
	}
	
	public void setCcrContent(String ccrContent) {
		_ccrContent = ccrContent;
	}
	public String getCcxContent() {
		return _ccxContent;
	}

	public void setCcxContent(String ccxContent) {
		_ccxContent = ccxContent;
	}
}
