/*
 * Builds the mobile-bill inquiry dialog. Its phone field is prefilled from the saved "phone"
 * preference, and its button posts the webservice id and cellphone. On status "Success" the
 * answered bill and payment ids go into the activity's editBillID and editPaymentID fields and the
 * dialog closes; any other status shows the answer's errorMessage.
 */
package app.dortaro;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import java.util.HashMap;

import org.json.JSONObject;

import network.HttpRequestBuilder;
import network.RequestCallback;

/**
 * Mobile-bill inquiry of the bill screen: the back-end answers the bill and payment ids of a
 * cellphone, and they are typed into the bill screen's fields. The listener is the dialog's
 * dismiss listener; the bill screen clears it when it closes.
 */
public class DialogFactory {
    /**
     * A static field read when each dialog is created, so setListener must run before
     * createBillInquiryDialog to take effect.
     */
    private static DialogInterface.OnDismissListener listener;

    public static void setListener(DialogInterface.OnDismissListener dismissListener) {
        listener = dismissListener;
    }

    public static Dialog createBillInquiryDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.BrineNoTranslucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bill_inquiry);
        // A null listener leaves the dialog with no dismiss listener.
        dialog.setOnDismissListener(listener);
        final EditText phoneInput = (EditText) dialog.findViewById(R.id.edtPhone);
        // The field shows whatever number was saved under "phone", or stays empty when none was
        // saved.
        phoneInput.setText(G.preferences.getString("phone", ""));
        dialog.findViewById(R.id.btnInquiry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> params = new HashMap<>();
                params.put("webserviceId", G.resources.getString(R.string.WebserviceID));
                params.put("cellphone", phoneInput.getText().toString());
                String url = G.getProtocol() + "://reseller.example/services/v3/EasyCharge/getMobileBill";
                new HttpRequestBuilder().setContext(activity).setUrl(url).setMethod(Request.Method.POST).setBodyType((byte) 1).setParams(params).setTimeout(20).send(new RequestCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject, String body) {
                        try {
                            // The raw body string is parsed here rather than the jsonObject
                            // argument.
                            JSONObject jo = new JSONObject(body);
                            // optString gives "" for a missing status, which leads to the else
                            // branch. There, getString throws if errorMessage is also missing, and
                            // the catch shows the generic app_error instead.
                            if (jo.optString("status").equals("Success")) {
                                ((EditText) activity.findViewById(R.id.editBillID)).setText(jo.getString("billId"));
                                ((EditText) activity.findViewById(R.id.editPaymentID)).setText(jo.getString("paymentId"));
                                // Dismissing also fires the listener set through setListener.
                                dialog.dismiss();
                            } else {
                                Toast.makeText(G.context, jo.getString("errorMessage"), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(G.context, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        // On a network failure the dialog stays open, so the user can tap the
                        // button again.
                        Toast.makeText(G.context, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        return dialog;
    }
}
