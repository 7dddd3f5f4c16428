package com.ixraria.shapelink.logic.request.diary;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.LoadableModelRequest;

/** The user's diary of one day (yyyy-MM-dd): "date", "sent" and "diarynotations". */
public class GetDayRequest extends LoadableModelRequest {
    private final String date;

    public GetDayRequest(String date) {
        super("GET", "diary/getDay/" + date, null, null);
        this.date = date;
    }

    public Model getRequest() {
        return Model.of("min_date", date, "max_date", date);
    }
}
