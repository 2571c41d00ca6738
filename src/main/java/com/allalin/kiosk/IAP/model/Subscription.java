package com.allalin.kiosk.IAP.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One subscription duration from the server's "durations"; price and description come from Google Play.
 */
public class Subscription {

    private String identifier = "";
    private String name = "";
    private String description = "";
    private int duration;
    private String price = "";

    public Subscription() {
    }

    public Subscription(JSONObject item) throws JSONException {
        identifier = item.getString("identifier");
        name = item.getString("name");
        description = item.optString("description", "");
        duration = item.optInt("duration", 0);
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
