package com.ralnotor.reader.messaging;

import android.text.TextUtils;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.ui.components.History;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class PushMessagingInboxModel {

    public static final int VIEW_MODE_ALL = 0;
    public static final int VIEW_MODE_BY_CATEGORY = 1;
    public static final int VIEW_MODE_CATEGORY_MESSAGES = 2;
    /**
     * Mode values used by setViewMode; MESSAGE is 4, and only it renders an empty body.
     */
    public static final int VIEW_MODE_MESSAGE = 4;

    private int viewMode;
    /**
     * Replaced on every initMessages; messages is either this same list or a per-category subset.
     */
    private ArrayList<PushMessage> allMessages = new ArrayList<PushMessage>();
    private ArrayList<PushMessage> messages;
    private ArrayList<PushCategory> categories;
    /**
     * Maps category id to category so labels can be shown; initCategories adds or overwrites
     * entries but never removes them.
     */
    private final HashMap<String, PushCategory> categoryMap = new HashMap<String, PushCategory>();

    /**
     * Rendered page for the current mode; null means getHtml regenerates it.
     */
    private String html;
    /**
     * Cached page for VIEW_MODE_ALL; set to null whenever a message's read state or the data
     * changes.
     */
    private String allHTML;
    /**
     * Position of the open message within messages, used by up/down and their enabled checks.
     */
    private int messageIndex;
    private String messageId;
    private String categoryID;

    public PushMessagingInboxModel() {
        // viewMode starts at 0 (ALL), so initMessages fills messages with every message;
        // categories load first so getCategory can resolve labels during rendering.
        initCategories();
        initMessages();
        generateHtml();
    }

    public void refresh() {
        initCategories();
        initMessages();
        // Drops the cache so the all-messages page reflects the reloaded data.
        allHTML = null;
        generateHtml();
    }

    private synchronized void generateHtml() {
        html = null;
        StringBuilder sb = new StringBuilder("<html><head>" + HTMLMediator.getCSSPath() + "</head><body>");
        switch (viewMode) {
            case VIEW_MODE_BY_CATEGORY:
                sb.append("<ul class='inbox_categories'>");
                for (PushCategory category : categories) {
                    int count = category.unread;
                    // Categories without unread messages get a different item class and show no
                    // count badge.
                    sb.append("<li class='inbox_category_item" + (count == 0 ? "empty" : "") + "'>");
                    sb.append("<a class='inbox_category_link' href='reader://push/category/" + URLEncoder.encode(category.id) + "/exclusive" + "'>");
                    sb.append("<div class='inbox_category_title'>" + encode(category.label) + "</div>");
                    if (count > 0) {
                        sb.append("<div class='inbox_category_count'>" + count + "</div>");
                    }
                    sb.append("</a>");
                    sb.append("</li>");
                }
                sb.append("</ul>");
                break;
            case VIEW_MODE_ALL:
                // A cached all-messages page is reused as is, skipping the list rendering
                // entirely.
                if (allHTML != null) {
                    html = allHTML;
                    return;
                }
                // falls through: the full list is rendered like a category list and cached
            case VIEW_MODE_CATEGORY_MESSAGES:
                sb.append("<ul class='inbox_messages'>");
                for (PushMessage message : messages) {
                    sb.append("<li class='inbox_message_" + (message.read ? "read" : "unread") + "'>");
                    sb.append("<a class='inbox_message_link' href='reader://push/messages/" + URLEncoder.encode(message.id) + "'>");
                    sb.append("<div class='inbox_message_title'>" + encode(message.title) + "</div>");
                    sb.append("<div class='inbox_message_date'>" + message.getPublishedAt() + "</div>");
                    sb.append("<div class='inbox_message_category'>" + encode(getCategory(message)) + "</div>");
                    sb.append("</a>");
                    sb.append("</li>");
                }
                sb.append("</ul>");
                // Only the all-messages page is cached; a category's list is rebuilt every time.
                if (viewMode == VIEW_MODE_ALL) {
                    allHTML = sb.toString();
                }
                break;
            case VIEW_MODE_MESSAGE:
                // The page body is left empty here; the message content itself comes from
                // getMessageHtml.
                break;
        }
        sb.append("</body></html>");
        html = sb.toString();
    }

    private static String encode(String text) {
        // Null text renders as the literal "null"; other text is escaped, e.g. "A & B" becomes "A
        // &amp; B".
        return text == null ? "null" : TextUtils.htmlEncode(text);
    }

    /**
     * Counts only categories or all messages; every other mode yields 0.
     */
    public int getCount() {
        int count = 0;
        switch (viewMode) {
            case VIEW_MODE_BY_CATEGORY:
                if (categories != null) {
                    count = categories.size();
                }
                break;
            case VIEW_MODE_ALL:
                if (messages != null) {
                    count = messages.size();
                }
                break;
        }
        return count;
    }

    public void setViewMode(int viewMode) {
        // Analytics fire on every call, even if the mode does not change; the category event reads
        // categoryID, so it must already be set.
        switch (viewMode) {
            case VIEW_MODE_BY_CATEGORY:
                AnalyticsQueue.put("message_inbox.view_by_category", null);
                break;
            case VIEW_MODE_ALL:
                AnalyticsQueue.put("message_inbox.view_all", null);
                break;
            case VIEW_MODE_CATEGORY_MESSAGES:
                HashMap<String, String> params = new HashMap<String, String>();
                PushCategory ctg = categoryMap.get(categoryID);
                if (ctg != null) {
                    params.put("message_category_label", ctg.label);
                }
                AnalyticsQueue.put("message_inbox.view_category", params);
                break;
            case VIEW_MODE_MESSAGE:
                break;
        }
        // Data is reloaded and HTML regenerated only on a real change; the category-messages mode
        // reloads nothing here and relies on setCategory having filled messages.
        if (viewMode != this.viewMode) {
            this.viewMode = viewMode;
            if (viewMode == VIEW_MODE_ALL) {
                initMessages();
            } else if (viewMode == VIEW_MODE_BY_CATEGORY) {
                initCategories();
            }
            generateHtml();
        }
    }

    private void initCategories() {
        if (categories != null) {
            categories.clear();
            categories = null;
        }
        categories = PushMessagingSQLiteHelper.getInstance().getAllCategories();
        for (PushCategory category : categories) {
            categoryMap.put(category.id, category);
        }

    }

    private void initMessages() {
        allMessages = PushMessagingSQLiteHelper.getInstance().getAllMessages();
        // In category mode the subset is reloaded only once a category id is known; in BY_CATEGORY
        // mode messages keeps its previous contents.
        if (getViewMode() == VIEW_MODE_ALL || getViewMode() == VIEW_MODE_MESSAGE) {
            messages = allMessages;
        } else if (getViewMode() == VIEW_MODE_CATEGORY_MESSAGES && categoryID != null) {
            messages = PushMessagingSQLiteHelper.getInstance().getCategoryMessages(categoryID);
        }
    }

    private String getCategory(PushMessage message) {
        // Messages with no category, or with an unknown or unlabeled one, show an empty category
        // line.
        if (message.mainCategoryId == null) {
            return "";
        }
        PushCategory cat = categoryMap.get(message.mainCategoryId);
        if (cat == null || cat.label == null) {
            return "";
        }
        return cat.label;
    }

    public int getUnreadMessagesCount() {
        return PushMessagingSQLiteHelper.getInstance().getUnreadMessageCount();
    }

    public String getHtml() {
        if (html == null) {
            generateHtml();
        }
        return html;
    }

    /**
     * Stores the id for a later getMessageHtml and returns the message title for the header, or
     * the localized inbox label when the id is not in the current list.
     */
    public String setParameters(String messageId) {
        this.messageId = messageId;
        int messageCount = messages.size();
        for (int i = 0; i < messageCount; i++) {
            PushMessage pm = messages.get(i);
            if (pm.id.equals(messageId)) {
                return pm.title;
            }
        }
        return Config.getString(Defines.LANG, "label.inbox");
    }

    public void setCategory(String categoryID) {
        // Messages are loaded and categoryID is stored before the mode switch, so the analytics
        // label and the new list are both available there.
        this.messages = PushMessagingSQLiteHelper.getInstance().getCategoryMessages(categoryID);
        this.categoryID = categoryID;
        setViewMode(VIEW_MODE_CATEGORY_MESSAGES);
    }

    public boolean down() {
        // messageIndex is the index into messages of the open message, set by getMessageHtml();
        // down() stops at the last index.
        if (messageIndex < messages.size() - 1) {
            messageIndex++;
            this.messageId = messages.get(messageIndex).id;
            // Uses the same URL format as the list links, so navigation matches a tap on the next
            // item; for example, with 3 messages and index 1, down moves to index 2 and then
            // stops.
            JumpLink jumpLink = HTMLMediator.HTMLController.getLink("reader://push/messages/" + URLEncoder.encode(messageId));
            Manager.getInstance().jump(jumpLink, false);
            History history = History.getInstance();
            history.jumped(jumpLink, messages.get(messageIndex).title, true);
            return true;
        } else {
            return false;
        }
    }

    public boolean isDownEnabled() {
        return messageIndex < messages.size() - 1;
    }

    public boolean up() {
        // Mirror of down(): moves toward index 0 and records the jump with the earlier message's
        // title.
        if (messageIndex > 0) {
            messageIndex--;
            this.messageId = messages.get(messageIndex).id;
            JumpLink jumpLink = HTMLMediator.HTMLController.getLink("reader://push/messages/" + URLEncoder.encode(messageId));
            Manager.getInstance().jump(jumpLink, false);
            History history = History.getInstance();
            history.jumped(jumpLink, messages.get(messageIndex).title, true);
            return true;
        } else {
            return false;
        }
    }


    public boolean isUpEnabled() {
        return messageIndex > 0;
    }

    public String getMessageHtml() {
        // Switching to message mode leaves the list page empty; the caller uses the returned
        // message HTML instead.
        setViewMode(VIEW_MODE_MESSAGE);
        int count = messages.size();
        PushMessage message = null;
        for (int i = 0; i < count; i++) {
            message = messages.get(i);
            if (message.id.equals(messageId)) {
                this.messageIndex = i;
                break;
            }
            // Reset after each miss, so message is non-null only when an id matched and
            // messageIndex was updated.
            message = null;
        }
        if (message == null) {
            // not stored locally yet: request it from the server
            PushMessageConnection.getInstance().getMessage(messageId);
            return "";
        }
        if (!message.read) {
            // The message is marked read both in memory and in the database, and both pages are
            // invalidated so lists show the read style next time.
            message.read = true;
            PushMessagingSQLiteHelper.getInstance().readMessage(message.id);
            html = null;
            allHTML = null;
        }
        return message.getHtml();
    }

    public void checkAll() {
        // Caches are dropped only when the helper reports that at least one message changed.
        int changes = PushMessagingSQLiteHelper.getInstance().checkAll(messages);
        if (changes > 0) {
            html = null;
            allHTML = null;
        }
    }

    public String getCategoryName(String categoryId) {
        PushCategory cat = categoryMap.get(categoryId);
        // Unknown ids yield an empty name.
        return cat != null ? cat.label : "";
    }

    public int getViewMode() {
        return viewMode;
    }
}
