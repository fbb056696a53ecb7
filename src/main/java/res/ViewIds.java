package res;

/** View ids of the generated app.R, under the names the code uses. */
public final class ViewIds {
    private ViewIds() {
    }

    public static final int action_button = app.R.id.action_button;
    public static final int amount_text = app.R.id.amount_text;
    public static final int backButton = app.R.id.backButton;
    public static final int bankList = app.R.id.bankList;
    public static final int bankLogo = app.R.id.bankLogo;
    public static final int bankName = app.R.id.bankName;
    public static final int brandLogo = app.R.id.brandLogo;
    public static final int cancel_button = app.R.id.cancel_button;
    public static final int cardContainer = app.R.id.cardContainer;
    public static final int cardErrorText = app.R.id.cardErrorText;
    public static final int cardHolderAnchor = app.R.id.cardHolderAnchor;
    public static final int cardHolderName = app.R.id.cardHolderName;
    public static final int cardIcon = app.R.id.cardIcon;
    public static final int cardLabel = app.R.id.cardLabel;
    public static final int cardNumber = app.R.id.cardNumber;
    public static final int cardNumberAnchor = app.R.id.cardNumberAnchor;
    public static final int cardTitle = app.R.id.cardTitle;
    public static final int cashModeCheck = app.R.id.cashModeCheck;
    public static final int cashModeName = app.R.id.cashModeName;
    public static final int creditTab = app.R.id.creditTab;
    public static final int creditTabIndicator = app.R.id.creditTabIndicator;
    public static final int cvv = app.R.id.cvv;
    public static final int cvvLabel = app.R.id.cvvLabel;
    public static final int debitTab = app.R.id.debitTab;
    public static final int debitTabIndicator = app.R.id.debitTabIndicator;
    public static final int donationAmount = app.R.id.donationAmount;
    public static final int donationCheck = app.R.id.donationCheck;
    public static final int expiryDate = app.R.id.expiryDate;
    public static final int helpIcon = app.R.id.helpIcon;
    public static final int loaderAnimation = app.R.id.loaderAnimation;
    public static final int loaderLayout = app.R.id.loaderLayout;
    public static final int loading_text = app.R.id.loading_text;
    public static final int lottie_view = app.R.id.lottie_view;
    public static final int lottieView = app.R.id.lottieView;
    public static final int message_text = app.R.id.message_text;
    public static final int modeCard = app.R.id.modeCard;
    public static final int modeList = app.R.id.modeList;
    public static final int netBankingList = app.R.id.netBankingList;
    public static final int ok_button = app.R.id.ok_button;
    public static final int performanceContainer = app.R.id.performanceContainer;
    public static final int performanceLayout = app.R.id.performanceLayout;
    public static final int primary_button = app.R.id.primary_button;
    public static final int proceedButton = app.R.id.proceedButton;
    public static final int progress_bar = app.R.id.progress_bar;
    public static final int qrContainer = app.R.id.qrContainer;
    public static final int qrImage = app.R.id.qrImage;
    public static final int radioSelection = app.R.id.radioSelection;
    public static final int recyclerView = app.R.id.recyclerView;
    public static final int retryButton = app.R.id.retryButton;
    public static final int selectedIcon = app.R.id.selectedIcon;
    public static final int selectedModeText = app.R.id.selectedModeText;
    public static final int statusText = app.R.id.statusText;
    public static final int timer_progress = app.R.id.timer_progress;
    public static final int timerText = app.R.id.timerText;
    public static final int title_text = app.R.id.title_text;
    public static final int upiAppList = app.R.id.upiAppList;
    public static final int walletCheck = app.R.id.walletCheck;
    public static final int walletList = app.R.id.walletList;
    public static final int walletLogo = app.R.id.walletLogo;
    public static final int walletName = app.R.id.walletName;
    public static final int webView = app.R.id.webView;
}
