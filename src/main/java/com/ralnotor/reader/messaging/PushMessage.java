package com.ralnotor.reader.messaging;

import android.database.Cursor;
import android.text.TextUtils;

import com.ralnotor.reader.mediators.HTMLMediator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message, read from the message table or from the web service. Times are seconds since
 * the epoch.
 */
public class PushMessage {

    public String id;
    public String title;
    public String body;
    public long publishAt;
    public long modifiedAt;
    public long expireAt;
    public boolean prestitial;
    public boolean read;
    /**
     * Category ids in the order the service lists them.
     */
    public ArrayList<String> categories = new ArrayList<String>();
    /**
     * Category of the row the message was read from (column 8, when the query joins it).
     */
    public String mainCategoryId;

    /**
     * Reads the columns of table message (id, title, body, published_at, modified_at, expires_at,
     * prestitial, read), then category_id when the query adds it.
     */
    public PushMessage(Cursor c) {
        id = c.getString(0);
        title = c.getString(1);
        body = c.getString(2);
        publishAt = c.getLong(3);
        modifiedAt = c.getLong(4);
        expireAt = c.getLong(5);
        prestitial = c.getInt(6) != 0;
        read = c.getInt(7) != 0;
        // Only queries that join the category add a ninth column; for plain message rows
        // mainCategoryId stays null.
        if (c.getColumnCount() > 8) {
            mainCategoryId = c.getString(8);
        }
    }

    /**
     * Reads a published message of the web service.
     */
    public PushMessage(JSONObject o) throws JSONException {
        id = o.getString("id");
        title = o.getString("title");
        body = o.getString("body");
        publishAt = o.getLong("published_at");
        modifiedAt = o.getLong("modified_at");
        expireAt = o.getLong("expires_at");
        // Prestitial may be absent and then reads as false; the fields above are required and
        // throw JSONException when missing.
        prestitial = o.optBoolean("prestitial");
        JSONArray ids = o.optJSONArray("categories");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                categories.add(ids.getString(i));
            }
        }
        // The first listed category becomes the main one, like the joined column of a cursor row;
        // with no categories it stays null.
        if (!categories.isEmpty()) {
            mainCategoryId = categories.get(0);
        }
    }

    /**
     * The message as a complete HTML page: title, date and body (the body is HTML already).
     */
    public String getHtml() {
        // The title is plain text and is escaped, while the body is already HTML and goes in
        // unchanged.
        return "<html><head>" + HTMLMediator.getCSSPath() + "</head><body>"
                + "<div class='push_message_title'>" + TextUtils.htmlEncode(title) + "</div>"
                + "<div class='push_message_date'>" + getPublishedAt() + "</div>"
                + "<div class='push_message_body'>" + body + "</div>"
                + "</body></html>";
    }

    /**
     * The publication date for display, such as "Nov 24, 2025".
     */
    public String getPublishedAt() {
        // Times are seconds, Date takes milliseconds: 1700000000 becomes 1700000000000L. The
        // format uses the default locale and time zone.
        return new SimpleDateFormat("MMM d, yyyy").format(new Date(publishAt * 1000L));
    }
}
