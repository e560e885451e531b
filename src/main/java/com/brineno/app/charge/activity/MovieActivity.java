/*
 * Builds the film landing screen. It adds one button per entry of the film_genres array, titled
 * through ActivityHelper.getGenreTitle, and each button opens MovieListActivity with from=genre,
 * that genre, trending "2" and an empty country. The search button opens the same list with
 * from=search and the trimmed query.
 */
package com.brineno.app.charge.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.irancell_charge.app.R;

import app.charge.result.PurchaseResultActivity;
import helper.ActivityHelper;

/**
 * Film landing screen (the film product's tile opens it). One button per genre opens
 * MovieListActivity's paged list of that genre, newest first; the search box opens it with the
 * typed query.
 */
public class MovieActivity extends PurchaseResultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);
        setupActionBar();

        logoText.setText(getString(R.string.film));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        actionbarLogoLayout.setOnClickListener(v -> finish());

        LinearLayout genres = (LinearLayout) findViewById(R.id.layGenres);
        // Each lambda captures its own final genre, so every button opens the genre it was built
        // for.
        for (final String genre : getResources().getStringArray(R.array.film_genres)) {
            Button button = new Button(this);
            button.setText(ActivityHelper.getGenreTitle(this, genre));
            button.setOnClickListener(v -> startActivity(new Intent(this, MovieListActivity.class)
                    .putExtra("from", "genre").putExtra("genre", genre)
                    .putExtra("trending", "2").putExtra("country", "")));
            genres.addView(button);
        }

        final EditText search = (EditText) findViewById(R.id.edtSearch);
        findViewById(R.id.btnSearch).setOnClickListener(v -> {
            String query = search.getText().toString().trim();
            // Trimming comes first, so a whitespace-only query such as "   " becomes empty and
            // only shows the fill-all-blanks Toast.
            if (query.equals("")) {
                Toast.makeText(this, getString(R.string.please_fill_all_blanks), Toast.LENGTH_LONG).show();
                return;
            }
            startActivity(new Intent(this, MovieListActivity.class).putExtra("from", "search").putExtra("query", query));
        });
    }
}
