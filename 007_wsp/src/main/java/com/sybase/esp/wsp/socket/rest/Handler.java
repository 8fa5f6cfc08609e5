/*
 * Supplies the fixed reply that Processor.run returns for each request.
 */
package com.sybase.esp.wsp.socket.rest;

public class Handler
{
    public String handle()
    {
        
        return "hello!";
    }

    
}
