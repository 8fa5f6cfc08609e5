/*
 * Turns a servlet request, or raw string content, into ResourceData; an implementation may fail on
 * I/O, unparsable JSON or missing arguments.
 */
package com.sybase.esp.wsp.rest.resource;

import com.google.gson.JsonParseException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.cli.MissingArgumentException;

public interface IFormatter {
  ResourceData format(HttpServletRequest req) throws IOException, JsonParseException, MissingArgumentException;

  ResourceData format(String content) throws IOException, JsonParseException, MissingArgumentException;
}
