/*
 * Implements RequestProcessor with a handleRequest that returns the request builder it receives,
 * unchanged.
 */
package com.zalrenor;

import com.zalrenor.comm.RequestProcessor;

/**
 * RequestProcessor for powerwebs
 */
public class PwRequestProcessor implements RequestProcessor {

    @Override
    public StringBuilder handleRequest(StringBuilder req) {


        return req;
    }

}
