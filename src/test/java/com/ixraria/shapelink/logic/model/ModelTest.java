/*
 * Unit tests that pin down how Model converts stored values between types and what its getters
 * give for missing or empty keys. They also check how ModelConverter turns JSON into nested models
 * and lists.
 */
package com.ixraria.shapelink.logic.model;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ModelTest {

    @Test
    public void gettersConvertBetweenTypes() {
        Model model = Model.of("duration", 3600, "pepped", true, "distance", "12.5", "level", "7", "empty", "");
        assertEquals("3600", model.getString("duration"));
        assertEquals("true", model.getString("pepped"));
        // The string "12.5" reads as 12 through getInt and as 12.5 through getFloat.
        assertEquals(Integer.valueOf(12), model.getInt("distance"));
        assertEquals(12.5f, model.getFloat("distance"), 0.001f);
        assertEquals(Long.valueOf(7), model.getLong("level"));
        assertTrue(model.getBoolean("pepped", false));
        // A stored "1" counts as true, just like the Boolean true above.
        assertTrue(Model.of("a", "1").getBoolean("a", false));
        // An empty string gives null from getInt and the fallback from getStringNotEmpty.
        assertNull(model.getInt("empty"));
        assertEquals("auto", model.getStringNotEmpty("empty", "auto"));
        // getDate reads both a bare date and a date with a time of day.
        assertEquals(2015, Model.of("date", "2015-03-04").getDate("date").getYear());
        assertEquals(13, Model.of("t", "2015-03-04 13:10:00").getDate("t").getHourOfDay());
    }

    @Test
    public void missingKeysGiveNullOrDefault() {
        Model model = new Model();
        assertNull(model.getString("x"));
        assertNull(model.getInt("x"));
        assertNull(model.getFloat("x"));
        assertNull(model.getModel("x"));
        assertEquals(5, model.getInt("x", 5));
        assertEquals(1.5f, model.getFloat("x", 1.5f), 0f);
        assertFalse(model.getBoolean("x", false));
        assertEquals("d", model.getString("x", "d"));
    }

    @Test
    public void modelListIsTheStoredList() {
        Model day = new Model();
        // On a missing key the returned list is kept in the model, so items added to it are seen
        // by later calls.
        List<Model> notations = day.getModelList("diarynotations");
        notations.add(Model.of("id", "1"));
        assertSame(notations, day.getModelList("diarynotations"));
        assertEquals("1", day.getModelList("diarynotations").get(0).getString("id"));
    }

    @Test
    public void isPutIfEmptyAndMove() {
        Model model = Model.of("notation_type", "pulse", "date", "2020-01-02");
        assertTrue(model.is("notation_type", "steps", "pulse"));
        assertFalse(model.is("notation_type", "steps"));
        // putIfEmpty keeps the existing "pulse" and fills in the missing "value". It returns the
        // model, so calls chain.
        model.putIfEmpty("notation_type", "steps").putIfEmpty("value", 5);
        assertEquals("pulse", model.getString("notation_type"));
        assertEquals(Integer.valueOf(5), model.getInt("value"));
        model.move("date", "start_date");
        assertFalse(model.containsKey("date"));
        assertEquals("2020-01-02", model.getString("start_date"));
        // A clone equals its source.
        assertEquals(model, model.clone());
    }

    @Test
    public void fromJsonMakesNestedModelsAndLists() throws Exception {
        Model model = ModelConverter.fromJson(new JSONObject(
                "{\"user\":{\"id\":3,\"tags\":[\"a\",\"b\"]},\"duration\":90,\"diarynotations\":[{\"id\":\"n1\"},{\"id\":\"n2\"}],\"none\":null}"));
        // A JSON object becomes a nested Model, an array of strings a string list and an array of
        // objects a model list. A number reads back as a string, and JSON null becomes null.
        assertEquals(Integer.valueOf(3), model.getModel("user").getInt("id"));
        assertEquals("b", model.getModel("user").getStringList("tags").get(1));
        assertEquals("90", model.getString("duration"));
        assertEquals("n2", model.getModelList("diarynotations").get(1).getString("id"));
        assertNull(model.get("none"));
    }
}
