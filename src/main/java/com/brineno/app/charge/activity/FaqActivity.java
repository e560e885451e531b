/*
 * Builds a list of frequently asked questions from two parallel string-array resources, with one
 * inflated row per question. Each question button toggles the visibility of its own answer and
 * swaps its background between the expand and collapse drawables. Answers start in whatever
 * visibility the row layout gives them. Back and the action bar logo both clear the session flag
 * and close the screen.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.charge.result.PurchaseResultActivity;

import helper.ActivityHelper;

import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

public class FaqActivity extends PurchaseResultActivity {

    @Override
    public void onBackPressed() {
        // The session flag is cleared and the activity finished before the default back handling
        // runs.
        G.sessionActive = false;
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.partner_content);
        setupActionBar();
        finishTopActivity();
        ActivityHelper.handleIntent(G.context, this, getIntent());
        logoText.setText(G.context.getString(R.string.frequently_questions));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        actionbarLogoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Vibrator) G.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
                G.sessionActive = false;
                finish();
            }
        });
        LinearLayout layoutRoot = (LinearLayout) findViewById(R.id.layProducts);
        String[] questions = getResources().getStringArray(R.array.questions);
        String[] answers = getResources().getStringArray(R.array.answers);
        // Iterates over the questions; answers needs at least as many entries, or answers[i]
        // throws.
        for (int i = 0; i < questions.length; i++) {
            LinearLayout item = (LinearLayout) G.inflater.inflate(R.layout.view_faq, null);
            item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            Button btn = (Button) item.findViewById(R.id.btnQuestion);
            TextView txtAnswer = (TextView) item.findViewById(R.id.txtAnswer);
            txtAnswer.setText(answers[i]);
            btn.setText(questions[i]);
            // The button and its answer get the same tag, so row 2 tags both with "2aq". The click
            // handler compares these before toggling.
            txtAnswer.setTag(i + "aq");
            btn.setTag(i + "aq");
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button faq = (Button) v;
                    Drawable background;
                    if (txtAnswer.getTag().equals(v.getTag())) {
                        // A visible answer is hidden and gets the collapse background; otherwise
                        // it is shown and gets the expand background.
                        if (txtAnswer.getVisibility() == View.VISIBLE) {
                            background = getResources().getDrawable(R.drawable.button_background_collapse);
                            txtAnswer.setVisibility(View.GONE);
                        } else {
                            background = getResources().getDrawable(R.drawable.button_background_expand);
                            txtAnswer.setVisibility(View.VISIBLE);
                        }
                        faq.setBackground(background);
                    }
                }
            });
            // Rows are appended in resource order under the layProducts container.
            layoutRoot.addView(item);
        }
    }


}
