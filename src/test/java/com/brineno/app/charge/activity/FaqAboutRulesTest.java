/*
 * Robolectric tests for three information screens. FaqActivity lists one question button per entry
 * of the questions array, and tapping it toggles the matching answer. AboutUsActivity shows
 * G.siteLinkText and a version line and opens G.siteUrl in a browser. RulesActivity shows the
 * rules text. Both the action-bar title and the logo layout are read through static fields of
 * PurchaseResultActivity, which hold the views of the screen built last.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.charge.result.PurchaseResultActivity;

@RunWith(RobolectricTestRunner.class)
public class FaqAboutRulesTest {

    @Test
    public void faqListsEveryQuestionAndTogglesItsAnswer() {
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class).setup().get();
        // questions and answers are parallel arrays that pair by index.
        String[] questions = activity.getResources().getStringArray(R.array.questions);
        String[] answers = activity.getResources().getStringArray(R.array.answers);

        LinearLayout list = activity.findViewById(R.id.layProducts);
        assertEquals(questions.length, list.getChildCount());
        // The second row is checked so that a row's question and answer are shown to come from the
        // same index, not just from the first.
        View item = list.getChildAt(1);
        Button question = item.findViewById(R.id.btnQuestion);
        TextView answer = item.findViewById(R.id.txtAnswer);
        assertEquals(questions[1], question.getText().toString());
        assertEquals(answers[1], answer.getText().toString());
        assertEquals(View.GONE, answer.getVisibility());

        // Each tap flips the answer between VISIBLE and GONE, starting from GONE.
        question.performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        question.performClick();
        assertEquals(View.GONE, answer.getVisibility());
    }

    @Test
    public void aboutShowsVersionAndOpensTheSite() {
        // These static values are set before setup so the screen shows them when it is built.
        G.siteUrl = "https://site.example/about";
        G.siteLinkText = "site.example";
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();

        assertEquals(activity.getString(R.string.aboutUs), PurchaseResultActivity.logoText.getText().toString());
        assertEquals("site.example", ((TextView) activity.findViewById(R.id.txtAboutUsLink)).getText().toString());
        // Only the version label prefix is checked; the number after it is not.
        assertTrue(((TextView) activity.findViewById(R.id.txtAboutVersion)).getText().toString().startsWith(activity.getString(R.string.version)));
        activity.findViewById(R.id.lnrGoToSite).performClick();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://site.example/about", browser.getDataString());
    }

    @Test
    public void rulesShowsTheRulesTextAndClosesFromTheLogo() {
        RulesActivity activity = Robolectric.buildActivity(RulesActivity.class).setup().get();

        assertEquals(activity.getString(R.string.rules), PurchaseResultActivity.logoText.getText().toString());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The rules text is the first child of the layout placed in the content frame.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(activity.getString(R.string.rules_text), text.getText().toString());

        // Being static, actionbarLogoLayout points at the logo of the screen built last, here the
        // rules screen, so clicking it finishes that activity.
        PurchaseResultActivity.actionbarLogoLayout.performClick();
        assertTrue(activity.isFinishing());
    }
}
