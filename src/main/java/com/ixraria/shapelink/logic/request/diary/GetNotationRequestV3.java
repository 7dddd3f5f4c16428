package com.ixraria.shapelink.logic.request.diary;

import com.ixraria.shapelink.logic.request.LoadableModelRequest;

/**
 * A page of the user's notations, latest first, in a date range (yyyy-MM-dd, null: open),
 * planned or not, of the given types (comma separated, null: all):
 * "diarynotations" of {type, data}, and "next_start" (-1 after the last page).
 */
public class GetNotationRequestV3 extends LoadableModelRequest {

    public GetNotationRequestV3(int start, int limit, String fromDate, String toDate, boolean planned, String types) {
        super("GET", "diary/notations?start=" + start + "&limit=" + limit + "&planned=" + planned
                + (fromDate != null ? "&from=" + fromDate : "")
                + (toDate != null ? "&to=" + toDate : "")
                + (types != null ? "&types=" + types : ""), null, null);
    }
}
