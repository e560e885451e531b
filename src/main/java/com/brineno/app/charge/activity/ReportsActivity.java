package com.brineno.app.charge.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.charge.result.PurchaseResultActivity;

import com.irancell_charge.app.R;

/**
 * The reports menu of the dashboard: one button per kind of purchase, each opening ListActivity
 * with the table names, the legacy pin-table filter and the title that ListActivity needs. The
 * film report's title is film_report, which makes ListActivity list the server's film purchases.
 */
public class ReportsActivity extends PurchaseResultActivity {

    // table_name, dao_table_name and where of each report; antivirus and gift card rows share the
    // legacy pin table and are told apart by their product kind.
    private static final String[][] REPORTS = {
            {"pin", "pin", "'CC%'"},
            {"pin", "antivirus", "'AN%'"},
            {"pin", "giftcard", "'GC%'"},
            {"internet_package", "internet_package", ""},
            {"topup", "topup", ""},
            {"bill", "bill", ""},
            {"film", "film", ""}};
    private static final int[] TITLES = {R.string.charge_pin, R.string.antivirus_report, R.string.giftcard_report,
            R.string.internet_packages, R.string.charge_topup, R.string.pay_bill, R.string.film_report};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);
        setupActionBar();
        logoText.setText(getString(R.string.reports));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        actionbarLogoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        LinearLayout reportsLayout = (LinearLayout) findViewById(R.id.layoutReports);
        for (int i = 0; i < REPORTS.length; i++) {
            final String[] report = REPORTS[i];
            final String title = getString(TITLES[i]);
            Button button = new Button(this);
            button.setText(title);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ReportsActivity.this, ListActivity.class);
                    intent.putExtra("table_name", report[0]);
                    intent.putExtra("dao_table_name", report[1]);
                    intent.putExtra("where", report[2]);
                    intent.putExtra("report_name", title);
                    startActivity(intent);
                }
            });
            reportsLayout.addView(button);
        }
    }
}
