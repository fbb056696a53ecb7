/*
 * Shows a payment summary with the client name, a total, pay and cancel buttons that both dismiss,
 * and a progress bar that advances one step every 100 ms. The total comes from the fee slab
 * matching the request amount, plus any donation. The details travel in the arguments as a
 * Parcelable and the mapping as Gson JSON, and onCreate restores both. onCreateView binds and
 * fills the views and starts the timer. onDestroyView clears timerRunning, which is the only way
 * the timer's thread chain stops.
 */
package dialog;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping;
import com.sabpaisa.gateway.android.sdk.models.FeeList;
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel;

import java.math.BigDecimal;
import java.util.ArrayList;

import app.payment2.PaymentHelper;
import app.R;

public final class PaymentSummaryDialogFragment extends DialogFragment {

    public static final Companion factory = new Companion();

    private PaymentDetailsModel paymentDetails;
    private ActiveMapping activeMapping;
    private ProgressBar progressBar;
    private ProgressBar tintedProgressBar;
    private TextView clientNameView;
    private TextView amountView;
    /**
     * The starting value for the timer; the running count travels in each tick's argument and is
     * not written back here.
     */
    private int progress;
    private Button payButton;
    private Button cancelButton;
    /**
     * Cleared by onDestroyView, which ends the timer's thread chain.
     */
    private volatile boolean timerRunning;

    public static final class Companion {
        private Companion() {
        }

        public final PaymentSummaryDialogFragment create(PaymentDetailsModel paymentDetails, ActiveMapping activeMapping) {
            return new PaymentSummaryDialogFragment(paymentDetails, activeMapping);
        }
    }

    // The system recreates the fragment through this one after rotation or process restore; the
    // details and the mapping (as its JSON) come back with the arguments.
    public PaymentSummaryDialogFragment() {
    }

    /**
     * ActiveMapping is stored as a JSON string rather than as a Parcelable; onCreate parses it
     * back with Gson.
     */
    public PaymentSummaryDialogFragment(PaymentDetailsModel paymentDetails, ActiveMapping activeMapping) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("client_details", paymentDetails);
        arguments.putString("active_mapping", new Gson().toJson(activeMapping));
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        this.paymentDetails = arguments.getParcelable("client_details");
        // Gson returns null for a null string. With no stored mapping, activeMapping is therefore
        // null and the amount text takes the null branch.
        this.activeMapping = new Gson().fromJson(arguments.getString("active_mapping"), ActiveMapping.class);
    }

    private final void bindViews(View view) {
        this.payButton = view.findViewById(R.id.primary_button);
        this.cancelButton = view.findViewById(R.id.cancel_button);
        this.progressBar = view.findViewById(R.id.progress_bar);
        this.tintedProgressBar = view.findViewById(R.id.timer_progress);
        this.clientNameView = view.findViewById(R.id.title_text);
        this.amountView = view.findViewById(R.id.amount_text);
    }

    private final void populateViews() {
        Button button = this.payButton;
        if (button != null) {
            button.setOnClickListener(view -> onPayClicked(this, view));
        }
        Button button2 = this.cancelButton;
        if (button2 != null) {
            button2.setOnClickListener(view -> onCancelClicked(this, view));
        }
        // setProgressTintList exists only from API 21, so older devices keep the bar's default
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ProgressBar progressBar = this.tintedProgressBar;
            if (progressBar != null) {
                progressBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(requireActivity(), R.color.progress_tint)));
            }
        }
        // The flag is raised before the first tick is scheduled, because each tick checks it
        // before going on. A view rebuilt after onDestroyView restarts the chain from the starting
        // value.
        this.timerRunning = true;
        updateProgress(this.progress);
        TextView textView = this.clientNameView;
        if (textView != null) {
            PaymentDetailsModel paymentDetailsModel = this.paymentDetails;
            textView.setText(paymentDetailsModel != null ? paymentDetailsModel.getClientName() : null);
        }
        TextView textView2 = this.amountView;
        if (textView2 != null) {
            ActiveMapping activeMapping2 = this.activeMapping;
            // With a null mapping the total is null, and the %f conversion prints the text
            // "null".
            // Two decimals in the default locale, so 1234.5 becomes "1234.50", or "1234,50" where
            // the locale uses a decimal comma.
            textView2.setText(String.format("%.02f", activeMapping2 != null ? calculateTotal(activeMapping2) : null));
        }
    }

    // Picks the last fee slab covering the request amount and adds the donation to its fee.
    private final BigDecimal calculateTotal(ActiveMapping activeMapping) {
        // Every slab is checked, both bounds are inclusive, and a later match replaces an earlier
        // one. With slabs 0–1000 and 1000–5000 and a request of 1000, both cover it and the second
        // is used.
        ArrayList<FeeList> feeList = activeMapping.getFeeList();
        FeeList item = null;
        for (FeeList range : feeList) {
            PaymentDetailsModel paymentDetailsModel = this.paymentDetails;
            Double requestAmount = paymentDetailsModel != null ? paymentDetailsModel.getRequestAmount() : null;

            if (requestAmount.doubleValue() >= range.getSlabFloor()) {
                if (requestAmount.doubleValue() <= range.getSlabCeiling()) {
                    item = range;
                }
            }
        }

        // With no covering slab, or no slabs at all, no fee is known and the request amount stands.
        BigDecimal totalAmount = BigDecimal.valueOf(this.paymentDetails.getRequestAmount());
        if (item != null) {
            // The fee is worked out from the chosen slab together with the details and the
            // mapping.
            totalAmount = PaymentHelper.INSTANCE.computeTotalAmount(item, this.paymentDetails, activeMapping);
        }

        PaymentDetailsModel paymentDetailsModel3 = this.paymentDetails;
        Float donationAmount = paymentDetailsModel3 != null ? paymentDetailsModel3.getDonationAmount() : null;

        float donationAmount2 = donationAmount.floatValue();
        // String.valueOf keeps the float's short decimal form. A donation of 0.1f adds exactly
        // 0.1, whereas new BigDecimal(0.1f) would add 0.100000001490116119384765625.
        BigDecimal add = totalAmount.add(new BigDecimal(String.valueOf(donationAmount2)));

        return add;
    }

    // Sets the progress, then advances it by one every 100 ms on a background thread until the view
    // is destroyed.
    private final void updateProgress(int progress) {
        ProgressBar progressBar = this.tintedProgressBar;
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }

        // Each call starts a new thread that sleeps and then calls back here with the next value,
        // so each tick is one short-lived thread. Ten ticks take about a second and raise the
        // value by ten.
        new Thread(() -> scheduleProgress(this, progress)).start();
    }

    private static final void scheduleProgress(PaymentSummaryDialogFragment dialogFragment, int progress) {
        // An interrupted sleep is printed and the tick carries on early; it does not end the
        // chain.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Checked after each sleep. Once onDestroyView clears the flag, the sleeping tick ends
        // without scheduling another.
        if (dialogFragment.timerRunning) {
            dialogFragment.updateProgress(progress + 1);
        }
    }

    private static final void onPayClicked(PaymentSummaryDialogFragment dialogFragment, View view) {
        Button button = dialogFragment.payButton;
        if (button != null) {
            // The pressed look is set just before dismissing, so it shows only while the dialog
            // closes.
            button.setBackgroundResource(R.drawable.button_selected);
        }
        dialogFragment.dismiss();
    }

    private static final void onCancelClicked(PaymentSummaryDialogFragment dialogFragment, View view) {
        dialogFragment.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.dialog_payment_summary, container, false);
        bindViews(inflate);
        populateViews();
        return inflate;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the view is torn down, so the next tick stops instead of updating a bar
        // whose view is gone.
        this.timerRunning = false;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        Window window;
        Window window2;
        super.onStart();
        Dialog dialog = getDialog();
        // Replaces the window's default background with a clear one, so only what the layout draws
        // is seen.
        if (dialog != null && (window2 = dialog.getWindow()) != null) {
            window2.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        Dialog dialog2 = getDialog();
        if (dialog2 != null && (window = dialog2.getWindow()) != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
