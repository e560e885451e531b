/*
 * Shows a scrollable list of films fetched from a remote API. It runs in one of two modes: a genre
 * list that pages in as the user scrolls and can be reordered with three tabs, or the results of
 * one text search. onCreate reads the intent extras to pick the mode, then calls loadMovieList or
 * searchMovies. Both post form parameters, read a JSON reply with a "status" field, and hand its
 * "movies" array to showMovies, which inflates one row per film into mainLayout. The fields
 * pageNumber, totalPages, canLoadMore and trending are shared by the scroll listener, the tab
 * listener and the request callbacks to decide which page to ask for and which reply to keep.
 * Failures and offline cases swap in an error or no-internet layout whose retry button repeats the
 * same call.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import helper.ActivityHelper;
import app.dortaro.ErrorLogger;
import network.HttpRequestBuilder;
import network.RequestCallback;
import app.charge.result.PurchaseResultActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The action bar views and helpers used in onCreate (logoText, drawerIcon, backIcon,
 * actionbarLogoLayout, finishTopActivity, setupActionBar, loadImage) come from
 * PurchaseResultActivity.
 */
public class MovieListActivity extends PurchaseResultActivity {

    private ScrollView scrollView;
    private TextView notFoundText;
    /**
     * Holds the "from" extra: "genre" selects paged genre mode and any other value selects search
     * mode, while showMovies checks for the value "search".
     */
    private String source;
    /**
     * waitLayout is the footer shown while the next page loads on scroll; pleaseWaitLayout is
     * shown on a tab change or a retry and hidden once rows or an error appear.
     */
    private LinearLayout waitLayout, mainLayout, pleaseWaitLayout, connectionErrorLayout, noInternetLayout;
    /**
     * trending is the order value sent with each page request; lastTrending is the order last
     * applied, so tab clicks can tell a real change from a repeat.
     */
    private String query, genre, country, trending, lastTrending;
    private Button connectionRetryButton, noInternetRetryButton;
    private TextView needInternetText;
    /**
     * Replaced by the server's "totalPage" on each successful page; starting at 1 lets the first
     * page be requested.
     */
    private int totalPages = 1;
    /**
     * One-based number of the next page to request; it grows by one after each accepted page and
     * resets to 1 on an order change.
     */
    private int pageNumber = 1;
    /**
     * Gates scroll-triggered loads: cleared when such a load starts and when the last page has
     * been passed, set again by an accepted genre reply.
     */
    private boolean canLoadMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_list);
        finishTopActivity();
        setupActionBar();

        // True when the "shouldSaving" extra is present at all, whatever its value.
        boolean shouldSaving = false;
        Bundle extras = getIntent().getExtras();
        String logoName = G.context.getString(R.string.film);
        if (extras != null) {
            shouldSaving = extras.getString("shouldSaving") != null;
            source = extras.getString("from");
            // Any "from" value other than "genre" is treated as a search, which then needs the
            // "query" extra.
            if (source.equals("genre")) {
                genre = extras.getString("genre");
                country = extras.getString("country");
                trending = extras.getString("trending");

                // The genre key is lowercased before lookup, matching how the request and
                // showMovies pass genres to getGenreTitle.
                logoName = G.context.getString(R.string.film) + " - "+ G.context.getString(R.string.genre) + " " + ActivityHelper.getGenreTitle(G.context, genre.toLowerCase());
            } else {
                query = extras.getString("query");
                logoName = G.context.getString(R.string.search_results) + " «" + query + "»";
            }

        }
        // The intent goes to ActivityHelper.handleIntent only when the flag extra was present.
        if (shouldSaving) {
            ActivityHelper.handleIntent(G.context, this, getIntent());
        }

        // Seeding lastTrending with the starting order makes a click on the tab for that same
        // order do nothing.
        lastTrending=trending;
        logoText.setText(logoName);
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        actionbarLogoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the logo area gives a 30 ms vibration, closes this screen and clears
                // G.activityOpen.
                Vibrator vibrator = (Vibrator) G.context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
                finish();
                G.activityOpen = false;
            }
        });

        scrollView = (ScrollView) findViewById(R.id.scroll);
        waitLayout = (LinearLayout) findViewById(R.id.layWait);
        mainLayout = (LinearLayout) findViewById(R.id.layMain);
        pleaseWaitLayout = (LinearLayout) findViewById(R.id.layPleaseWait);
        connectionErrorLayout = (LinearLayout) findViewById(R.id.layConnectionError);
        noInternetLayout = (LinearLayout) findViewById(R.id.layNoInternetAccess);
        final LinearLayout categorizedLayout = (LinearLayout) findViewById(R.id.layCategorized);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
        Drawable drawable = getResources().getDrawable(R.drawable.my_progress);
        progressBar.setProgressDrawable(drawable);


        final TextView orderText = (TextView) findViewById(R.id.txtOrder);
        final TextView newest = (TextView) findViewById(R.id.txtNewest);
        final TextView popular = (TextView) findViewById(R.id.txtPopular);
        notFoundText = (TextView) findViewById(R.id.txtNotFoundFilm);
        final TextView movieScore = (TextView) findViewById(R.id.txtMovieScore);

        needInternetText = (TextView) findViewById(R.id.txtNeedInternetAccess);
        connectionRetryButton = (Button) findViewById(R.id.tryAgain);
        noInternetRetryButton = (Button) findViewById(R.id.btnTryAgain);

        // Only genre mode loads the first page here and attaches the scroll-paging listener;
        // search mode makes a single request.
        if (source.equals("genre")) {
            loadMovieList();
            // load the next page when the list is scrolled to its end
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // The content child's bottom edge at or above the viewport's bottom means the
                    // end is visible; for example a bottom of 2400 with height 800 and scrollY
                    // 1600 gives 2400 <= 2400, so a load starts.
                    if (canLoadMore && pageNumber <= totalPages && scrollView.getChildAt(0).getBottom() <= (scrollView.getHeight() + scrollView.getScrollY())) {
                        // Cleared at once so the many scroll events fired during the delay cannot
                        // queue more loads.
                        canLoadMore = false;
                        waitLayout.setVisibility(View.VISIBLE);
                        // The footer stays visible for 2000 ms before the request is sent on the
                        // main-thread handler.
                        G.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadMovieList();
                            }
                        }, 2000);
                    }
                }
            });

        } else {
            // Search results have no order tabs or category header, so both are hidden.
            orderText.setVisibility(View.GONE);
            categorizedLayout.setVisibility(View.GONE);
            searchMovies();
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three tabs maps to a fixed order value; an unlisted id leaves
                // trending as it was.
                switch (v.getId()) {
                    case R.id.txtMovieScore:
                        trending = "3";
                        break;
                    case R.id.txtNewest:
                        trending = "2";
                        break;
                    case R.id.txtPopular:
                        trending = "4";
                        break;
                }

                // Only a real change of order clears the list and restarts paging at page 1;
                // highlightOrderTab then starts the reload.
                if (!lastTrending.equals(trending)) {
                    pageNumber=1;
                    mainLayout.removeAllViews();
                    highlightOrderTab(v.getId());
                }
                // Updated on every click, so repeating the current tab changes nothing.
                lastTrending = trending;
            }
        };

        newest.setOnClickListener(listener);
        popular.setOnClickListener(listener);
        movieScore.setOnClickListener(listener);

    }


    /**
     * Requests one page of the genre list, sending the current order, pageNumber, lowercased genre
     * and country; it reads genre without a check, so it is only called in genre mode.
     */
    private void loadMovieList() {
        if (G.isOnline()) {
            Map<String, String> param = new HashMap<>();
            param.put("trending", trending);
            param.put("pageNumber", String.valueOf(pageNumber));
            param.put("genre", genre.toLowerCase());
            param.put("country", country);

            HttpRequestBuilder builder = new HttpRequestBuilder();
            // The request is asynchronous; the UI is updated only from the callback below.
            builder.setContext(G.context)
                    .setUrl(G.getProtocol() + "://chr724-app.ir/api/movie/getList")
                    .setMethod(Request.Method.POST)
                    .setBodyType((byte) 1)
                    .setParams(param)
                    .send(new RequestCallback() {
                        @Override
                        public void onFailure(int statusCode, String errorMessage) {
                            // A network failure hides both wait indicators and shows the
                            // connection-error layout.
                            ErrorLogger.log("", "movie list fail: " + errorMessage, G.logEnabled);
                            waitLayout.setVisibility(View.GONE);
                            pleaseWaitLayout.setVisibility(View.GONE);
                            connectionErrorLayout.setVisibility(View.VISIBLE);
                            // The retry listener is set again on each failure, replacing the old
                            // one, and restores the please-wait layout before asking for the same
                            // pageNumber again.
                            connectionRetryButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pleaseWaitLayout.setVisibility(View.VISIBLE);
                                    connectionErrorLayout.setVisibility(View.GONE);
                                    loadMovieList();
                                }
                            });
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(JSONObject responseHeaders, String rawResponse) {
                            ErrorLogger.log("", "movie list content: " + rawResponse, G.logEnabled);
                            // A page asked for in another order, or one already shown, is dropped.
                            if (!trending.equals(param.get("trending")) || !String.valueOf(pageNumber).equals(param.get("pageNumber")))
                                return;
                            // Reached only for a reply that matches the current order and page, so
                            // a dropped reply leaves canLoadMore as it was.
                            canLoadMore = true;
                            waitLayout.setVisibility(View.GONE);
                            // An empty body, or JSON without "status", changes nothing beyond
                            // hiding the footer.
                            if (!rawResponse.equals("")) {
                                try {
                                    JSONObject json = new JSONObject(rawResponse);
                                    if (json.has("status")) {
                                        String status = json.getString("status");
                                        // "totalPage" is read only for a success, so an error
                                        // response without it still shows its message.
                                        if (status.equals("Success")) {
                                            String totalPage = json.getString("totalPage");
                                            // totalPages follows the server on each page, so the
                                            // paging limit can change between pages.
                                            totalPages = Integer.parseInt(totalPage);
                                            JSONArray array = json.getJSONArray("movies");
                                            showMovies(array);
                                            // Example: with totalPages 3, accepting page 3 makes
                                            // pageNumber 4, which is above 3, so canLoadMore is
                                            // cleared and the scroll check also fails on
                                            // pageNumber <= totalPages.
                                            pageNumber += 1;
                                            if (pageNumber > totalPages) {
                                                canLoadMore = false;
                                            }
                                        } else {
                                            // A non-success status shows the list area again,
                                            // removes the wait layout and shows the server's
                                            // errorMessage as a long toast.
                                            scrollView.setVisibility(View.VISIBLE);
                                            pleaseWaitLayout.setVisibility(View.GONE);
                                            String errorMessage = json.getString("errorMessage");
                                            Toast.makeText(G.context, errorMessage, Toast.LENGTH_LONG).show();
                                            ErrorLogger.log("", "movie list error: " + errorMessage, G.logEnabled);
                                        }

                                    }

                                } catch (JSONException e) {
                                    // A reply that cannot be parsed is shown like a connection
                                    // error, with the same retry action.
                                    e.printStackTrace();
                                    ErrorLogger.logException("", "movie list exception: ", e, G.logEnabled);
                                    pleaseWaitLayout.setVisibility(View.GONE);
                                    connectionErrorLayout.setVisibility(View.VISIBLE);
                                    connectionRetryButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            pleaseWaitLayout.setVisibility(View.VISIBLE);
                                            connectionErrorLayout.setVisibility(View.GONE);
                                            loadMovieList();
                                        }
                                    });
                                }
                            }

                        }
                    });
        } else {
            // Offline, no request is made; the no-internet layout replaces the wait layout and its
            // retry button calls loadMovieList again.
            pleaseWaitLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            needInternetText.setText(getResources().getString(R.string.need_internet_access_film_list));
            noInternetRetryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pleaseWaitLayout.setVisibility(View.VISIBLE);
                    noInternetLayout.setVisibility(View.GONE);
                    loadMovieList();
                }
            });
        }

    }

    /**
     * Sends one search request with the query text; results are not paged and replies are not
     * checked against any page or order.
     */
    private void searchMovies() {
        if (G.isOnline()) {
            Map<String, String> param = new HashMap<>();
            param.put("query", query);

            HttpRequestBuilder builder = new HttpRequestBuilder();
            builder.setContext(G.context)
                    .setUrl(G.getProtocol() + "://chr724-app.ir/api/movie/search")
                    .setMethod(Request.Method.POST)
                    .setBodyType((byte) 1)
                    .setParams(param)
                    .send(new RequestCallback() {
                        @Override
                        public void onFailure(int statusCode, String errorMessage) {
                            ErrorLogger.log("", "query fail: " + errorMessage, G.logEnabled);
                            waitLayout.setVisibility(View.GONE);
                            pleaseWaitLayout.setVisibility(View.GONE);
                            connectionErrorLayout.setVisibility(View.VISIBLE);
                            connectionRetryButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pleaseWaitLayout.setVisibility(View.VISIBLE);
                                    connectionErrorLayout.setVisibility(View.GONE);
                                    searchMovies();
                                }
                            });
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(JSONObject responseHeaders, String rawResponse) {
                            ErrorLogger.log("", "query content: " + rawResponse, G.logEnabled);
                            // Only the footer is hidden here; showMovies or the error branch deals
                            // with the wait layout.
                            waitLayout.setVisibility(View.GONE);
                            if (!rawResponse.equals("")) {
                                try {
                                    JSONObject json = new JSONObject(rawResponse);
                                    if (json.has("status")) {
                                        String status = json.getString("status");
                                        if (status.equals("Success")) {
                                            JSONArray array = json.getJSONArray("movies");
                                            // showMovies shows the not-found text when a search
                                            // returns an empty array.
                                            showMovies(array);
                                        } else {
                                            scrollView.setVisibility(View.VISIBLE);
                                            pleaseWaitLayout.setVisibility(View.GONE);
                                            String errorMessage = json.getString("errorMessage");
                                            Toast.makeText(G.context, errorMessage, Toast.LENGTH_LONG).show();
                                            ErrorLogger.log("", "query error: " + errorMessage, G.logEnabled);
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ErrorLogger.logException("", "query exception: ", e, G.logEnabled);
                                    pleaseWaitLayout.setVisibility(View.GONE);
                                    connectionErrorLayout.setVisibility(View.VISIBLE);
                                    connectionRetryButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            pleaseWaitLayout.setVisibility(View.VISIBLE);
                                            connectionErrorLayout.setVisibility(View.GONE);
                                            searchMovies();
                                        }
                                    });
                                }
                            }
                        }
                    });
        } else {
            // Same offline handling as the genre list, but the retry repeats the search.
            pleaseWaitLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            needInternetText.setText(getResources().getString(R.string.need_internet_access_film_list));
            noInternetRetryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pleaseWaitLayout.setVisibility(View.VISIBLE);
                    noInternetLayout.setVisibility(View.GONE);
                    searchMovies();
                }
            });
        }

    }

    /**
     * Recolors the three order tabs, white on red for the chosen one and red on white for the
     * others, and tags each tab with its own id. The reload starts inside the loop only when txtId
     * matches a tab, so an unknown id only recolors.
     */
    private void highlightOrderTab(int txtId) {
        int[] tabIds = new int[]{R.id.txtPopular, R.id.txtNewest, R.id.txtMovieScore};
        for (int tabId : tabIds) {
            TextView textView = (TextView) findViewById(tabId);
            textView.setTag(tabId);
            if (txtId == tabId) {
                textView.setTextColor(getResources().getColor(R.color.white));
                textView.setBackgroundColor(getResources().getColor(R.color.movie_red));
                // The list is hidden and the please-wait layout shown before the request, so an
                // offline load can replace them with the no-internet layout.
                scrollView.setVisibility(View.GONE);
                pleaseWaitLayout.setVisibility(View.VISIBLE);
                loadMovieList();
            } else {
                textView.setTextColor(getResources().getColor(R.color.movie_red));
                textView.setBackgroundColor(getResources().getColor(R.color.white));
            }
        }
    }

    /**
     * Appends one row per film to mainLayout and never clears it; clearing on an order change
     * happens in the tab listener before this is reached.
     */
    private void showMovies(JSONArray array) {
        // An empty array shows the not-found text only in search mode; in genre mode it just shows
        // the list with nothing added.
        if (source.equals("search") && array.length() <= 0) {
            scrollView.setVisibility(View.GONE);
            pleaseWaitLayout.setVisibility(View.GONE);
            notFoundText.setVisibility(View.VISIBLE);
            return;
        }
        scrollView.setVisibility(View.VISIBLE);
        pleaseWaitLayout.setVisibility(View.GONE);
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // getString throws when a key is missing; the catch below then ends the loop, and
                // rows already added stay on screen.
                String rate = object.getString("rate");
                String year = object.getString("year");
                String id = object.getString("id");
                String title = object.getString("title");
                String genres = object.getString("genres");
                String typeFa = object.getString("typeFa");
                String poster = object.getString("poster");
                String type = object.getString("type");
                object.getString("backDrop");
                String overview = object.getString("overview");

                View view = G.inflater.inflate(R.layout.view_movie_list, null);
                TextView name = (TextView) view.findViewById(R.id.txtName);
                TextView typeTextView = (TextView) view.findViewById(R.id.txtType);
                TextView genreTextView = (TextView) view.findViewById(R.id.txtGenre);
                TextView score = (TextView) view.findViewById(R.id.txtScore);
                TextView aboutMovie = (TextView) view.findViewById(R.id.txtAboutMovie);
                LinearLayout movieLayout = (LinearLayout) view.findViewById(R.id.layMovie);
                ImageView movie = (ImageView) view.findViewById(R.id.imgMovie);

                // A comma-separated genres value is split and each part translated with
                // getGenreTitle; the names are joined with "، ". For example "action,drama"
                // becomes two titles with one separator, while a value without a comma is
                // translated whole.
                String genre = "";
                if (genres.contains(",")) {
                    String[] split = genres.split(",");
                    for (int j = 0; j < split.length; j++) {
                        genre += ActivityHelper.getGenreTitle(G.context, genres.split(",")[j].toLowerCase());
                        if (j != split.length - 1) {// not the last item
                            genre += "، ";
                        }
                    }
                } else {
                    genre = ActivityHelper.getGenreTitle(G.context, genres.toLowerCase());
                }

                // The year is added in parentheses with no space, for example "Title(2001)".
                String movieName = title+"("+year+")";
                score.setText(rate);
                typeTextView.setText(typeFa);
                name.setText(movieName);
                genreTextView.setText(genre);
                aboutMovie.setText(overview);
                loadImage(movie, poster);


                // Final copies let the click listener pass this row's id and type as extras to
                // MovieDetailsActivity.
                final String finalId = id;
                final String finalType = type;
                movieLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MovieListActivity.this, MovieDetailsActivity.class);
                        intent.putExtra("id", finalId);
                        intent.putExtra("type", finalType);
                        startActivity(intent);
                    }
                });
                // Rows are added in array order below any earlier page, so later pages extend the
                // list.
                mainLayout.addView(view);

            }

        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.logException("MOVIE", "set movie exception: ", e, G.logEnabled);
        }
    }


}
