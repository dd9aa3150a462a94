package com.zalrenor.comm;

public interface CommServer {

    /**
     * Method to start communication server
     */
    public void start();

    /**
     * Adds a RequestProcessor to the list. A processor already in the list
     * is not added again.
     *
     * @param listener Listener to be added
     */
    public void addRequestProcessor(RequestProcessor listener);

    /**
     * Removes a RequestProcessor from the list
     *
     * @param listener Listener to be removed
     */
    public void removeRequestProcessor(RequestProcessor listener);

    /**
     * Reads request from the connected client.
     * <p>
     * Implement this method to specify logic to read request from client.
     * Usually since this is a stream, all available bytes are read so its
     * better to mark the end of the request message by trailing it with
     * END_OF_MESSAGE (ASCII NULL). Example:
     *
     * <pre>
     * {@code}
     *
     *            public StringBuilder readRequest() {
     *               // Read request using your logic and then return it
     * 						String request = ... // read client request bytes and convert to string
     * 					}
     *
     * </pre>
     *
     *
     * @return Request message read from client
     * @throws Exception if any error occured. Such errors are handled by recreating
     *   the socket connection.
     */
    public StringBuilder readRequest() throws Exception;

    /**
     * Writes response to the connected client
     *
     * @param response message to be written
     * @throws Exception if any error occured. Such errors are handled by recreating
     *   the socket connection.
     */
    public void writeResponse(StringBuilder response) throws Exception;

    /**
     * ASCII for End Of Message (ASCII-NULL)
     */
    public static final char END_OF_MESSAGE = 0;
}
