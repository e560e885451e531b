package payment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.InternetPackageActivity;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.activity.PinActivity;
import com.brineno.app.charge.activity.TopUpActivity;
import com.brineno.app.charge.customview.ChrButton;
import com.irancell_charge.app.R;

import org.json.JSONObject;

import app.dortaro.PurchaseService;

/**
 * The buy block of the purchase screens. The screen keeps the order current in the params it
 * hands to setup; a tap on the button reads them and places the order through PurchaseService,
 * online, or offline through PermissionsResultActivity when there is no connection. In the
 * purchase-result dialog the same view offers to buy that kind again.
 */
public class PaymentView extends LinearLayout {

    private Activity activity;
    private String kind;
    private ContentValues params;

    public PaymentView(Activity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
    }

    /**
     * The screens' form: a button titled title that buys the order of this kind (topup, pin,
     * internet_package or bill) described by params at the time of the tap.
     */
    public void setup(Activity activity, String title, String kind, ContentValues params) {
        this.activity = activity;
        this.kind = kind;
        this.params = params;
        addButton(title).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
    }

    /**
     * The result dialog's form: a button that opens the purchase screen of this kind again.
     */
    public void setup(Activity activity, String kind, JSONObject transactionInfo) {
        this.activity = activity;
        this.kind = kind;
        final Class<?> screen = kind.equals("topup") ? TopUpActivity.class
                : kind.equals("internet_package") ? InternetPackageActivity.class : PinActivity.class;
        addButton(G.resources.getString(R.string.buy_again)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentView.this.activity.startActivity(new Intent(PaymentView.this.activity, screen));
            }
        });
    }

    /**
     * The details line of the order: whether it will be bought online or offline.
     */
    public View createView(String kind) {
        TextView detailsView = new TextView(activity);
        detailsView.setText(G.isOnline() ? R.string.online : R.string.offline);
        return detailsView;
    }

    private ChrButton addButton(String text) {
        ChrButton button = new ChrButton(activity);
        button.setText(text);
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    private void pay() {
        String cellphone = params.getAsString("cellphone");
        if (kind.equals("topup") || kind.equals("internet_package")) {
            if (cellphone == null || cellphone.length() < 11) {
                Toast.makeText(activity, G.resources.getString(R.string.not_valid_phone), Toast.LENGTH_LONG).show();
                return;
            }
            // A ported number skips the prefix check; "!" marks the amazing charge of an operator.
            Boolean checkValidation = params.getAsBoolean("shouldCheckValidation");
            String operator = params.getAsString("operator").replace("!", "").toUpperCase();
            if (checkValidation != null && checkValidation && !G.isValidPhone(cellphone, operator, true)) {
                return;
            }
        }
        if (kind.equals("bill") && (params.getAsString("billId").equals("") || params.getAsString("paymentId").equals(""))) {
            Toast.makeText(activity, G.resources.getString(R.string.please_fill_all_blanks), Toast.LENGTH_LONG).show();
            return;
        }
        String price = G.stripSeparators(params.getAsString("price"));
        if (G.isOnline()) {
            ContentValues order = new ContentValues(params);
            order.put("price", price);
            PurchaseService.order(activity, kind, order);
        } else {
            // The service names are the ones PermissionsResultActivity hands to PurchaseService.Builder.
            Intent intent = new Intent(activity, PermissionsResultActivity.class);
            intent.putExtra("service", kind.equals("internet_package") ? "internetPackage" : kind);
            // A bill has no operator; its ids take that place in the offline order, as a product's
            // id does.
            intent.putExtra("operator", kind.equals("bill") ? params.getAsString("billId") + "*" + params.getAsString("paymentId")
                    : params.containsKey("operator") ? params.getAsString("operator") : params.getAsString("productId"));
            intent.putExtra("phoneNumber", cellphone);
            intent.putExtra("price", price);
            intent.putExtra("amount", kind.equals("bill") && !price.equals("") ? Integer.parseInt(price) : 0);
            activity.startActivity(intent);
        }
    }
}
