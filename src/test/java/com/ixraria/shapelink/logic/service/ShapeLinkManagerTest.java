/*
 * Robolectric tests that drive a started ShapeLinkManager through its request paths: execute for
 * saves and deletes, and load, loadOnce and loadOnceOrExecute for reads. Requests answer on other
 * threads, so each test waits with TestHost.idleUntil until an Answers listener has heard the
 * outcome. The offline tests turn the shadowed network off and on. They check that saves and
 * deletes made without a network show in the day at once and reach the server after the sync.
 */
package com.ixraria.shapelink.logic.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.RequestAndListen;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.account.GetCoachesRequest;
import com.ixraria.shapelink.logic.request.account.GetUserRequest;
import com.ixraria.shapelink.logic.request.account.UpdatePreferencesRequest;
import com.ixraria.shapelink.logic.request.diary.DeleteNotationRequest;
import com.ixraria.shapelink.logic.request.diary.GetDayRequest;
import com.ixraria.shapelink.logic.request.diary.GetNotationRequest;
import com.ixraria.shapelink.logic.request.diary.GetNotationRequestV3;
import com.ixraria.shapelink.logic.request.diary.GetWorkoutRouteRequest;
import com.ixraria.shapelink.logic.request.diary.SaveNotationRequest;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.SpiceException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShapeLinkManagerTest {
    @Rule
    public final TestHost host = new TestHost();
    private ShapeLinkManager manager;

    /** Keeps what a request answered. */
    private static class Answers implements ModelListener {
        final List<Model> models = new ArrayList<>();
        final List<SpiceException> failures = new ArrayList<>();

        @Override
        public void onRequestSuccess(Model model) {
            models.add(model);
        }

        @Override
        public void onRequestFailure(SpiceException exception) {
            failures.add(exception);
        }

        /**
         * This throws when nothing has answered yet, so each test waits for an answer before
         * calling it.
         */
        Model last() {
            return models.get(models.size() - 1);
        }
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each test gets a freshly built and started manager; tearDown stops it again.
        manager = new ShapeLinkManager(app);
        manager.start(app);
    }

    @After
    public void tearDown() {
        manager.shouldStop();
    }

    @Test
    public void savedNotationIsReadBackByDayAndById() throws Exception {
        Answers saved = new Answers();
        manager.execute(new SaveNotationRequest(Model.of("notation_type", "weight", "date", "2020-02-01", "value", 70.5)), saved);
        // The id in the answer is the one the server gave the new notation.
        TestHost.idleUntil(() -> !saved.models.isEmpty());
        String id = saved.last().getString("id");

        Answers day = new Answers();
        // Both reads are issued before the wait, so they run side by side.
        manager.load(new GetDayRequest("2020-02-01"), day);
        Answers notation = new Answers();
        manager.load(new GetNotationRequest("weight", id), notation);
        TestHost.idleUntil(() -> !day.models.isEmpty() && !notation.models.isEmpty());

        List<Model> notations = day.last().getModelList("diarynotations");
        // The day holds exactly one notation, so the seed diary has none on this date.
        assertEquals(1, notations.size());
        assertEquals(id, notations.get(0).getString("id"));
        assertEquals(70.5f, notation.last().getFloat("value"), 0f);
        assertEquals("anna", notation.last().getModel("user").getString("username"));
    }

    @Test
    public void saveWithoutNetworkIsKeptAndSyncedWhenTheNetworkIsBack() throws Exception {
        // The network goes first, so the save below cannot reach the server.
        networkGone();
        Answers saved = new Answers();
        manager.execute(new SaveNotationRequest(Model.of("notation_type", "steps", "date", "2020-02-02", "value", 8000)), saved);
        Answers day = new Answers();
        manager.load(new GetDayRequest("2020-02-02"), day);
        TestHost.idleUntil(() -> !day.models.isEmpty());

        // Saved offline, the notation is answered at once with an id that starts with OFFLINE.
        assertTrue(saved.last().getString("id").startsWith(OfflineDataManager.OFFLINE));
        Model offline = day.last().getModelList("diarynotations").get(0);
        // The day load merges the offline entry into its answer.
        assertEquals(saved.last().getString("id"), offline.getString("id"));

        // The same day listener gets a second answer once the sync has run.
        networkBackUntil(() -> day.models.size() > 1);

        List<Model> synced = day.last().getModelList("diarynotations");
        assertEquals(1, synced.size());
        // After the sync the day holds one entry, not two. Its id is all digits, as given by the
        // server, and it replaces the offline one.
        assertTrue(synced.get(0).getString("id").matches("\\d+"));
        assertEquals(Integer.valueOf(8000), synced.get(0).getInt("value"));
    }

    @Test
    public void anOfflineEntryThatFailsToLoadIsPassedOverByTheDayAndTheSync() throws Exception {
        networkGone();
        Answers saved = new Answers();
        manager.execute(new SaveNotationRequest(Model.of("notation_type", "steps", "date", "2020-02-03", "value", 9000)), saved);
        CacheManager offline = OfflineDataManager.instance.getOfflineCacheManager();
        // entries that fail to load, until one of them comes first
        for (int i = 0; !offline.getAllCacheKeys(Model.class).get(0).toString().contains("broken"); i++) {
            offline.saveDataToCacheAndReturnData(Model.of("id", new Unreadable()), "v2_workout_steps_broken" + i);
        }
        Answers day = new Answers();
        manager.load(new GetDayRequest("2020-02-03"), day);
        TestHost.idleUntil(() -> !day.models.isEmpty());
        // The broken entries are skipped, and only the saved notation is listed.
        assertEquals("[" + saved.last().getString("id") + "]", ids(day.last()));

        // The sync must also get past the broken entries and replace the offline id with a server
        // one.
        networkBackUntil(() -> day.models.size() > 1 && ids(day.last()).matches("\\[\\d+]"));
        manager.clearOffline();
    }

    /** Written to the offline store, but fails to be read back. */
    private static class Unreadable implements Serializable {
        /**
         * Writing uses default serialization, but reading back always throws.
         */
        private void readObject(ObjectInputStream in) throws IOException {
            throw new IOException("unreadable");
        }
    }

    @Test
    public void deleteWithoutNetworkHidesTheNotationAndIsSyncedWhenTheNetworkIsBack() throws Exception {
        Answers day = new Answers();
        manager.load(new GetDayRequest("2020-01-02"), day);
        // The day is loaded while online, so the test has a real notation to delete.
        TestHost.idleUntil(() -> !day.models.isEmpty());
        networkGone();
        Answers deleted = new Answers();
        manager.execute(new DeleteNotationRequest(day.last().getModelList("diarynotations").get(0)), deleted);
        manager.load(new GetDayRequest("2020-01-02"), day);
        TestHost.idleUntil(() -> day.models.size() > 1);

        assertEquals("101", deleted.last().getString("id"));
        // Before the delete the day answered 101, 102 and 103; with 101 hidden, only the other two
        // remain.
        assertEquals("[102, 103]", ids(day.last()));
        networkBackUntil(() -> day.models.size() > 2);
        // The server's answer after the sync still lacks 101, so the delete reached it.
        assertEquals("[102, 103]", ids(day.last()));
    }

    @Test
    public void loadOnceServesTheCacheAndLoadOnceOrExecuteThenTheNetwork() throws Exception {
        Answers first = new Answers();
        manager.loadOnce(new RequestAndListen(new GetUserRequest(null, null), first));
        TestHost.idleUntil(() -> !first.models.isEmpty());
        Answers updated = new Answers();
        // This sets the user's length preference to "180" on the server.
        manager.execute(new UpdatePreferencesRequest(Model.of("preferences", Arrays.asList(Model.of("key", "length", "value", "180")))), updated);
        TestHost.idleUntil(() -> !updated.models.isEmpty());

        Answers cached = new Answers();
        manager.loadOnce(new GetUserRequest(null, null), cached);
        TestHost.idleUntil(() -> !cached.models.isEmpty());
        Answers fresh = new Answers();
        manager.loadOnceOrExecute(new RequestAndListen(new GetUserRequest(null, null), fresh));
        TestHost.idleUntil(() -> !fresh.models.isEmpty());

        // The cached user predates the update, so it has no length key.
        assertNull(cached.last().getModel("user").getModel("preferences").getString("length"));
        assertEquals("180", fresh.last().getModel("user").getModel("preferences").getString("length"));
    }

    @Test
    public void logoutForgetsTheTokenAndTheCache() throws Exception {
        Answers before = new Answers();
        manager.loadOnce(new GetCoachesRequest(), before);
        TestHost.idleUntil(() -> !before.models.isEmpty());

        manager.logoutAndGotoLogin();
        Answers after = new Answers();
        // A request issued before the logout has taken hold could still succeed. So each poll
        // issues another loadOnce while no failure has arrived yet.
        TestHost.idleUntil(() -> {
            if (after.failures.isEmpty()) {
                manager.loadOnce(new GetCoachesRequest(), after);
            }
            return !after.failures.isEmpty();
        });

        assertNull(ShapeLinkService.getGlobal("token"));
        // The failure carries the server's message as its cause, so loadOnce was no longer served
        // from the cache.
        assertEquals("Invalid token", after.failures.get(0).getCause().getMessage());
    }

    @Test
    public void workoutRouteComesAsLatitudeLongitudePairs() throws Exception {
        Answers route = new Answers();
        manager.loadOnce(new GetWorkoutRouteRequest("102"), route);
        TestHost.idleUntil(() -> !route.models.isEmpty());

        // The route is one flat array of alternating latitude and longitude: 8 values are 4
        // points, the first being 59.3293, 18.0686.
        double[] gps = (double[]) route.last().get("data_gps");
        assertEquals(8, gps.length);
        assertEquals(59.3293, gps[0], 1e-9);
        assertEquals(18.0686, gps[1], 1e-9);
    }

    @Test
    public void failedRequestReachesOnRequestFailure() throws Exception {
        Answers deleted = new Answers();
        manager.execute(new DeleteNotationRequest(Model.of("id", "999", "notation_type", "weight")), deleted);
        TestHost.idleUntil(() -> !deleted.failures.isEmpty());

        assertTrue(deleted.models.isEmpty());
        // The server's refusal of an unknown id arrives as the failure's cause.
        assertEquals("Incorrect notation id param", deleted.failures.get(0).getCause().getMessage());
    }

    @Test
    public void notationsArePagedUntilNextStartIsMinusOne() throws Exception {
        List<Integer> pageSizes = new ArrayList<>();
        int start = 0;
        while (start != -1) {
            Answers page = new Answers();
            manager.load(new GetNotationRequestV3(start, 3, null, "2020-01-31", false, null), page);
            TestHost.idleUntil(() -> !page.models.isEmpty());
            pageSizes.add(page.last().getModelList("diarynotations").size());
            // The -1 default also ends the loop when an answer has no next_start.
            start = page.last().getInt("next_start", -1);
        }
        // anna's seed diary holds eight notations that are not planned
        assertEquals("[3, 3, 2]", pageSizes.toString());
    }

    /**
     * Gives the day's notation ids as a string such as "[102, 103]", for one-line comparisons.
     */
    private static String ids(Model day) {
        List<String> ids = new ArrayList<>();
        for (Model notation : day.getModelList("diarynotations")) {
            ids.add(notation.getString("id"));
        }
        return ids.toString();
    }

    /** Tells that the network is gone until the sync thread has heard it, so that it syncs nothing before it is back. */
    private void networkGone() throws InterruptedException {
        TestHost.idleUntil(() -> {
            setNetwork(false);
            return OfflineDataManager.instance.waitingForNetwork;
        });
    }

    /** Tells that the network is back until done: the sync thread hears it only once it waits for it. */
    private void networkBackUntil(BooleanSupplier done) throws InterruptedException {
        TestHost.idleUntil(() -> {
            setNetwork(true);
            return done.getAsBoolean();
        });
    }

    private void setNetwork(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each NetworkInfo is marked connected or disconnected. The broadcast then tells the app's
        // receivers to check the network again.
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
