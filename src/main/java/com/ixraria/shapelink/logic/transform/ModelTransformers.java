package com.ixraria.shapelink.logic.transform;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.service.ShapeLinkService;

import org.joda.time.DateTime;

/** Turns what the app sends into the shape the diary shows while it is kept offline. */
public class ModelTransformers {
    public static ModelTransformers instance = new ModelTransformers();

    private static final String[] DELETE_KEYS = {"id", "notation_type", "date", "start_date", "end_date"};

    public interface ModelTransformer {
        Model transform(Model model);
    }

    public ModelTransformer getOfflineForType(String notationType) {
        return getForType(notationType, true);
    }

    /**
     * "delete": only what finds the notation again. A notation type: a copy, with what the
     * server adds to a save filled in when it is shown offline.
     */
    public ModelTransformer getForType(final String type, final boolean offline) {
        return new ModelTransformer() {
            @Override
            public Model transform(Model model) {
                if (type.equals("delete")) {
                    Model kept = new Model();
                    for (String key : DELETE_KEYS) {
                        kept.put(key, model.get(key));
                    }
                    return kept;
                }
                Model copy = model.clone();
                if (offline) {
                    copy.putIfEmpty("created_at", new DateTime().toString("yyyy-MM-dd HH:mm:ss"));
                    copy.putIfEmpty("user_id", ShapeLinkService.getGlobal("user_id"));
                }
                return copy;
            }
        };
    }
}
