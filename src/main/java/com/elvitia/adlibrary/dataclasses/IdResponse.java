/*
 * Top level of the ids reply, filled by Gson; data stays null when absent.
 */
package com.elvitia.adlibrary.dataclasses;

public class IdResponse {

    private Data data;

    public Data getData() {
        return data;
    }
}
