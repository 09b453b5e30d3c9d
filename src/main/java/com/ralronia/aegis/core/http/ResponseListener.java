/*
 * Receives a request's outcome: a response, a failure code with message, or an I/O error.
 */
package com.ralronia.aegis.core.http;

import java.io.IOException;

public interface ResponseListener {
    void onResponse(int responseCode, String response);

    void onFailure(int responseCode, String errMsg);

    void onIoError(IOException ioError);
}
