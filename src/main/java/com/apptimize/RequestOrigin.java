package com.apptimize;

/**
 * What a request made for the editor was made for.
 */
enum RequestOrigin {
    /**
     * Its name() is written into the request parameters' JSON.
     */
    DEFAULT
}
