/*
 * Holds one adUnitList entry of the ids reply, filled by Gson from JSON.
 */
package com.elvitia.adlibrary.dataclasses;

public class AdUnit {

    private String name;
    private String ad_unit_id;

    public String getName() {
        return name;
    }

    public String getAd_unit_id() {
        return ad_unit_id;
    }
}
