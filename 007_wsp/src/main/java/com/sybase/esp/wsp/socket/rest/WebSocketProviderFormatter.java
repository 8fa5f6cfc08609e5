package com.sybase.esp.wsp.socket.rest;

import com.google.gson.JsonParseException;
import com.sybase.esp.wsp.rest.resource.IFormatter;
import com.sybase.esp.wsp.rest.resource.ResourceData;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.cli.MissingArgumentException;

/**
 * Implements the formatter contract for the web socket provider resource. The request overload
 * returns null, and the string overload returns a new WebSocketProviderResourceData without
 * reading the JSON text it is given, so its fields hold whatever the constructor sets.
 */
public class WebSocketProviderFormatter implements IFormatter
{

    @Override
    public ResourceData format(HttpServletRequest request) throws IOException, JsonParseException,
                                                          MissingArgumentException
    {
        return null;
    }

    @Override
    public WebSocketProviderResourceData format(String jsondata) throws IOException, JsonParseException,
                                                          MissingArgumentException
    {
        WebSocketProviderResourceData resourceData = new WebSocketProviderResourceData();

        return resourceData;
    }

}
