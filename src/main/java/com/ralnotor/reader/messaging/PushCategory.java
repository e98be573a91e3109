package com.ralnotor.reader.messaging;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push-message category, read from the category table or from the web service.
 */
class PushCategory {

    String id;
    String label;
    /**
     * Stays 0 for categories read from the table, and for service entries without "order".
     */
    int orderId;
    /**
     * Unread messages in the category; the helper fills it in after reading the categories.
     */
    int unread;
    boolean subscribed;
    boolean isNew;

    /**
     * Reads the columns c.id, c.label, c.subscribed, c.new of the helper's category query.
     */
    PushCategory(Cursor c) {
        id = c.getString(0);
        label = c.getString(1);
        // Stored as integers. Any value other than 0 is true.
        subscribed = c.getInt(2) != 0;
        isNew = c.getInt(3) != 0;
        unread = 0;
    }

    /**
     * Reads a published category of the web service. A category is stored unsubscribed and new
     * when first seen.
     */
    PushCategory(JSONObject o) throws JSONException {
        id = o.getString("id");
        label = o.getString("label");
        orderId = o.optInt("order");
        subscribed = false;
        isNew = true;
    }
}
