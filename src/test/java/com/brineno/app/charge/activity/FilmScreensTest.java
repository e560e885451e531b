/*
 * Robolectric tests drive the film screens (landing, genre or search list, details and teaser
 * player) against the local server held by StubServerRule. They check which intents the screens
 * start, which rows they build and which orders reach the server's "orders" table. Server replies
 * arrive asynchronously, so tests poll with StubServerRule.waitFor and run the main looper before
 * asserting. Tests that order something call logIn first, so requests carry a token that the
 * server issued itself.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.brineno.app.charge.G;
import com.brineno.app.charge.StubServerRule;
import com.irancell_charge.app.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class FilmScreensTest {

    /**
     * The rule's server issues the tokens, serves the file URLs and holds the orders table that
     * the tests read back.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Builds the extras that a genre list is opened with (from "genre", trending "2" and an empty
     * country), so MovieListActivity can be started straight on a genre without going through the
     * landing.
     */
    static Intent genre(String genre) {
        return new Intent().putExtra("from", "genre").putExtra("genre", genre).putExtra("trending", "2").putExtra("country", "");
    }

    /**
     * Reads txtName of row i; an index past the last row makes getChildAt return null and the call
     * fails with a NullPointerException.
     */
    static String rowName(LinearLayout rows, int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.txtName)).getText().toString();
    }

    /**
     * Uses the same preferences file that the login test sees filled on sign-in, with a token
     * issued by the server for this number; commit writes synchronously, so the next request
     * already sees the login.
     */
    void logIn() {
        G.context.getSharedPreferences("user_identifier_variable", 0).edit().putBoolean("is_login", true)
                .putString("token", stub.server.issueToken("09121234567")).putString("cellphone", "09121234567").commit();
    }

    /**
     * Runs the full create/start/resume setup, then blocks until layPleaseWait is GONE, which the
     * tests treat as the first load having been handled.
     */
    static <T extends android.app.Activity> T loaded(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        StubServerRule.waitFor(() -> activity.findViewById(R.id.layPleaseWait).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void theLandingOpensAGenreOrASearchAndRefusesAnEmptySearch() {
        MovieActivity activity = Robolectric.buildActivity(MovieActivity.class).setup().get();
        LinearLayout genres = activity.findViewById(R.id.layGenres);
        // The genre tile at index 2 is expected to start the list for "action".
        genres.getChildAt(2).performClick();
        // getNextStartedActivity removes the intent from the queue, so the null checked below
        // means the empty search started nothing new.
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals("genre", list.getStringExtra("from"));
        assertEquals("action", list.getStringExtra("genre"));

        // With edtSearch still empty, the search is refused with please_fill_all_blanks.
        activity.findViewById(R.id.btnSearch).performClick();
        assertEquals(activity.getString(R.string.please_fill_all_blanks), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("glass");
        activity.findViewById(R.id.btnSearch).performClick();
        assertEquals("glass", shadowOf(activity).getNextStartedActivity().getStringExtra("query"));
    }

    @Test
    public void theGenreListPagesOnScrollAndReordersByTab() throws Exception {
        MovieListActivity activity = loaded(MovieListActivity.class, genre("drama"));
        LinearLayout rows = activity.findViewById(R.id.layMain);
        // The first drama page holds two rows.
        assertEquals(2, rows.getChildCount());
        assertEquals("Tin Kites(2020)", rowName(rows, 0));

        // The tab already chosen keeps the paging where it was: the next scroll brings page 2.
        activity.findViewById(R.id.txtNewest).performClick();
        // scrollTo alone fires no listener here, so the hidden dispatchOnScrollChanged is called
        // by reflection to run the registered scroll listeners as a real scroll would.
        View scroll = activity.findViewById(R.id.scroll);
        scroll.scrollTo(0, 1000);
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        // Runs main-looper tasks posted with delays of up to two seconds, so a delayed page
        // request is made before the wait below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Two rows of page 1 plus one row of page 2 gives three.
        StubServerRule.waitFor(() -> rows.getChildCount() == 3);
        assertEquals("Paper Lantern(2016)", rowName(rows, 2));

        // The score tab reloads from page 1: two rows, with Paper Lantern now second and its
        // genres joined as one string.
        activity.findViewById(R.id.txtMovieScore).performClick();
        StubServerRule.waitFor(() -> rows.getChildCount() == 2);
        assertEquals("Paper Lantern(2016)", rowName(rows, 1));
        assertEquals("درام، خانوادگی", ((TextView) rows.getChildAt(1).findViewById(R.id.txtGenre)).getText().toString());

        // A page asked for by scrolling before the order changes is not added to the new list.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        // Lets the scroll's page request go out before the tab changes, so its reply can arrive
        // after the new list has been built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        activity.findViewById(R.id.txtPopular).performClick();
        StubServerRule.waitFor(() -> rows.getChildCount() >= 2);
        // The sleep and idle give a late page reply time to land; a count of exactly two proves it
        // was dropped rather than appended.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows.getChildCount());
        assertEquals("Glass River(2019)", rowName(rows, 1));
    }

    @Test
    public void aSearchListsMatchesOrSaysNothingWasFound() {
        MovieListActivity found = loaded(MovieListActivity.class, new Intent().putExtra("from", "search").putExtra("query", "glass"));
        assertEquals("Glass River(2019)", rowName(found.findViewById(R.id.layMain), 0));
        // The query "zzz" matches nothing, so only txtNotFoundFilm is shown.
        MovieListActivity none = loaded(MovieListActivity.class, new Intent().putExtra("from", "search").putExtra("query", "zzz"));
        assertEquals(View.VISIBLE, none.findViewById(R.id.txtNotFoundFilm).getVisibility());
    }

    @Test
    public void detailsAreShownAndWatchingNeedsALogin() {
        MovieDetailsActivity activity = loaded(MovieDetailsActivity.class, new Intent().putExtra("id", "101").putExtra("type", "movie"));
        assertEquals("Paper Lantern", ((TextView) activity.findViewById(R.id.txtName)).getText().toString());
        assertEquals("رضا نوری، مینا کاوه", ((TextView) activity.findViewById(R.id.txtCast)).getText().toString());
        // The pager holds a single page for this film.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pagerMovieDetails)).getAdapter().getCount());

        // With no login stored, watching starts LoginActivity and passes "movie" as
        // parent_activity.
        activity.findViewById(R.id.rlySeeMovie).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("movie", login.getStringExtra("parent_activity"));
    }

    @Test
    public void afterLoginTheCartOpensAndTheChosenQualityIsOrdered() throws Exception {
        ActivityController<MovieDetailsActivity> controller = Robolectric.buildActivity(MovieDetailsActivity.class,
                new Intent().putExtra("id", "101").putExtra("type", "movie")).setup();
        MovieDetailsActivity activity = controller.get();
        // The login is written after setup, then G.resumeAfterLogin and a pause/resume mimic
        // coming back from the login screen; the screen is expected to open the cart itself.
        logIn();
        G.resumeAfterLogin = true;
        controller.pause().resume();
        // The wait checks for layQuality because the latest dialog may not be the cart yet.
        StubServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.layQuality) != null);
        Dialog cart = ShadowDialog.getLatestDialog();
        LinearLayout qualities = cart.findViewById(R.id.layQuality);
        // The movie offers two qualities; the first child of the second quality row is the one
        // tapped.
        assertEquals(2, qualities.getChildCount());
        ((LinearLayout) qualities.getChildAt(1)).getChildAt(0).performClick();
        Button buy = cart.findViewById(R.id.btnUnderstand);
        assertEquals(activity.getString(R.string.free_download), buy.getText().toString());

        buy.performClick();
        // A one-element array lets the lambda store the intent, because captured locals must be
        // effectively final.
        Intent[] result = new Intent[1];
        StubServerRule.waitFor(() -> (result[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("Success", result[0].getStringExtra("status"));
        List<JSONObject> orders = stub.server.table("orders");
        // The order's cartItemId joins the film id with the chosen quality: 101 and sd give
        // "101-sd".
        assertEquals("101-sd", orders.get(orders.size() - 1).getString("cartItemId"));
        cart.findViewById(R.id.txtDialogClose).performClick();
        assertFalse(cart.isShowing());
    }

    @Test
    public void aSeriesEpisodeIsPickedBeforeItsCart() throws Exception {
        logIn();
        MovieDetailsActivity activity = loaded(MovieDetailsActivity.class, new Intent().putExtra("id", "201").putExtra("type", "series"));
        activity.findViewById(R.id.rlySeeMovie).performClick();
        // For a series, watching first opens an episode picker dialog instead of the cart.
        Dialog picker = ShadowDialog.getLatestDialog();
        LinearLayout episode = picker.findViewById(R.id.layEpisodeMain);
        StubServerRule.waitFor(() -> episode.getChildCount() == 1);
        episode.findViewById(R.id.btnUnderstand).performClick();
        StubServerRule.waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);
        List<JSONObject> orders = stub.server.table("orders");
        // The ordered product id is built from the series id and two further numbers, here
        // "201-1-1".
        assertEquals("201-1-1", orders.get(orders.size() - 1).getString("productId"));
    }

    @Test
    public void watchingWithNothingToChooseSaysSo() {
        logIn();
        MovieDetailsActivity series = loaded(MovieDetailsActivity.class, new Intent().putExtra("id", "999").putExtra("type", "series"));
        series.findViewById(R.id.rlySeeMovie).performClick();
        // Series 999 has nothing to pick, and the toast is already shown when the click returns.
        assertEquals(series.getString(R.string.prod_not_found_film), ShadowToast.getTextOfLatestToast());
        MovieDetailsActivity film = loaded(MovieDetailsActivity.class, new Intent().putExtra("id", "105").putExtra("type", "movie"));
        film.findViewById(R.id.rlySeeMovie).performClick();
        // Film 105's toast follows a server reply, so it is polled for instead of read at once.
        StubServerRule.waitFor(() -> film.getString(R.string.prod_no_product).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theSliderTimerStopsWithTheScreen() {
        ActivityController<MovieDetailsActivity> controller = Robolectric.buildActivity(MovieDetailsActivity.class,
                new Intent().putExtra("id", "999").putExtra("type", "movie")).setup();
        // Id 999 is not found; the toast shows that loading has finished before the timer is read.
        StubServerRule.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("فیلم مورد نظر پیدا نشد", ShadowToast.getTextOfLatestToast());
        // Reads the private sliderTimer field by reflection, because the test needs the Timer
        // object itself.
        Timer timer = ReflectionHelpers.getField(controller.get(), "sliderTimer");
        controller.pause().stop().destroy();
        try {
            // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled,
            // so reaching the AssertionError means destroy left it running.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 1);
            throw new AssertionError("timer still running");
        } catch (IllegalStateException cancelled) {
            // expected: the timer was cancelled
        }
    }

    @Test
    public void theTeaserIsPlayedFromItsUrl() throws Exception {
        String url = stub.server.url() + "/files/teaser-101.mp4";
        PlayTeaserActivity activity = Robolectric.buildActivity(PlayTeaserActivity.class,
                new Intent().putExtra("teaser_url", url)).setup().get();
        assertEquals(url, shadowOf((VideoView) activity.findViewById(R.id.videoView)).getVideoURIString());
        // Without a teaser_url extra, no URI is set on the VideoView.
        PlayTeaserActivity without = Robolectric.buildActivity(PlayTeaserActivity.class).setup().get();
        assertNull(shadowOf((VideoView) without.findViewById(R.id.videoView)).getVideoURIString());
    }
}
