package res;

/** Drawable ids of the generated app.R, under the names the code uses. */
public final class DrawableRes {
    private DrawableRes() {
    }

    public static final int airtelMoney = app.R.drawable.airtel_money;
    public static final int amazonPay = app.R.drawable.amazon_pay;
    public static final int amex = app.R.drawable.amex;
    public static final int bhim = app.R.drawable.bhim;
    public static final int button_selected = app.R.drawable.button_selected;
    public static final int cardTypeDefault = app.R.drawable.card_type_default;
    public static final int cardTypeSelected = app.R.drawable.card_type_selected;
    public static final int cardTypeUnselected = app.R.drawable.card_type_unselected;
    public static final int cashSelected = app.R.drawable.cash_selected;
    public static final int cashUnselected = app.R.drawable.cash_unselected;
    public static final int discover = app.R.drawable.discover;
    public static final int freeCharge = app.R.drawable.free_charge;
    public static final int googlePay = app.R.drawable.google_pay;
    public static final int impsSelected = app.R.drawable.imps_selected;
    public static final int impsUnselected = app.R.drawable.imps_unselected;
    public static final int inputBackground = app.R.drawable.input_background;
    public static final int inputErrorBackground = app.R.drawable.input_error_background;
    public static final int jcb = app.R.drawable.jcb;
    public static final int jioMoney = app.R.drawable.jio_money;
    public static final int maestro = app.R.drawable.maestro;
    public static final int mastercard = app.R.drawable.mastercard;
    public static final int neftSelected = app.R.drawable.neft_selected;
    public static final int neftUnselected = app.R.drawable.neft_unselected;
    public static final int olaMoney = app.R.drawable.ola_money;
    public static final int paytm = app.R.drawable.paytm;
    public static final int phonePe = app.R.drawable.phone_pe;
    public static final int rtgsSelected = app.R.drawable.rtgs_selected;
    public static final int rtgsUnselected = app.R.drawable.rtgs_unselected;
    public static final int rupay = app.R.drawable.rupay;
    public static final int star = app.R.drawable.star;
    public static final int tabCheck = app.R.drawable.tab_check;
    public static final int unionpay = app.R.drawable.unionpay;
    public static final int visa = app.R.drawable.visa;
}
