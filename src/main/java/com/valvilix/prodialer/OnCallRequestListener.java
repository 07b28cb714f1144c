/*
 * Callback through which a component asks for a call to the given number.
 */
package com.valvilix.prodialer;

public interface OnCallRequestListener {
    public void onCallRequest(String number);
}
