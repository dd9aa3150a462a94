package com.zalrenor.comm;

/**
 * Interface to be implemented by classes that wish to handle request messages
 */
public interface RequestProcessor {

    /**
     * Processes the request message
     *
     * @param request Request message
     * @return Response message
     */
    public StringBuilder handleRequest(StringBuilder request);
}
