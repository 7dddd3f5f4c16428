package com.ixraria.shapelink.logic.request.diary;

import com.ixraria.shapelink.logic.request.ModelRequest;

/** Imports what the connected services brought: "import_locations". */
public class TriggerImportRequest extends ModelRequest {

    public TriggerImportRequest() {
        super("POST", "imports", null);
    }
}
