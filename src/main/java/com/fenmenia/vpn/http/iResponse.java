/*
 * Callbacks receiving either a response body or error text.
 */
package com.fenmenia.vpn.http;

public interface iResponse {
    void onRespone(String response);

    void onError(String error);
}
