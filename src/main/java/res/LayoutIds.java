package res;

/** Layout ids of the generated app.R, under the names the code uses. */
public final class LayoutIds {
    private LayoutIds() {
    }

    public static final int cardPaymentFragment = app.R.layout.card_payment_fragment;
    public static final int cardTypeLayout = app.R.layout.card_type_layout;
    public static final int cashModeLayout = app.R.layout.cash_mode_layout;
    public static final int checkoutFragment = app.R.layout.checkout_fragment;
    public static final int dialog_button = app.R.layout.dialog_button;
    public static final int dialog_callback = app.R.layout.dialog_callback;
    public static final int dialog_centered = app.R.layout.dialog_centered;
    public static final int dialog_failure = app.R.layout.dialog_failure;
    public static final int dialog_loading = app.R.layout.dialog_loading;
    public static final int dialog_message = app.R.layout.dialog_message;
    public static final int dialog_payment_summary = app.R.layout.dialog_payment_summary;
    public static final int dialog_text_loading = app.R.layout.dialog_text_loading;
    public static final int donationLayout = app.R.layout.donation_layout;
    public static final int fragmentPaymentMode = app.R.layout.fragment_payment_mode;
    public static final int fragmentPaymentOptions = app.R.layout.fragment_payment_options;
    public static final int netBankingLayout = app.R.layout.net_banking_layout;
    public static final int paymentFragment = app.R.layout.payment_fragment;
    public static final int upiIntentFragment = app.R.layout.upi_intent_fragment;
    public static final int walletLayout = app.R.layout.wallet_layout;
}
