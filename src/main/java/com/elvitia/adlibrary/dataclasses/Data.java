/*
 * Gson fills the reply's data object: its ad unit list and requestUrl, each null when the JSON
 * omits it.
 */
package com.elvitia.adlibrary.dataclasses;

import java.util.List;

public class Data {

    private List<AdUnit> adUnitList;
    private String requestUrl;

    public List<AdUnit> getAdUnitList() {
        return adUnitList;
    }

    public String getRequestUrl() {
        return requestUrl;
    }
}
