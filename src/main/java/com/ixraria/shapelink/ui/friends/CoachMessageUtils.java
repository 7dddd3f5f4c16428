/*
 * Uses the private "coach_messages" preferences, with one string per user id holding the timestamp
 * of the newest message read.
 */
package com.ixraria.shapelink.ui.friends;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixraria.shapelink.logic.model.Model;

import java.util.List;

/**
 * Remembers the newest message read in a conversation, per user, and counts the newer ones that user sent.
 */
public class CoachMessageUtils {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("coach_messages", Context.MODE_PRIVATE);
    }

    /**
     * Counts messages from coachUserId whose timestamp sorts after the stored one as a string.
     * With nothing stored, lastRead is empty and every such message counts. The comparison is
     * lexicographic, so it follows time order only when all timestamps share one fixed-width
     * format.
     */
    public static int countUnread(List<Model> messages, Context context, int coachUserId) {
        String lastRead = getPreferences(context).getString(String.valueOf(coachUserId), "");
        int unread = 0;
        for (Model message : messages) {
            if (message.getModel("sender").getInt("id", 0) == coachUserId && message.getString("timestamp").compareTo(lastRead) > 0) {
                unread++;
            }
        }
        return unread;
    }

    public static void markRead(Model newestMessage, Context context, int userId) {
        // apply() writes to disk in the background, but the in-memory preferences hold the new
        // value at once for a following countUnread.
        getPreferences(context).edit().putString(String.valueOf(userId), newestMessage.getString("timestamp")).apply();
    }
}
