/*
 * Collects helpers for the app's screens. A lazily created singleton holds a sort order for
 * measurement types, decimal symbols with a '.' separator and one shared Picasso loader. The
 * static methods format relative times, size and reshape bitmaps, tie adapters and holders to
 * views, and convert values between metric and the user's chosen units. Unit choices are read from
 * the default shared preferences, which loadPreferences fills from the server's user record.
 * Network calls go through a ShapeLinkManager with RoboSpice listeners, whose results end up in
 * preferences, dialogs or a notifier callback.
 */
package com.ixraria.shapelink.ui.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.google.common.primitives.Ints;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.account.GetUserRequest;
import com.ixraria.shapelink.logic.request.diary.TriggerImportRequest;
import com.ixraria.shapelink.logic.request.notifications.GetNumberOfUnreadNotificationsRequest;
import com.ixraria.shapelink.logic.service.ShapeLinkManager;
import com.ixraria.shapelink.logic.service.ShapeLinkService;
import com.ixraria.shapelink.ui.diary.ImportCompleteDialog;
import com.ixraria.shapelink.ui.settings.SettingsActivity;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.twiik.twiikapp.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Mixes static helpers with a few instance members; instance() is the only way to get an object,
 * because the constructor is private.
 */
public class Utilities {

    // Notifications
    public static final String FROM_DEEPLINK = "from_deeplink";
    public static final String PATH = "path";
    public static final String FROM_NOTIFICATION = "from_notification";
    public static final String NOTIFICATION_MESSAGE = "notification_message";
    public static final String ID = "notification_id";
    public static final String PUSH_NOTIFICATIONS = "pushNotifications";
    /**
     * Also used below as SharedPreferences keys: checkForNotifications stores the unread
     * notification and new message counts under these two names.
     */
    public static final String UNREAD_NOTIFICATIONS = "unreadNotifications";
    public static final String NEW_MESSAGES = "messageCount";
    public static final String NOTIFICATION_DELETED_ACTION = "DELETE_ACTION";
    public static final String STOP_MEDIA = "stopmedia";
    public static final String TASK = "task";
    private static final String NOTIFICATION_CHANNEL_ID = "channel_twiik";

    // Workout
    private static final List<Integer> priority = new ArrayList<>();
    /**
     * Parses ISO 8601 date-times with a zone offset and no fractional seconds; timeAgoString tries
     * it before its space-separated fallback pattern.
     */
    private static DateTimeFormatter dateTimeFormatter = ISODateTimeFormat.dateTimeNoMillis();

    // Picasso
    private Picasso picasso;

    // Held objects
    private static Utilities instance;

    // Utilities has static methods as well as non-static methods
    private Utilities () {
        // Sort order of measurement types
        priority.add(1);
        // Measurement type codes in display order, continuing after 1; sortMeasurements ranks a
        // type by its index here. The list is static and filled only in this constructor, so it is
        // populated once, when instance() first builds the object.
        priority.add(15);
        priority.add(16);
        priority.add(3);
        priority.add(13);
        priority.add(4);
        priority.add(10);
        priority.add(8);
        priority.add(12);
        priority.add(2);
        priority.add(5);
        priority.add(17);
        priority.add(9);
        priority.add(6);
        priority.add(11);
        priority.add(7);
        priority.add(14);

        // Keeps the locale's other symbols but forces '.' as the decimal separator, so a
        // DecimalFormat given these symbols prints 2.5 even in locales that use a comma.
        decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
    }

    /**
     * Creates the single object on first call and returns the same one afterwards.
     */
    public static Utilities instance() {
        if (instance == null) {
            instance = new Utilities();
        }
        return instance;
    }

    /**
     * Returned as the same object by getDecimalFormatSymbols, so a change made through one caller
     * is seen by every later caller.
     */
    private DecimalFormatSymbols decimalFormatSymbols;

    /* Get a list of representations and sort them based on the priority of their types. */
    public void sortMeasurements(List<Model> notations, final String type) {
        // Sorts the list in place by the position of each model's type code in priority. A code
        // not in the list gets index -1 and sorts before all known codes; a missing field reads as
        // 0, which is also absent, so it sorts first too. Example: types [4, 1, 15] map to indexes
        // [5, 0, 1] and end up ordered 1, 15, 4. Collections.sort is stable, so equal types keep
        // their input order.
        Collections.sort(notations, new Comparator<Model>() {
            @Override
            public int compare(Model notation1, Model notation2) {
                int t1 = notation1.getInt(type, 0);
                int t2 = notation2.getInt(type, 0);

                return Ints.compare(priority.indexOf(t1), priority.indexOf(t2));
            }
        });
    }

    public DecimalFormatSymbols getDecimalFormatSymbols() {
        return decimalFormatSymbols;
    }

    // Shows a toast if the network is not available.
    public static boolean toastOffline(Context context, int strid) {
        // Returns true after showing the toast when the service's checker reports no network, so a
        // caller can stop early; returns false and shows nothing when online.
        // ShapeLinkService.instance must already be set.
        if (!ShapeLinkService.instance.getNetworkStateChecker().isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(strid), Toast.LENGTH_SHORT).show();

            return true;
        }

        return false;
    }

    // Decodes the image downsampled by 8
    public static Bitmap blurImage(Context c, int resId) {
        // inSampleSize 8 keeps one pixel in eight along each side, so an 800x640 resource decodes
        // as 100x80, a 64th of the pixels. No filter is applied beyond this downsampling.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8;
        return BitmapFactory.decodeResource(c.getResources(), resId, options);
    }

    // Returns the maximum image size.
    public int[] getMaxImageSize(Bitmap bitmap, Resources res) {
        // Fits against the full screen width, with no padding.
        return getMaxImageSize(bitmap, res, 0);
    }
    /**
     * Scales the bitmap as large as it can go on screen without passing either side, keeping its
     * aspect ratio; padding is subtracted from the width only. Result is {width, height} in
     * pixels. Example: a 1000x500 bitmap on a 1080x1920 screen with padding 40 gives maxWidth
     * 1040, widthScale 1.04 and heightScale 3.84, so scale 1.04 and {1040, 520}. Small bitmaps are
     * scaled up as well as down.
     */
    public int[] getMaxImageSize(Bitmap bitmap, Resources res, int padding) {
        int[] sizes = new int[2];

        DisplayMetrics display = res.getDisplayMetrics();
        int maxHeight = display.heightPixels;
        int maxWidth = display.widthPixels;

        maxWidth = maxWidth - padding;

        // Use the smaller scale so the image fits in both dimensions
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        float widthScale = maxWidth / width;
        float heightScale = maxHeight / height;
        float scale = widthScale < heightScale ? widthScale : heightScale;

        int newHeight = (int) (height * scale);
        int newWidth = (int) (width * scale);
        sizes[0] = newWidth;
        sizes[1] = newHeight;

        return sizes;
    }

    /**
     * Loads the image asynchronously and, once it arrives, sizes the view with getMaxImageSize and
     * a 10 px bottom margin. The view is given LinearLayout params, so its parent needs to be a
     * LinearLayout. The Picasso instance comes from the first context passed here or to niceLoad
     * and is reused after that. The placeholder and failure callbacks are empty, so a failed load
     * leaves the view unchanged.
     */
    @SuppressWarnings("deprecation")
    public void loadAndFitScreen(final Context context, final String link, final ImageView view, final int padding) {
        if (picasso == null) {
            picasso = Picasso.with(context);
        }
        final Target target;
        target = new Target() {

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                int sizes[] = getMaxImageSize(bitmap, context.getResources(), padding);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizes[0], sizes[1]);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                params.setMargins(0, 0, 0, 10);
                view.setLayoutParams(params);
                view.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable placeHolderDrawable) {
            }
        };
        // The loader holds the target weakly: the view keeps it until the image has come
        view.setTag(target);
        picasso.load(link).into(target);
    }

    // Loads and fits the screen
    public void loadAndFitScreen(final Context context, final String link, final ImageView view) {
        // Same as the padded overload with zero padding.
        loadAndFitScreen(context, link, view, 0);
    }

    //Picasso with facebook fix
    public RequestCreator niceLoad(Context context, String link) {
        // Creates the shared Picasso on first use. When context is null, the loader must already
        // exist from an earlier call, since load is called on it either way. Plain http links to
        // graph.facebook.com are switched to https; other links pass unchanged, and a null link
        // goes to load as is.
        if (context != null && picasso == null) {
            picasso = Picasso.with(context);
        }
        if(link != null){
            link = link.startsWith("http://graph.facebook.com") ? link.replace("http://", "https://") : link;
        }
        return picasso.load(link);
    }

    // Hides the soft keyboard
    public void hideSoftKeyboard(Activity activity) {
        // Closes the keyboard through the window token of the focused view; when nothing has focus
        // there is no token, so the call does nothing.
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    // Return a convenient Holder type instead of a View in case it doesn't exist
    public static Holder hold(View view, int layout, ViewGroup parent, LayoutInflater inflater, int ... ids) {
        // If no view provided, create it
        if(view == null) {
            // Only a null view is inflated and tagged with a new Holder holding the listed child
            // views. A recycled view is returned with the Holder already in its tag, so every view
            // passed back in must have come from this method. Inflating against parent without
            // attaching gives the right layout params while leaving the adapter to add the view.
            view = inflater.inflate(layout, parent, false);
            Holder holder = new Holder(view, ids.length);

            for(int id : ids)
                holder.put(id, view.findViewById(id));

            // Tag view with holder
            view.setTag(holder);
        }

        // Return the holder
        return (Holder)view.getTag();
    }

    /**
     * Sets relative text such as a count of minutes followed by ago; see timeAgoString for the
     * accepted string formats.
     */
    public static void timeAgo(Context context, TextView view, String dateString) {
        view.setText(timeAgoString(context, dateString, false));
    }

    public static void timeAgo(Context context, TextView view, DateTime dateTime) {
        view.setText(timeAgoString(context, dateTime, false));
    }

    /**
     * Day-level variant: the string must be a yyyy-MM-dd date, and recent dates show Today or
     * Yesterday instead of a count.
     */
    public static void daysAgo(Context context, TextView view, String dateString) {
        view.setText(timeAgoString(context, dateString, true));
    }

    public static void daysAgo(Context context, TextView view, DateTime dateTime) {
        view.setText(timeAgoString(context, dateTime, true));
    }

    /**
     * Returns an empty string for null input. With daysOnly the text must match yyyy-MM-dd.
     * Otherwise it tries the ISO format and, on any failure, the yyyy-MM-dd HH:mm:ss pattern; if
     * that also fails, its exception reaches the caller.
     */
    public static String timeAgoString(Context context, String dateString, boolean daysOnly) {
        if(dateString != null) {
            DateTime dateTime;
            if (daysOnly) {
                dateTime = DateTimeFormat.forPattern("yyyy-MM-dd").parseDateTime(dateString);
            } else {
                try {
                    dateTime = dateTimeFormatter.parseDateTime(dateString);
                } catch (Exception e) {
                    dateTime = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(dateString);
                }
            }
            return timeAgoString(context, dateTime, daysOnly);
        }
        return "";
    }
    /**
     * Measures the gap to now in days and time fields only, since dayTime has no years or months,
     * so a date 400 days back gives getDays() 400. Over 365 days prints month, day and year; over
     * one day prints month and day; otherwise daysOnly picks Today or Yesterday and the default
     * prints the largest non-zero unit followed by ago.
     */
    private static String timeAgoString(Context context, DateTime dateTime, boolean daysOnly) {
        Resources r = context.getResources();
        Period p = new Period(dateTime, DateTime.now(), PeriodType.dayTime());
        StringBuilder sb = new StringBuilder();

        if(p.getDays() > 365) {
            sb.append(dateTime.toString("MMMM dd yyyy"));
        } else if(p.getDays() > 1) {
            sb.append(dateTime.toString("MMMM dd"));
        } else if(daysOnly) {
            // Only the day of month is compared. A time 0 or 1 days back with the same day number
            // gives Today, anything else Yesterday. Example: 23:00 the previous evening, seen at
            // 08:00, has getDays() 0 but a different day number, so it shows Yesterday.
            if (dateTime.get(DateTimeFieldType.dayOfMonth()) == DateTime.now().get(DateTimeFieldType.dayOfMonth())) {
                sb.append(context.getString(R.string.Today));
            } else {
                sb.append(context.getString(R.string.Yesterday));
            }
        } else {
            // The && chain stops at the first field that appends, so a single unit is printed.
            // Example: 0 days, 3 hours, 20 minutes gives 3 and the lowercased hours plural, then
            // ago. Seconds append even at zero, so a time at or after now gives 0 seconds ago.
            if (!handlePeriodField(r, sb, p.getDays(), R.plurals.days)
                    && !handlePeriodField(r, sb, p.getHours(), R.plurals.hours)
                    && !handlePeriodField(r, sb, p.getMinutes(), R.plurals.minutes)) {
                handlePeriodField(r, sb, p.getSeconds(), R.plurals.seconds);
            }
            sb.append(" ");
            sb.append(r.getString(R.string.ago));
        }

        return sb.toString();
    }

    /**
     * Appends the value, a space and its lowercased plural, returning true when the value is
     * positive, and for seconds whatever the value, so the chain never ends empty. Negative
     * values, as a future date produces, are clamped to 0 first and so are skipped.
     */
    private static boolean handlePeriodField(Resources r, StringBuilder sb, int value, int pluralId) {
        value = Math.max(0, value);

        if(value > 0 || pluralId == R.plurals.seconds) {
            sb.append(value);
            sb.append(" ");
            String s = r.getQuantityString(pluralId, value);
            sb.append(s.toLowerCase());
            return true;
        }

        return false;
    }

    /**
     * ALWAYS_EXPIRED makes RoboSpice treat any cached result as stale, so the counts come from the
     * server. On success both counts are committed to the service preferences under
     * UNREAD_NOTIFICATIONS and NEW_MESSAGES; on failure the stored counts stay as they were.
     */
    public void checkForNotifications(ShapeLinkManager manager) {
        GetNumberOfUnreadNotificationsRequest nr = new GetNumberOfUnreadNotificationsRequest();
        nr.setExpire(DurationInMillis.ALWAYS_EXPIRED);

        manager.loadOnce(nr, new ModelListener() {
            @Override
            public void onRequestSuccess(Model model) {

                Integer numberOfUnreadNotifications = model.getInt("new_notifications_count");
                Integer messagesCount = model.getInt("new_messages_count");
                Log.out("mess: messagesCount = "+messagesCount);
                Log.out("mess: numberOfUnreadNotifications = "+numberOfUnreadNotifications);

                SharedPreferences.Editor preferenceEditor = ShapeLinkService.getPreferences().edit();
                preferenceEditor.putInt(Utilities.UNREAD_NOTIFICATIONS, numberOfUnreadNotifications);
                preferenceEditor.putInt(Utilities.NEW_MESSAGES, messagesCount);
                preferenceEditor.commit();

            }

            @Override
            public void onRequestFailure(SpiceException exception) {
                exception.printStackTrace();
            }
        });
    }

    /**
     * Copies the source into a new ARGB_8888 bitmap and leaves everything outside a centered
     * circle transparent: the circle is drawn first, then SRC_IN keeps source pixels only where
     * the circle has alpha. The radius is half the width, so a 200x200 source gives radius 100 at
     * (100, 100); for a non-square source the circle follows the width. The source is recycled, so
     * callers must not draw it afterwards.
     */
    public static Bitmap transformToCircle(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(source.getWidth() / 2, source.getHeight() / 2, source.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);
        source.recycle();
        return output;
    }

    /**
     * Converts value from dp to pixels for the current screen density: 16 at density 2.0 returns
     * 32.0.
     */
    public static float getValueInDp(Resources resources, int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.getDisplayMetrics());
    }

    /**
     * Looks up a drawable named workout_bg_ plus the workout id; getIdentifier returns 0 when none
     * exists, and a fixed background is then chosen by workout type, with workout_bg_43 for
     * unknown or null types. Example: id 7 with no workout_bg_7 and type strength gives
     * workout_bg_55.
     */
    public static int getWorkoutBgImageId(Activity activity, String workout_id, String workout_type) {
        String drw = "workout_bg_" + workout_id;
        int id = activity.getResources().getIdentifier(drw, "drawable", activity.getPackageName());
        if (id == 0) {// no drawable for this workout id, fall back by type
            if (workout_type != null) {
                switch (workout_type) {
                    case "cardio":
                        id = R.drawable.workout_bg_2;
                        break;
                    case "cardiogym":
                        id = R.drawable.workout_bg_29;
                        break;
                    case "strength":
                        id = R.drawable.workout_bg_55;
                        break;
                    default:
                        id = R.drawable.workout_bg_43;
                }
            } else {
                id = R.drawable.workout_bg_43;
            }
        }
        return id;
    }

    /**
     * Every circle gets the same dark gradient background.
     */
    public static void setWorkoutCircleColor(View circle) {
        circle.setBackgroundResource(R.drawable.round_dark_gradient);
    }

    /**
     * Expands laps into a flat sequence: exercise and rest entries are kept, a lap's
     * data.lap_order is appended iterations times, and any other type is dropped. Example: [A,
     * lap{iterations 2, order [B, rest]}] gives [A, B, rest, B, rest]. Laps nested inside
     * lap_order are not expanded again. Each entry needs a type, since switching on a null string
     * throws.
     */
    public static List<Model> flattenWorkoutOrders(List<Model> workout_orders) {
        List<Model> orders = new ArrayList<>();
        for (Model notation : workout_orders) {
            switch (notation.getString("type")) {
                default:
                    break;
                case "exercise":
                case "rest":
                    orders.add(notation);
                    break;
                case "lap":
                    Model lap = notation.getModel("data");
                    int iterations = lap.getInt("iterations");
                    for (int i = 0; i < iterations; i++)
                        orders.addAll(lap.getModelList("lap_order"));
                    break;
            }
        }
        return orders;
    }

    /**
     * Linear search by id, returning the first match or null. Every exercise needs a non-null id,
     * because equals is called on it.
     */
    public static Model getExercise(String exerciseId, List<Model> exercises) {
        for (Model exercise : exercises) {
            if (exercise.getString("id").equals(exerciseId))
                return exercise;
        }
        return null;
    }

    public static void showSaveBanner(Activity activity, final BannerClose bannerClose) {

            // The listener is called straight away; no banner view is created here.
            bannerClose.onBannerClose();
    }

    /**
     * Reads the values now but builds the bars in a posted Runnable, so graphContainer has been
     * laid out and getHeight() returns its real height. Old bars are removed first, so repeated
     * calls replace the graph. Each bar is container height times value over max_week: a 300 px
     * container, max_week 10 and value 4 give a 120 px bar.
     */
    public static void handleWeekGraph(final LayoutInflater inflater, final ViewGroup graphContainer, Model graph, int barBackground) {
        final float max_week = graph.getFloat("max_week", .0f);
        final List<Model> weeks = graph.getModelList("weeks");
        graphContainer.post(new Runnable() {
            @Override
            public void run() {
                graphContainer.removeAllViews();
                float thisMax_week = max_week;

                for (Model week : weeks) {
                    View item = inflater.inflate(R.layout.statistics_workout_item_bar, graphContainer, false);

                    int maxHeight = graphContainer.getHeight();
                    float value = week.getFloat("value", .0f);

                    View bar = item.findViewById(R.id.bar);
                    bar.setBackgroundResource(barBackground);
                    bar.getLayoutParams().height = (int) (maxHeight * (value / thisMax_week));
                    graphContainer.addView(item);
                }
            }
        });
    }

    /**
     * Shows the filled heart when liked and the empty one otherwise; context is not read.
     */
    public static void setPeppButton(Context context, boolean liked, ImageView img) {

        if (!liked){
            img.setImageResource(R.drawable.heart_empty_colored);
        } else {
            img.setImageResource(R.drawable.heart_filled_colored);
        }
    }

    /**
     * Shows the first liker's name in mainText and the count of the other likers in showMoreText.
     * The name is first name, a space and last name, falling back to the username only when both
     * are empty; a first name with no last name keeps a trailing space. The resource is chosen by
     * the total while its argument is total minus one: 3 likes pick the other form with 2.
     */
    public static void setPeppText(Context context, List<Model> pepps, TextView showMoreText, TextView mainText) {
        int pepps_size = pepps.size();
        if(pepps_size > 0) {
            showMoreText.setVisibility(View.VISIBLE);
            Model pep = pepps.get(0);
            Model user = pep.getModel("user");
            String firstname = user.getString("first_name");
            String lastname = user.getString("last_name");
            String fullname = "";
            if(firstname != null && firstname.length() != 0)
                fullname = fullname + firstname + " ";
            if(lastname != null)
                fullname = fullname + lastname;
            if(fullname.length() == 0)
                fullname = user.getString("username");

            int resid;
            if(pepps_size == 1)
                resid = R.string.and_x_others_likes_this_1;
            else if (pepps_size == 2)
                resid = R.string.and_x_others_likes_this_2;
            else
                resid = R.string.and_x_others_likes_this_other;

            showMoreText.setText(context.getString(resid, pepps_size - 1));//the first liker's name is shown separately
            mainText.setText(fullname + " ");
        } else {
            // INVISIBLE hides the count text but keeps its space in the layout.
            showMoreText.setVisibility(View.INVISIBLE);
            mainText.setText(R.string.No_likes);
        }
    }

    // Fills the view group with the adapter's views and keeps it in sync with the adapter.
    public static void bindViewGroupToAdapter(final ListAdapter adapter, final ViewGroup viewGroup){
        // Each change clears the group and asks the adapter for fresh views with no convert view,
        // so every row is rebuilt. The direct onChanged call below fills the group right away;
        // later rebuilds come from the adapter's change notifications.
        DataSetObserver observer =  new DataSetObserver(){
            @Override
            public void onChanged() {
                viewGroup.removeAllViews();

                View view;
                for (int i = 0; i < adapter.getCount(); i++) {
                    view = adapter.getView(i, null, viewGroup);
                    viewGroup.addView(view);
                }
            }
        };
        adapter.registerDataSetObserver(observer);
        observer.onChanged();
    }

    // Loads the user's preferences into the shared preferences
    public static void loadPreferences(ShapeLinkManager manager, String token, final Activity activity) {
        // Same as the full version without a listener.
        loadPreferences(manager, token, activity, null);
    }
    /**
     * Refreshes the user from the server, marks them logged in and copies their preference entries
     * into the default shared preferences: the three listed settings keys as booleans, false when
     * missing, and every other key as a string. Names and email are added, with a null birth date
     * stored as an empty string. The webview token is written to both the default and the service
     * preferences. The optional listener is told only after both editors have committed.
     */
    public static void loadPreferences(ShapeLinkManager manager, String token, final Activity activity, final ToastingModelListener modelListener) {
        manager.refresh(new GetUserRequest(null, token), new ModelListener() {
            @Override
            public void onRequestSuccess(Model userModel) {
                Model user = userModel.getModel("user");
                Model preferenceModel = user.getModel("preferences");
                ShapeLinkService.setLoggedIn(user);

                SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();

                for (String key : preferenceModel.keySet()) {
                    if (key.equals(SettingsActivity.SHOW_PROFILE) ||
                            key.equals(SettingsActivity.NOTIFICATION_EMAILS) ||
                            key.equals(SettingsActivity.ANDROID_NOTIFICATIONS)) {

                        // Boolean preferences
                        preferenceEditor.putBoolean(key, preferenceModel.getBoolean(key, false));
                    } else {

                        // String preferences
                        preferenceEditor.putString(key,preferenceModel.getString(key));
                    }
                }

                preferenceEditor.putString("firstname", user.getString("firstname"));
                preferenceEditor.putString("lastname", user.getString("lastname"));
                preferenceEditor.putString("email", user.getString("email"));

                String birthdate = user.getString("birth_date");
                preferenceEditor.putString("birth_date", birthdate == null ? "" : birthdate);

                String webview_token = preferenceModel.getString("webview_token");
                preferenceEditor.putString("webview_token", webview_token);

                SharedPreferences.Editor servicePreferenceEditor = ShapeLinkService.getPreferences(activity).edit();
                servicePreferenceEditor.putString("webview_token", webview_token).commit();

                preferenceEditor.commit();

                if (modelListener != null)
                    modelListener.onRequestSuccess(userModel);
            }

            @Override
            public void onRequestFailure(SpiceException exception) {
                if (modelListener != null)
                    modelListener.onRequestFailure(exception);
            }
        });
    }

    // Returns the display names of the chosen units
    public static Model getUnits(Context context) {

        // Maps stored unit codes to localized display labels under the three setting keys; a
        // stored code outside the known ones gives a null entry. An absent preference starts from
        // the localized metric label and then goes through the same code comparisons. A
        // NullPointerException thrown anywhere above returns the raw metric codes cm, km and kg
        // instead of labels.
        try {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            String distanceUnit = preferences.getString(SettingsActivity.UNIT_DISTANCE, context.getString(R.string.km));
            String weightUnit = preferences.getString(SettingsActivity.UNIT_WEIGHT, context.getString(R.string.kg));
            String measureUnit = preferences.getString(SettingsActivity.UNIT_MEASURES, context.getString(R.string.cm));

            Model units = new Model();

            if ("miles".equals(distanceUnit)) {
                distanceUnit = context.getString(R.string.miles);
            } else if ("km".equals(distanceUnit)) {
                distanceUnit = context.getString(R.string.km);
            } else {
                distanceUnit = null;
            }

            if ("inch".equals(measureUnit)) {
                measureUnit = context.getString(R.string.inches);
            } else if ("cm".equals(measureUnit)) {
                measureUnit = context.getString(R.string.cm);
            } else {
                measureUnit = null;
            }

            if ("kg".equals(weightUnit)) {
                weightUnit = context.getString(R.string.kg);
            } else if ("lbs".equals(weightUnit)) {
                weightUnit = context.getString(R.string.pounds);
            } else if ("stones".equals(weightUnit)) {
                weightUnit = context.getString(R.string.stones);
            } else {
                weightUnit = null;
            }

            units.put(SettingsActivity.UNIT_MEASURES, measureUnit);
            units.put(SettingsActivity.UNIT_DISTANCE, distanceUnit);
            units.put(SettingsActivity.UNIT_WEIGHT, weightUnit);
            return units;

        } catch (NullPointerException exception){
            Model units = new Model();

            units.put(SettingsActivity.UNIT_MEASURES, "cm");
            units.put(SettingsActivity.UNIT_DISTANCE, "km");
            units.put(SettingsActivity.UNIT_WEIGHT, "kg");
            return units;
        }
    }

    // Converts a unit to a displayable value.
    public static Model convertUnitForDisplay(Context activity, float value, String type) {
        // Returns a Model with value and unit for display. With no context the value comes back
        // unchanged, with type as its unit. Otherwise the metric value is converted to the user's
        // unit: 10 km with miles selected gives about 6.214 and the miles label. An unknown type
        // or stored code leaves the Model empty.
        Model unit = new Model();
        if (activity == null) {
            unit.put("value", value);
            unit.put("unit", type);
            return unit;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        String distanceUnit = preferences.getString(SettingsActivity.UNIT_DISTANCE, activity.getString(R.string.km));
        String weightUnit = preferences.getString(SettingsActivity.UNIT_WEIGHT, activity.getString(R.string.kg));
        String measureUnit = preferences.getString(SettingsActivity.UNIT_MEASURES, activity.getString(R.string.cm));

        if (SettingsActivity.UNIT_DISTANCE.equals(type)) {
            if ("miles".equals(distanceUnit)) {
                unit.put("value", convertKmToMiles(value));
                unit.put("unit", activity.getString(R.string.miles));
            } else if ("km".equals(distanceUnit)) {
                unit.put("unit", activity.getString(R.string.km));
                unit.put("value", value);
            }
        } else if (SettingsActivity.UNIT_MEASURES.equals(type)) {
            if ("inch".equals(measureUnit)) {
                unit.put("unit", activity.getString(R.string.inches));
                unit.put("value", convertCmToInch(value));
            } else if ("cm".equals(measureUnit)) {
                unit.put("unit", activity.getString(R.string.cm));
                unit.put("value", value);
            }
        } else if (SettingsActivity.UNIT_WEIGHT.equals(type)) {
            if ("kg".equals(weightUnit)) {
                unit.put("unit", activity.getString(R.string.kg));
                unit.put("value", value);
            } else if ("lbs".equals(weightUnit)) {
                unit.put("unit", activity.getString(R.string.pounds));
                unit.put("value", convertKgToLbs(value));
            } else if ("stones".equals(weightUnit)) {
                unit.put("unit", activity.getString(R.string.stones));
                unit.put("value", convertKgToSt(value));
            }
        }

        return unit;
    }

    // Converts a value in the user's units back to metric for the API.
    public static Model convertUnitForAPI(Context activity, float value, String type) {
        // Reverses convertUnitForDisplay: a value typed in the user's unit becomes metric, while
        // unit still names the user's unit. Example: 5 with miles selected gives 8.04672, and 14
        // with stones gives about 88.904. The context must be non-null. An unknown type or stored
        // code leaves the Model empty.
        Model unit = new Model();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        String distanceUnit = preferences.getString(SettingsActivity.UNIT_DISTANCE, activity.getString(R.string.km));
        String weightUnit = preferences.getString(SettingsActivity.UNIT_WEIGHT, activity.getString(R.string.kg));
        String measureUnit = preferences.getString(SettingsActivity.UNIT_MEASURES, activity.getString(R.string.cm));

        if (SettingsActivity.UNIT_DISTANCE.equals(type)) {
            if ("miles".equals(distanceUnit)) {
                unit.put("value", convertMilesToKm(value));
                unit.put("unit", activity.getString(R.string.miles));
            } else if ("km".equals(distanceUnit)) {
                unit.put("unit", activity.getString(R.string.km));
                unit.put("value", value);
            }
        } else if (SettingsActivity.UNIT_MEASURES.equals(type)) {
            if ("inch".equals(measureUnit)) {
                unit.put("unit", activity.getString(R.string.inches));
                unit.put("value", convertInchToCm(value));
            } else if ("cm".equals(measureUnit)) {
                unit.put("unit", activity.getString(R.string.cm));
                unit.put("value", value);
            }
        } else if (SettingsActivity.UNIT_WEIGHT.equals(type)) {
            if ("kg".equals(weightUnit)) {
                unit.put("unit", activity.getString(R.string.kg));
                unit.put("value", value);
            } else if ("lbs".equals(weightUnit)) {
                unit.put("unit", activity.getString(R.string.pounds));
                unit.put("value", convertLbsToKg(value));
            } else if ("stones".equals(weightUnit)) {
                unit.put("unit", activity.getString(R.string.stones));
                unit.put("value", convertStToKg(value));
            }
        }

        return unit;
    }

    // Can trigger imports and lets the activity know.
    public interface TriggerImportsNotifier {
        /**
         * Called by triggerImports after a successful run that imported at least one item.
         */
        public void onRefresh();
    }
    /**
     * Asks the server to run imports. In foreground mode a progress dialog stays up until the
     * request ends and failures are toasted; in background mode both are skipped.
     */
    public static void triggerImports(final ShapeLinkActivity activity, final boolean background, final TriggerImportsNotifier notifier) {
        final ProgressDialog progressDialog = background ? null : ProgressDialog.show(activity, "Importing", "Please wait...", true);

        activity.getShapeLinkManager().execute(new TriggerImportRequest(), new ModelListener() {
            @Override
            public void onRequestSuccess(Model triggerImportResult) {

                if(progressDialog != null)
                    progressDialog.dismiss();

                boolean importedSomething = false;

                List<Model> importsList = new ArrayList<>();

                // Sums the weight, step, nutrition and workout entries of each import location
                // into a summary row for the dialog; all four lists must be present. Example: 2
                // weight entries and 1 workout give locationData 3 and mark the run as having
                // imported something.
                for(Model locationModel : triggerImportResult.getModelList("import_locations")) {

                    List<Model> weightNotations = locationModel.getModelList("weight_notations");
                    List<Model> stepNotations = locationModel.getModelList("step_notations");
                    List<Model> nutritionNotations = locationModel.getModelList("nutrition_notations");
                    List<Model> workouts = locationModel.getModelList("workouts");

                    Model map = new Model();
                    map.put("location", locationModel.getString("name"));

                    int locationData = weightNotations.size() + stepNotations.size() + nutritionNotations.size() + workouts.size();
                    importedSomething = importedSomething || locationData > 0;

                    map.put("locationData", locationData);

                    importsList.add(map);
                }

                // A background run that found nothing ends silently; a foreground run shows the
                // summary even when it is empty.
                if(background && !importedSomething)
                    return;

                FragmentManager fragManager = activity.getSupportFragmentManager();
                if (fragManager != null) {
                    // show throws IllegalStateException when the activity's state has already been
                    // saved; it is logged, and the refresh below still runs.
                    try {
                        new ImportCompleteDialog().setResult(importsList).show(fragManager, null);
                    } catch(IllegalStateException e) {
                        Log.exception(e, "Tried to show import summary.");
                    }
                }

                if(importedSomething)
                    notifier.onRefresh();
            }

            @Override
            public void onRequestFailure(SpiceException exception) {

                if(progressDialog != null)
                    progressDialog.dismiss();

                if (!background)
                    Toast.makeText(activity, ":/ " + exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }

    // Called as a listener when a banner is closed.
    public interface BannerClose {
        /**
         * Callback passed to showSaveBanner.
         */
        public void onBannerClose();
    }

    /**
     * Scales only the alpha channel and keeps red, green and blue: alpha 128 with factor 0.5 gives
     * 64, and alpha 255 with factor 0.5 rounds 127.5 up to 128.
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    // Conversion methods

    private static float convertInchToCm(float inch) {
        // 2.54 cm per inch, the exact definition.
        return inch * 2.54F;
    }

    private static float convertCmToInch(float cm) {
        return cm / 2.54F;
    }

    private static float convertMilesToKm(float miles) {
        // 1.609344 km per international mile.
        return miles * 1.609344F;
    }

    private static float convertKmToMiles(float kilometers) {
        return kilometers / 1.609344F;
    }

    private static float convertLbsToKg(float pounds) {
        // 0.45359236 kg per pound.
        return pounds * 0.45359236F;
    }

    private static float convertKgToLbs(float kilogram) {
        return kilogram / 0.45359236F;
    }

    private static float convertStToKg(float stone) {
        // 6.350293 kg per stone, which is 14 pounds at float precision.
        return stone * 6.350293F;
    }

    private static float convertKgToSt(float kilogram) {
        return kilogram / 6.350293F;
    }
}
