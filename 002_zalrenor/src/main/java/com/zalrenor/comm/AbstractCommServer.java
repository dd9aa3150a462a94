/*
 * Runs a request loop that never returns, for a server whose subclasses supply readRequest and
 * writeResponse. start reads one request, passes it to every registered RequestProcessor in
 * registration order, joins their replies and writes the joined text back. Any exception in a
 * cycle is logged and the loop goes on to the next read, so a subclass reports a lost or broken
 * connection by throwing. The processor list is the state shared between the add and remove
 * methods and onRequest.
 */
package com.zalrenor.comm;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract class with basic backend functionality implemented and the inheriting 
 * classes may extend functionality accordingly.
 */
public abstract class AbstractCommServer implements CommServer {

    protected List<RequestProcessor> requestProcessorList;

    protected Logger logger;

    protected boolean logApiCall = false;

    public AbstractCommServer(boolean logApiCall) {

        requestProcessorList = new ArrayList<RequestProcessor>();

        // The logger is named after the package of the runtime subclass, not this package, so a
        // subclass elsewhere logs under its own package name.
        logger = Logger.getLogger(getClass().getPackage().getName());

        this.logApiCall = logApiCall;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zalrenor.comm.CommServer#addRequestProcessor(com.zalrenor.comm.RequestProcessor)
     */
    @Override
    public void addRequestProcessor(RequestProcessor processor) {
        // contains compares with equals, so a processor equal to one already registered is
        // skipped.
        if (!requestProcessorList.contains(processor)) {
            requestProcessorList.add(processor);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zalrenor.comm.CommServer#removeRequestProcessor(com.zalrenor.comm.RequestProcessor)
     */
    @Override
    public void removeRequestProcessor(RequestProcessor processor) {
        requestProcessorList.remove(processor);
    }

    /**
     * Runs business logic and delegates actual work to RequestProcessor's added
     *
     * @param request
     * @return
     */
    protected StringBuilder onRequest(StringBuilder request) {
        StringBuilder response = new StringBuilder();
        // Every processor gets the same mutable request builder, so a change one makes is seen by
        // the processors after it. Replies are appended in list order: processors answering "A"
        // then "B" give "AB", and with no processors the response is empty.
        for (RequestProcessor processor : requestProcessorList) {
            StringBuilder processorResponse = processor.handleRequest(request);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Listener response: \n" + processorResponse.toString());
            }

            response.append(processorResponse);
        }

        return response;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zalrenor.comm.CommServer#start()
     */
    @Override
    public void start() {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Starting CommServer...");
        }

        // Infinite loop to wait forever
        while (true) {
            try {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Reading client request...");
                }

                StringBuilder request = readRequest();

                // Log request
                if (logApiCall) {
                    logger.info("Request Received:");
                    logger.info(System.getProperty("line.separator") + request.toString());
                    logger.info("End Of Request.");
                }

                // Perform processing
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Handing request to registered RequestListener's");
                }

                StringBuilder response = onRequest(request);

                // Log response
                if (logApiCall) {
                    logger.info("Response Received:");
                    logger.info(System.getProperty("line.separator") + response.toString());
                    logger.info("End Of Response.");
                }

                // Write response
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Handing request to registered RequestListener's");
                }

                writeResponse(response);
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                logger.warning("Error occurred in main loop: " + errorMessage);
                // A connection reset gets only the one-line warning; any other error, or one with
                // no message, also logs its stack trace.
                if (errorMessage == null || errorMessage.toLowerCase().indexOf("connection reset") == -1) {
                    logger.log(Level.WARNING, "", e);
                }
            }
        }
    }
}
