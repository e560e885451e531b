/*
 * Shows one film or series loaded from a server and lets a logged-in user pick a quality option
 * and start a purchase. onCreate reads the id and type extras, binds the views and calls
 * requestDetails, which fills the detail views and starts a timed poster slider. Tapping the watch
 * area takes a film through requestCart to a purchase dialog built by buildPurchaseView. A series
 * goes through showSeasonPicker, then loadEpisodes, then requestCart for each chosen episode,
 * whose options buildEpisodePurchaseView draws inside the picker. The steps share the seasons map,
 * four parallel cart lists and the selected item and episode ids, and onResume picks the flow up
 * again after a login.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrSpinner;
import com.irancell_charge.app.R;

import app.charge.result.PurchaseResultActivity;

import app.dortaro.CustomDialogBuilder;
import app.dortaro.ErrorLogger;
import app.dortaro.PurchaseService;

import helper.ActivityHelper;

import network.HttpRequestBuilder;
import network.RequestCallback;

import adapter.ImageSliderAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The action bar fields used here (logoText, drawerIcon, backIcon, actionbarLogoLayout) and
 * setupActionBar and finishTopActivity are not declared in this class, so they come from
 * PurchaseResultActivity.
 */
public class MovieDetailsActivity extends PurchaseResultActivity {

    /**
     * movieType decides the whole flow: the value "series" switches to seasons and episodes, and
     * any other value is handled as a single film.
     */
    private String movieId;
    private String movieType;
    private TextView typeView;
    private TextView nameView;
    private TextView castView;
    private TextView moreView;
    private TextView lessView;
    private TextView scoreView;
    private TextView directorView;
    private TextView movieTimeView;
    private TextView aboutView;
    private TextView produceYearView;
    private LinearLayout pleaseWaitLayout;
    private LinearLayout connectionErrorLayout;
    private LinearLayout noInternetLayout;
    private Button tryAgainButton;
    private Button retryButton;
    private ScrollView scrollView;
    private ViewPager moviePager;
    private LinearLayout episodeLayout;
    private Timer sliderTimer;

    /**
     * Season label to episode array, held as a JSON string; it stays null until a series details
     * response succeeds, and showSeasonPicker checks for that.
     */
    private JSONObject seasons;
    /**
     * Parallel lists filled from one cart response, so index i of each list describes the same
     * cart item; a new response replaces all four together.
     */
    private ArrayList<String> cartIds;
    private ArrayList<String> fileSizes;
    private ArrayList<String> prices;
    private ArrayList<String> qualities;

    /**
     * Both values are in milliseconds and go to Timer.schedule: the first slide change comes after
     * 500 ms, then one every 5000 ms.
     */
    private final long sliderDelay = 500;
    private final long sliderPeriod = 5000;
    /**
     * Index of the next pager page to show; the update runnable wraps it back to 0 once it reaches
     * the adapter count.
     */
    private int slideIndex = 0;
    /**
     * An empty string means nothing is chosen; for a series, requestCart refuses to send while
     * selectedEpisodeId is still empty.
     */
    private String selectedItemId = "";
    private String selectedEpisodeId = "";

    /**
     * With no connection it swaps the wait layout for the no-internet layout. Online, it posts the
     * id and type and fills the screen from the reply. The retry and try-again buttons call this
     * method again and restore the wait layout first, so the spinner shows during each new
     * attempt.
     */
    private void requestDetails () {
        if(G.isOnline()) {
            // These lists get entries only on a successful parse; after an empty or failed reply
            // they stay empty and the slider below is built with no pages.
            final ArrayList<String> posters = new ArrayList<>();
            final ArrayList<String> captions = new ArrayList<>();
            HashMap<String,String> parameters = new HashMap<>();
            parameters.put("id",this.movieId);
            parameters.put("type",this.movieType);
            new HttpRequestBuilder()
                    .setContext(G.context)
                    .setUrl(G.getProtocol() + "://service.example/api/movie/getDetails")
                    .setMethod(Request.Method.POST)
                    .setMethod(Request.Method.POST)
                    .setParams(parameters)
                    .send(new RequestCallback() {
                        @Override
                        public void onFailure(int statusCode,String content) {
                            // A transport failure hides the spinner and shows the connection error
                            // layout; the try-again listener is set again on every failure,
                            // replacing the previous one.
                            ErrorLogger.log("MOVIE","movie details fail: " + content,G.logEnabled);
                            pleaseWaitLayout.setVisibility(View.GONE);
                            connectionErrorLayout.setVisibility(View.VISIBLE);
                            tryAgainButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    pleaseWaitLayout.setVisibility(View.VISIBLE);
                                    connectionErrorLayout.setVisibility(View.GONE);
                                    requestDetails();
                                }
                            });
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(JSONObject headerResponse, String content) {
                            ErrorLogger.log("MOVIE","movie details content: " + content,G.logEnabled);
                            // An empty body skips parsing but still falls through to the slider
                            // setup. A body without a "status" key does the same and leaves the
                            // wait layout on screen.
                            if (!content.equals("")) {
                                try {
                                    JSONObject response = new JSONObject(content);
                                    if(response.has("status")) {
                                        if (response.getString("status").equals("Success")) {
                                            scrollView.setVisibility(View.VISIBLE);
                                            pleaseWaitLayout.setVisibility(View.GONE);
                                            // The details sit under "movies" as one object. Every
                                            // getString here throws JSONException if its key is
                                            // missing, which lands in the catch block and shows
                                            // the error layout even though the scroll view may
                                            // already be visible.
                                            JSONObject movie = response.getJSONObject("movies");
                                            String id = movie.getString("id");
                                            String year = movie.getString("year");
                                            String rate = movie.getString("rate");
                                            String type = movie.getString("type");
                                            String title = movie.getString("title");
                                            String typeFa = movie.getString("typeFa");
                                            String poster = movie.getString("poster");
                                            String director = movie.getString("director");
                                            String backDrop = movie.getString("backDrop");
                                            String overView = movie.getString("overview");
                                            // Starts as the film label plus the title and is
                                            // replaced below when movieType is "series".
                                            String logoLabel = G.context.getString(R.string.film) + " - " + title;

                                            if(movieType.equals("series")) {
                                                logoLabel = G.context.getString(R.string.series) + " - " + title;
                                                // This local seasons shadows the field, which is why
                                                // the field is written through
                                                // MovieDetailsActivity.this. The field is replaced
                                                // by a fresh object on each load, so a retry does
                                                // not mix old seasons with new ones.
                                                JSONObject seasons = movie.getJSONObject("seasons");
                                                MovieDetailsActivity.this.seasons = new JSONObject();
                                                for(int i = 0; i < seasons.length(); i++) {
                                                    JSONArray episodes = seasons.getJSONArray(seasons.names().getString(i));
                                                    // Keys become the season labels from
                                                    // getSeasonTitle, and values are each episode array
                                                    // stored as a JSON string, which loadEpisodes parses
                                                    // again. Season names must be numeric strings for
                                                    // parseInt. Two seasons that map to the same label
                                                    // share one key, and the later put replaces the
                                                    // earlier.
                                                    MovieDetailsActivity.this.seasons.put(getSeasonTitle(Integer.parseInt(seasons.names().getString(i))),episodes.toString());
                                                }
                                            }

                                            logoText.setText(logoLabel);

                                            // Only the nameFa values are shown, joined with an
                                            // Arabic comma. For names A, B and C the result is "A،
                                            // B، C". If the first nameFa is empty the builder
                                            // stays empty, so the next name starts the string with
                                            // no leading separator.
                                            JSONArray casts = movie.getJSONArray("casts");
                                            StringBuilder actors = new StringBuilder();
                                            for(int i = 0; i < casts.length(); i++) {
                                                JSONObject cast = casts.getJSONObject(i);
                                                String name = cast.getString("name");
                                                String nameFa = cast.getString("nameFa");
                                                if(actors.toString().equals("")) {
                                                    actors = new StringBuilder(nameFa);
                                                }else {
                                                    actors.append("، ").append(nameFa);
                                                }
                                            }

                                            // Exactly one poster and one empty caption are added,
                                            // so after a successful load the slider adapter holds
                                            // a single page.
                                            posters.add(poster);
                                            captions.add("");
                                            nameView.setText(title);
                                            scoreView.setText(rate);
                                            typeView.setText(typeFa);
                                            // The running-time view is set to empty text on every
                                            // successful load.
                                            movieTimeView.setText("");
                                            produceYearView.setText(year);
                                            directorView.setText(director);
                                            castView.setText(actors.toString());
                                            aboutView.setText(overView);
                                            // The line count is only known after layout, so the
                                            // check is posted to the view's queue. With three or
                                            // fewer lines nothing is cut off, and the "more"
                                            // toggle is hidden; three matches the setMaxLines(3)
                                            // used by the "less" toggle.
                                            aboutView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    int lineCounts = aboutView.getLineCount();
                                                    if(lineCounts <= 3) {
                                                        moreView.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                        }else {
                                            // For a non-Success status the content area is still
                                            // revealed and the server's errorMessage is toasted;
                                            // if that key is missing, the catch block shows the
                                            // error layout instead.
                                            scrollView.setVisibility(View.VISIBLE);
                                            pleaseWaitLayout.setVisibility(View.GONE);
                                            String errorMessage = response.getString("errorMessage");
                                            Toast.makeText(G.context,errorMessage,Toast.LENGTH_LONG).show();
                                            ErrorLogger.log("MOVIE","movie details error: " + errorMessage,G.logEnabled);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ErrorLogger.logException("MOVIE","movie details exception: ",e,G.logEnabled);
                                    pleaseWaitLayout.setVisibility(View.GONE);
                                    connectionErrorLayout.setVisibility(View.VISIBLE);
                                    tryAgainButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            pleaseWaitLayout.setVisibility(View.VISIBLE);
                                            connectionErrorLayout.setVisibility(View.GONE);
                                            requestDetails();
                                        }
                                    });
                                }
                            }

                            // This runs on every success callback, including empty or unparsed
                            // bodies, so a slider and timer are always set up once a reply
                            // arrives.
                            final ImageSliderAdapter adapter = new ImageSliderAdapter(MovieDetailsActivity.this,posters,captions);
                            moviePager.setAdapter(adapter);
                            // The Handler takes the looper of the thread running this callback.
                            // The timer's own thread only posts update through it, so the pager is
                            // changed on that looper's thread.
                            final Handler handler = new Handler();
                            final Runnable update = new Runnable() {
                                @Override
                                public void run() {
                                    // With one poster, index 0 is shown and slideIndex becomes 1.
                                    // On the next tick 1 equals the count, so it resets to 0 and
                                    // page 0 is shown again. With zero pages, 0 equals 0 and
                                    // setCurrentItem(0) is called.
                                    if(slideIndex == adapter.getCount()) {
                                        slideIndex = 0;
                                    }
                                    moviePager.setCurrentItem(slideIndex++, true);
                                }
                            };
                            // Cancelling the previous timer keeps a retried request from leaving
                            // two timers advancing the same pager; onDestroy cancels the last one.
                            if (sliderTimer != null)
                                sliderTimer.cancel();
                            sliderTimer = new Timer();
                            sliderTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    handler.post(update);
                                }
                            },sliderDelay, sliderPeriod);
                            // The pager width is only known after the first layout pass, so the
                            // resize waits for it. The listener removes itself first so the resize
                            // runs once per registration.
                            moviePager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    try {
                                        moviePager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        int width = moviePager.getWidth();
                                        // The height is 5/4 of the width in integer math; for
                                        // example, a width of 800 px gives 800 * 5 / 4 = 1000 px.
                                        // The LinearLayout.LayoutParams assume the pager's parent
                                        // is a LinearLayout.
                                        int height = width * 5 / 4;
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,height);
                                        moviePager.setLayoutParams(params);
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                        ErrorLogger.logException("","image slider on global layout exception: ",e,G.logEnabled);
                                    }
                                }
                            });
                        }
                    });
        }else {
            // Offline case: no request is made, and the retry button re-enters this method, which
            // checks the connection again.
            pleaseWaitLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pleaseWaitLayout.setVisibility(View.VISIBLE);
                    noInternetLayout.setVisibility(View.GONE);
                    requestDetails();
                }
            });
        }
    }

    /**
     * Builds a non-cancelable dialog with a season spinner and an episode spinner. It rebinds the
     * episodeLayout field to this dialog's container, which buildEpisodePurchaseView later fills
     * with quality options.
     */
    private void showSeasonPicker() {
        // Without a successful series details load (or with no season in it) there is nothing
        // to pick, so the user is told so instead of the picker being built.
        if(this.seasons == null || this.seasons.length() == 0) {
            Toast.makeText(G.currentActivity,getResources().getString(R.string.prod_not_found_film),Toast.LENGTH_LONG).show();
            return;
        }
        CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(
                this,
                getApplicationContext()
        );
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(getResources().getString(R.string.select_episode));
        dialogBuilder.setHeaderColor(R.color.movie_red);
        dialogBuilder.setType("custom");
        View layout = G.inflater.inflate(R.layout.view_season_list,null);
        // episodeLayout has to be assigned before loadEpisodes runs, because loadEpisodes fires
        // requestCart, and its success path draws into this layout.
        episodeLayout = (LinearLayout)layout.findViewById(R.id.layEpisodeMain);
        ChrSpinner seasonSpinner = (ChrSpinner)layout.findViewById(R.id.chrSeasonSpinner);
        final ChrSpinner episodeSpinner = (ChrSpinner)layout.findViewById(R.id.chrEpisodeSpinner);
        ArrayList<String> seasonList = new ArrayList<>();
        // Season order in the spinner follows the key iteration order of the seasons JSONObject.
        Iterator<String> keys = this.seasons.keys();
        while (keys.hasNext()) {
            seasonList.add(keys.next());
        }
        // Requires seasons to have been filled by a successful details load with at least one
        // season, which the check at the top makes sure of.
        loadEpisodes(episodeSpinner,this.seasons,seasonList.get(0));
        // The season spinner gets its data after the first season's episodes are loaded, which has
        // already sent the cart request for that season's first episode.
        seasonSpinner.setChrData(seasonList);
        seasonSpinner.buildView();
        // Spinner positions index the same list that was handed to setChrData, so position maps
        // straight back to the season key.
        final ArrayList<String> finalSeasonList = seasonList;
        seasonSpinner.setOnChrItemClickListener(new ChrSpinner.OnChrItemClickListener() {
            @Override
            public void onChrItemClick(String id, String title, int position,int upPosition) {
                // Reads the seasons field at click time, so it uses whatever the latest details
                // load stored.
                loadEpisodes(episodeSpinner,seasons,finalSeasonList.get(position));
            }
        });
        dialogBuilder.setCustomView(layout);
        dialogBuilder.show();
    }

    /**
     * Film purchase dialog: one selectable row per cart item, with the first row preselected.
     * count is the cart length, which equals the size of each parallel list, because requestCart
     * fills them in the same loop.
     */
    private void buildPurchaseView(final int count) {
        CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(
                this,
                getApplicationContext()
        );
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(getResources().getString(R.string.see_movie));
        dialogBuilder.setHeaderColor(R.color.movie_red);
        dialogBuilder.setType("custom");
        View layout = G.inflater.inflate(R.layout.view_movie_purchase,null);
        final LinearLayout qualityLayout = (LinearLayout)layout.findViewById(R.id.layQuality);
        final Button purchaseButton = (Button)layout.findViewById(R.id.btnUnderstand);
        // Needs at least one cart item, because an empty cart makes get(0) throw; requestCart
        // reports an empty cart instead of calling this. The first option starts selected, and
        // its price string decides the button label the same way the click handler does.
        if(prices.get(0).equals("رایگان")) {
            purchaseButton.setText(getResources().getString(R.string.free_download));
        }else {
            purchaseButton.setText(getResources().getString(R.string.purchase));
        }
        purchaseButton.setBackgroundColor(getResources().getColor(R.color.dark_green));
        selectedItemId = cartIds.get(0);
        // Each row's view id is its index 0 to count-1, so the click handler can find every row
        // again with findViewById inside qualityLayout and repaint it.
        for(int i = 0; i < count; i++) {
            View quality = G.inflater.inflate(R.layout.view_quality,null);
            LinearLayout qualityContent = (LinearLayout)quality.findViewById(R.id.layQualityContent);
            if(i == 0) {
                qualityContent.setBackgroundColor(getResources().getColor(R.color.sky_blue));
            }else {
                qualityContent.setBackgroundColor(getResources().getColor(R.color.white));
            }
            TextView priceView = (TextView)quality.findViewById(R.id.txtPrice);
            TextView qualityView = (TextView)quality.findViewById(R.id.txtQuality);
            TextView fileVolume = (TextView)quality.findViewById(R.id.txtFileVolume);
            priceView.setText(prices.get(i));
            qualityView.setText(qualities.get(i));
            fileVolume.setText(fileSizes.get(i));
            // The tag packs the id and the price as "id,price"; for example "42,5000" splits back
            // into selectedItemId "42" and price "5000" in the handler.
            qualityContent.setTag(cartIds.get(i) + "," + prices.get(i));
            qualityContent.setId(i);
            qualityContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap selects that row's cart item, highlights only the row whose id matches
                    // the tapped view, and relabels the button from that row's price.
                    String[] cartInfo = ((String)view.getTag()).split(",");
                    selectedItemId = cartInfo[0];
                    for(int i = 0; i < count; i++) {
                        LinearLayout lay = (LinearLayout)qualityLayout.findViewById(i);
                        if(i == view.getId()) {
                            lay.setBackgroundColor(getResources().getColor(R.color.sky_blue));
                        }else {
                            lay.setBackgroundColor(getResources().getColor(R.color.white));
                        }
                    }
                    if(cartInfo[1].equals("رایگان")) {
                        purchaseButton.setText(getResources().getString(R.string.free_download));
                    }else {
                        purchaseButton.setText(getResources().getString(R.string.purchase));
                    }
                }
            });
            qualityLayout.addView(quality);
        }
        // Reads the phone from the "user_identifier_variable" preferences and the email from
        // G.preferences, each defaulting to an empty string. It then purchases the chosen cart
        // item for this film's id and type.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PurchaseService.PurchaseRequest request = new PurchaseService.PurchaseRequest();
                SharedPreferences userPrefs = G.context.getSharedPreferences("user_identifier_variable",MODE_PRIVATE);
                String mobileNumber = userPrefs.getString("cellphone","");
                String email = G.preferences.getString("email","");
                request.purchase(movieId,movieType,selectedItemId,mobileNumber,email,"");
            }
        });
        dialogBuilder.setCustomView(layout);
        dialogBuilder.show();
    }

    /**
     * setContentView has to come before the action bar setup and the findViewById calls. The
     * extras must be read before requestDetails, which sends movieId and movieType.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_details);
        PurchaseResultActivity.setupActionBar();
        finishTopActivity();
        // Either extra key with a non-null string value turns on shouldSaving, and then the whole
        // intent is handed to ActivityHelper.handleIntent.
        boolean shouldSaving = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("shouldSaving") != null || extras.getString("need_saving") != null) {
                shouldSaving = true;
            }
            // The type extra is required in practice: requestDetails's success path, the watch
            // click and onResume all call movieType.equals, so a null type throws.
            this.movieId = extras.getString("id");
            this.movieType = extras.getString("type");
        }
        if (shouldSaving) {
            ActivityHelper.handleIntent(G.context, this, getIntent());
        }
        // This is a child screen, so the back icon replaces the drawer icon.
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        // Tapping the logo area gives a 30 ms vibration, closes this screen and clears
        // G.childActivityOpen.
        actionbarLogoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vibe = (Vibrator)G.context.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(30L);
                finish();
                G.childActivityOpen = false;
            }
        });
        typeView = (TextView)findViewById(R.id.txtType);
        nameView = (TextView)findViewById(R.id.txtName);
        castView = (TextView)findViewById(R.id.txtCast);
        moreView = (TextView)findViewById(R.id.txtMore);
        lessView = (TextView)findViewById(R.id.txtLess);
        scoreView = (TextView)findViewById(R.id.txtScore);
        directorView = (TextView)findViewById(R.id.txtDirector);
        movieTimeView = (TextView)findViewById(R.id.txtMovieTime);
        aboutView = (TextView)findViewById(R.id.txtAboutMovie);
        produceYearView = (TextView)findViewById(R.id.txtProduceYear);
        pleaseWaitLayout = (LinearLayout)findViewById(R.id.layPleaseWait);
        connectionErrorLayout = (LinearLayout)findViewById(R.id.layConnectionError);
        noInternetLayout = (LinearLayout)findViewById(R.id.layNoInternetAccess);
        tryAgainButton = (Button)findViewById(R.id.tryAgain);
        retryButton = (Button)findViewById(R.id.btnTryAgain);
        scrollView = (ScrollView)findViewById(R.id.scroll);
        RelativeLayout seeMovie = (RelativeLayout)findViewById(R.id.rlySeeMovie);
        moviePager = (ViewPager)findViewById(R.id.pagerMovieDetails);
        requestDetails();
        // Online and logged in, a series opens the season picker and a film goes straight to the
        // cart. A user who is not logged in is sent to LoginActivity with parent_activity "movie",
        // and onResume continues the flow when G.resumeAfterLogin is set.
        seeMovie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(G.isOnline()) {
                    SharedPreferences userPrefs = G.context.getSharedPreferences("user_identifier_variable",MODE_PRIVATE);
                    if(userPrefs.getBoolean("is_login",false)) {
                        if(movieType.equals("series")) {
                            showSeasonPicker();
                        }else {
                            requestCart();
                        }
                    }else {
                        Intent intent = new Intent(MovieDetailsActivity.this,LoginActivity.class);
                        intent.putExtra("parent_activity","movie");
                        MovieDetailsActivity.this.startActivity(intent);
                    }
                }else {
                    Toast.makeText(
                            G.currentActivity,G.resources.getString(R.string.no_internet_access) +
                            "\n" + G.resources.getString(R.string.check_connection),Toast.LENGTH_LONG
                    ).show();
                }
            }
        });
        // "More" lifts the line limit on the description and "less" brings it back to three lines;
        // each one hides itself and shows the other.
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moreView.setVisibility(View.GONE);
                lessView.setVisibility(View.VISIBLE);
                aboutView.setMaxLines(Integer.MAX_VALUE);
            }
        });
        lessView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lessView.setVisibility(View.GONE);
                moreView.setVisibility(View.VISIBLE);
                aboutView.setMaxLines(3);
            }
        });
    }

    /**
     * The timer thread would keep posting slide changes after the screen is gone, so it is
     * cancelled before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (sliderTimer != null)
            sliderTimer.cancel();
        super.onDestroy();
    }

    /**
     * Runs on every resume, including the first one after onCreate. Only when G.resumeAfterLogin
     * is set does it continue the purchase flow the login interrupted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(G.resumeAfterLogin) {
            if(movieType.equals("series")) {
                showSeasonPicker();
            }else {
                requestCart();
            }
            // The flag is cleared so that later resumes do not reopen the picker or the cart
            // again.
            G.resumeAfterLogin = false;
        }
    }

    /**
     * Asks the server for the purchasable options. For a series it sends type "episode" with the
     * selected episode id; for a film it sends the film's id and type. The wait dialog is shown
     * first and dismissed in both callbacks.
     */
    private void requestCart() {
        if(G.isOnline()) {
            final Dialog dialog = createWaitDialog();
            dialog.show();
            HashMap<String,String> parameters = new HashMap<>();
            // A series needs an episode picked before its cart can be requested; with none, the
            // user is asked to choose one and no request is sent.
            if(movieType.equals("series")) {
                if(selectedEpisodeId.equals(""))
                {
                    Toast.makeText(G.currentActivity,getResources().getString(R.string.choose_episode),Toast.LENGTH_LONG).show();
                    return;
                }
                parameters.put("type","episode");
                parameters.put("id",selectedEpisodeId);
            }else {
                parameters.put("id",this.movieId);
                parameters.put("type",this.movieType);
            }
            // The reply goes to one of two builders. Series options are drawn inline in the season
            // picker, and film options open their own dialog.
            new HttpRequestBuilder()
                    .setContext(G.context)
                    .setUrl(G.getProtocol() + "://service.example/api/movie/getCart")
                    .setMethod(Request.Method.POST)
                    .setBodyType((byte)1)
                    .setParams(parameters)
                    .send(new RequestCallback() {
                        @Override
                        public void onFailure(int statusCode,String content) {
                            dialog.dismiss();
                            Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                            ErrorLogger.log("MOVIE","movie quality request fail: " + content,G.logEnabled);
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(JSONObject headerResponse, String content) {
                            dialog.dismiss();
                            ErrorLogger.log("MOVIE","movie quality request content: " + content,G.logEnabled);
                            if (!content.equals("")) {
                                try {
                                    JSONObject result = new JSONObject(content);
                                    if(result.has("status")) {
                                        if(result.getString("status").equals("Success")) {
                                            JSONArray cart = result.getJSONArray("cart");
                                            // All four lists are recreated before the loop, so
                                            // options from an earlier episode or film never mix
                                            // with the new ones.
                                            cartIds = new ArrayList<>();
                                            fileSizes = new ArrayList<>();
                                            prices = new ArrayList<>();
                                            qualities = new ArrayList<>();
                                            for(int i = 0; i < cart.length(); i++) {
                                                JSONObject item = cart.getJSONObject(i);
                                                String itemId = item.getString("id");
                                                String itemName = item.getString("name");
                                                String itemFileSize = item.getString("size");
                                                String itemPrice = item.getString("amount");
                                                String itemQuality = item.getString("quality");
                                                cartIds.add(itemId);
                                                fileSizes.add(itemFileSize);
                                                prices.add(itemPrice);
                                                qualities.add(itemQuality);
                                            }
                                            // An empty cart is reported as no options. Series
                                            // carts render inside the season picker's
                                            // episodeLayout. Films open a separate purchase
                                            // dialog.
                                            if(cart.length() == 0) {
                                                Toast.makeText(G.currentActivity,getResources().getString(R.string.prod_no_product),Toast.LENGTH_LONG).show();
                                            }else if(movieType.equals("series")) {
                                                buildEpisodePurchaseView(cart.length());
                                            }else {
                                                buildPurchaseView(cart.length());
                                            }
                                        }else {
                                            String errorMessage = result.getString("errorMessage");
                                            Toast.makeText(G.context,errorMessage,Toast.LENGTH_LONG).show();
                                            ErrorLogger.log("MOVIE","movie quality request fail: " + errorMessage,G.logEnabled);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    ErrorLogger.logException("MOVIE","movie qulaity request exception: ",e,G.logEnabled);
                                }
                            }
                        }
                    });
        }else {
            Toast.makeText(G.currentActivity,
                    G.resources.getString(R.string.no_internet_access) +
                            "\n" + G.resources.getString(R.string.check_connection),Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Maps season numbers 1 to 20 to fixed labels, which become the keys of the seasons map.
     */
    private String getSeasonTitle(int no) {
        switch (no) {
            case 1:
                return "فصل اول";
            case 2:
                return "فصل دوم";
            case 3:
                return "فصل سوم";
            case 4:
                return "فصل چهارم";
            case 5:
                return "فصل پنجم";
            case 6:
                return "فصل ششم";
            case 7:
                return "فصل هفتم";
            case 8:
                return "فصل هشتم";
            case 9:
                return "فصل نهم";
            case 10:
                return "فصل دهم";
            case 11:
                return "فصل یازدهم";
            case 12:
                return "فصل دوازدهم";
            case 13:
                return "فصل سیزدهم";
            case 14:
                return "فصل جهاردهم";
            case 15:
                return "فصل پانزدهم";
            case 16:
                return "فصل شانزدهم";
            case 17:
                return "فصل هفدهم";
            case 18:
                return "فصل هجدهم";
            case 19:
                return "فصل نوزدهم";
            case 20:
                return "فصل بیستم";
            // Any number outside 1 to 20, such as 0 or 21, gets the empty label, so seasons 21 and
            // 22 would both be stored under the key "".
            default:
                return "";
        }
    }

    /**
     * Inline version of buildPurchaseView for one episode. It draws into the episodeLayout that
     * showSeasonPicker bound, so it depends on that picker having been opened first.
     */
    private void buildEpisodePurchaseView(final int count) {
        // Clearing first means that switching episodes replaces the old quality rows instead of
        // stacking a new set under them.
        episodeLayout.removeAllViews();
        View layout = G.inflater.inflate(R.layout.view_movie_purchase,null);
        final LinearLayout qualityLayout = (LinearLayout)layout.findViewById(R.id.layQuality);
        final Button purchaseButton = (Button)layout.findViewById(R.id.btnUnderstand);
        if(prices.get(0).equals("رایگان")) {
            purchaseButton.setText(getResources().getString(R.string.free_download));
        }else {
            purchaseButton.setText(getResources().getString(R.string.purchase));
        }
        purchaseButton.setBackgroundColor(getResources().getColor(R.color.dark_green));
        selectedItemId = cartIds.get(0);
        for(int i = 0; i < count; i++) {
            View quality = G.inflater.inflate(R.layout.view_quality,null);
            LinearLayout qualityContent = (LinearLayout)quality.findViewById(R.id.layQualityContent);
            if(i == 0) {
                qualityContent.setBackgroundColor(getResources().getColor(R.color.sky_blue));
            }else {
                qualityContent.setBackgroundColor(getResources().getColor(R.color.white));
            }
            TextView priceView = (TextView)quality.findViewById(R.id.txtPrice);
            TextView qualityView = (TextView)quality.findViewById(R.id.txtQuality);
            TextView fileVolume = (TextView)quality.findViewById(R.id.txtFileVolume);
            priceView.setText(prices.get(i));
            qualityView.setText(qualities.get(i));
            fileVolume.setText(fileSizes.get(i));
            qualityContent.setTag(cartIds.get(i) + "," + prices.get(i));
            qualityContent.setId(i);
            qualityContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String[] cartInfo = ((String)view.getTag()).split(",");
                    selectedItemId = cartInfo[0];
                    for(int i = 0; i < count; i++) {
                        LinearLayout lay = (LinearLayout)qualityLayout.findViewById(i);
                        if(i == view.getId()) {
                            lay.setBackgroundColor(getResources().getColor(R.color.sky_blue));
                        }else {
                            lay.setBackgroundColor(getResources().getColor(R.color.white));
                        }
                    }
                    if(cartInfo[1].equals("رایگان")) {
                        purchaseButton.setText(getResources().getString(R.string.free_download));
                    }else {
                        purchaseButton.setText(getResources().getString(R.string.purchase));
                    }
                }
            });
            qualityLayout.addView(quality);
        }
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PurchaseService.PurchaseRequest request = new PurchaseService.PurchaseRequest();
                SharedPreferences userPrefs = G.context.getSharedPreferences("user_identifier_variable",MODE_PRIVATE);
                String mobileNumber = userPrefs.getString("cellphone","");
                String email = G.preferences.getString("email","");
                // Buys the episode rather than the series: it sends selectedEpisodeId with type
                // "episode", read at click time so it matches the latest spinner choice.
                request.purchase(selectedEpisodeId,"episode",selectedItemId,mobileNumber,email,"");
            }
        });
        episodeLayout.addView(layout);
    }

    /**
     * Parses the stored JSON string for the given season key, fills the episode spinner and
     * preselects the first episode, then loads its cart. Picking another episode updates
     * selectedEpisodeId and requests that episode's cart.
     */
    private void loadEpisodes(ChrSpinner episodeSpinner,JSONObject seasons,String season) {
        ArrayList<String> episodeList = new ArrayList<>();
        final ArrayList<String> episodeIds = new ArrayList<>();
        try {
            // getString throws JSONException for a key that is not in the map; the catch block
            // only logs it and leaves the spinner unchanged.
            JSONArray episodes = new JSONArray(seasons.getString(season));
            for(int i = 0; i < episodes.length(); i++) {
                JSONObject episode = episodes.getJSONObject(i);
                String id = episode.getString("id");
                String name = episode.getString("nameFa");
                // Labels come from position, not from the server's name: a fixed prefix plus the
                // 1-based index, so the third array entry is numbered 3.
                name = "قسمت " + (i + 1);
                episodeIds.add(id);
                episodeList.add(name);
                if(i == 0) {
                    selectedEpisodeId = id;
                }
            }
            selectedEpisodeId = episodeIds.get(0);
            // The cart request goes out before the spinner is built; its reply arrives later
            // through the callback and renders into episodeLayout.
            requestCart();
            episodeSpinner.setChrData(episodeList);
            episodeSpinner.buildView();
            episodeSpinner.setOnChrItemClickListener(new ChrSpinner.OnChrItemClickListener() {
                @Override
                public void onChrItemClick(String id, String title, int position,int upPosition) {
                    // Positions line up with episodeIds because both lists were filled in the same
                    // loop order.
                    selectedEpisodeId = episodeIds.get(position);
                    requestCart();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.logException("MOVIE","episode exception: ",e,G.logEnabled);
        }
    }

    /**
     * Built to be non-cancelable, with no title and no dismissal on outside touches, so it closes
     * only through the dismiss calls in requestCart's callbacks.
     */
    private Dialog createWaitDialog() {
        final Dialog dialog = new Dialog(this, R.style.BrineNoTranslucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_wait);
        return dialog;
    }

}
