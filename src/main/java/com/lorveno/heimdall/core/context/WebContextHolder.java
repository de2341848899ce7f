package com.lorveno.heimdall.core.context;

/**
 * Gives the request and the response being handled, whatever the web framework.
 */
public interface WebContextHolder {

    /**
     * Get the current request
     *
     * @return WebRequestHolder
     */
    WebRequestHolder getRequest();

    /**
     * Get the current response
     *
     * @return WebResponseHolder
     */
    WebResponseHolder getResponse();
}
