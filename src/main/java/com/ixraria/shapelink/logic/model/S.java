/*
 * Lets code write key names as paths such as S.Notation.Types.workout or
 * S.Workout.Comment.User.username, built once when S is loaded because every group is a static
 * final instance. Groups repeat: S.Workout and S.Notation.Workout are separate Workout instances
 * holding the same strings. id and image sit at the top level for records of any kind.
 */
package com.ixraria.shapelink.logic.model;

/**
 * The API's key names. Each group is a field holding an instance, whose fields are the keys;
 * both spellings that the screens use stand side by side with the same values.
 */
public class S {

    public static final NotationKeys Notation = new NotationKeys();
    public static final Workout Workout = new Workout();
    public static final UserKeys User = new UserKeys();
    public static final ActivityKeys Activity = new ActivityKeys();

    public static final String id = "id";
    public static final String image = "image";

    /**
     * Null-safe equality: two nulls are equal, while a null and a non-null value are not.
     */
    public static boolean is(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static class NotationKeys {
        public final String notation_type = "notation_type";
        public final String ID = "id";
        public final String title = "title";
        public final String icon_id = "icon_id";
        public final String date = "date";
        public final String created_at = "created_at";
        public final NotationTypes Types = new NotationTypes();
        public final ValueNotation Value = new ValueNotation();
        public final MeasureNotation Measure = new MeasureNotation();
        public final InjuryNotation Injury = new InjuryNotation();
        public final FeelingKeys Feeling = new FeelingKeys();
        public final ImageKeys Image = new ImageKeys();
        public final Workout Workout = new Workout();
    }

    public static class FeelingKeys {
        public final String feeling = "feeling";
    }

    public static class ImageKeys {
        public final String id = "id";
    }

    public static class UserKeys {
        public final String user_id = "user_id";
        public final String username = "username";
        public final String image = "image";
    }

    public static class ActivityKeys {
        public final String is_recent = "is_recent";
    }
}
