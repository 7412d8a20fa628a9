/*
 * Lets the user buy a coin pack from the in-app billing store and then reports the new balance to
 * the caller. On creation, the activity connects the billing client, loads the user's balance and
 * the product list from the backend, and builds a three-column grid of product cards. The first
 * card with enough coins to cover the lacking amount passed in the intent is selected
 * automatically. The buy button looks up the chosen product's store details and launches the
 * billing flow. Each purchased item, whether reported by the listener or found by querying on
 * create and resume, is consumed and then verified by the backend. On success, the activity
 * finishes with RESULT_OK and the new balance.
 */
package com.pellevik.android.onair;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.pellevik.android.BaseActivity;
import com.pellevik.android.MainApplication;
import com.pellevik.android.R;
import com.pellevik.android.bridge.BaseObserverBridge;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.superchat.product.BalanceResponse;
import com.pellevik.android.superchat.product.ChargeProduct;
import com.pellevik.android.superchat.product.ChargeProductsCollection;
import com.pellevik.android.superchat.product.ReceiptVerifyResponse;
import com.pellevik.android.superchat.product.RequestVerifyReceipt;
import com.pellevik.android.superchat.product.RequestVerifyReceiptBody;
import com.pellevik.android.utils.WheelUtils;
import com.pellevik.android.view.ChargeCoinCardFrameLayout;
import com.pellevik.android.webservice.api.PellevikApi;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * LackBalance Charge
 */

public class LackBalanceChargeActivity extends BaseActivity {
    private final static String TAG_BILLING = "billing charge activity";
    public static final int REQUEST_CODE_SUPER_CHAT = 9;
    public static final int REQUEST_CODE_EVENT_FAN = 10;
    /**
     * Intent key for the number of coins the user is short. It is read in onCreate, and -1 stands
     * for absent.
     */
    private static final String EXTRA_LACK = "extra_lack";
    /**
     * Result key under which verifyReceipt returns the verified new balance as an int.
     */
    public static final String EXTRA_NEW_BALANCE = "extra_new_balance";
    /**
     * The coin shortfall from the intent, or -1, which turns off the automatic product selection.
     */
    private int lackBalance;

    /**
     * Builds the launch intent that carries the shortfall, which onCreate reads back under the
     * same key.
     */
    public static Intent loadMe(Context context, int i){
        return new Intent(context, com.pellevik.android.onair.LackBalanceChargeActivity.class)
                .putExtra(EXTRA_LACK, i);
    }


    private TextView balanceAmount;
    private GridLayout coinGrid;
    private TextView buyView;
    private ImageView closeView;
    private LinearLayout balanceLayout;
    /**
     * The card selected last, kept so the next click can return it to the unselected style.
     */
    private ChargeCoinCardFrameLayout old;
    /**
     * The product behind the selected card. The buy button does nothing while this is null.
     */
    private ChargeProduct chosenProduct;


    private volatile boolean connected;
    /**
     * Receives the result of each billing flow. On OK with a non-null list, every purchase goes
     * through handlePurchase. A user cancellation is only logged, and any other code is logged and
     * shown to the user.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = (result, purchases) -> {
        if(result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){
            for (Purchase purchase : purchases) {
                String orderId = purchase.getOrderId();
                Timber.tag(TAG_BILLING).i("order Id is %s", orderId);
                handlePurchase(purchase);
            }
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Timber.tag(TAG_BILLING).i("purchase user cancel error %s", result.getResponseCode());
            // Handle an error caused by a user cancelling the purchase flow.
        } else {
            // Handle any other error codes.
            Timber.tag(TAG_BILLING).i("purchase update error %s", result.getResponseCode());
            showError(result.getResponseCode(), result.getDebugMessage());

        }
    };

    /**
     * The client is built from the application context with this activity's listener, and pending
     * purchases are enabled. Pending purchases never reach PURCHASED right away, so handlePurchase
     * skips them until a later query reports them as bought.
     */
    private final BillingClient billingClient = BillingClient.newBuilder(MainApplication.getAppComponent().application())
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lackBalance = getIntent().getIntExtra(EXTRA_LACK, -1);
        setContentView(getLayoutId());
        initView();
        initData();
        // Purchases completed while the activity was not listening are picked up here and again in
        // onResume.
        handleOffTimePurchase();
    }

    @Override protected void onResume() {
        super.onResume();
        handleOffTimePurchase();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Ends the billing connection opened in initData so the client does not outlive the
        // activity.
        if(billingClient != null) billingClient.endConnection();
    }

    /**
     * Asks the billing client for in-app purchases it still holds and sends each one through
     * handlePurchase. Once a purchase has been consumed it is no longer returned, so running this
     * on every create and resume does not repeat finished work.
     */
    void handleOffTimePurchase() {
        if(billingClient != null) billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, list) -> {
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                if(list.size() > 0){
                    for (Purchase purchase : list) {
                        handlePurchase(purchase);
                    }
                }
            }
        });
    }

    private void showError(int code, String message) {
        // Posted to the UI thread because billing callbacks are not assumed to run on it.
        runOnUiThread(() -> {
            Toast.makeText(this, code + "--->" + message, Toast.LENGTH_SHORT).show();;
        });
    }

    /**
     * Acts only on PURCHASED items. It consumes the purchase first and asks the backend to verify
     * the receipt only if the consume returns OK, so a failed consume ends with just a log line.
     */
    void handlePurchase(Purchase purchase) {
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            String token = purchase.getPurchaseToken();
            String packageName = purchase.getPackageName();
            // Only the first SKU is used, because each billing flow launched here carries a
            // single-product list.
            String productId = purchase.getSkus().get(0);
            Timber.tag(TAG_BILLING).i("purchase packageName is %s", packageName);
            Timber.tag(TAG_BILLING).i("purchase productId is %s", productId);
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(token).build();

            ConsumeResponseListener responseListener = (billingResult, s) -> {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    Timber.tag(TAG_BILLING).i("make sure consume re-usable");
                    // Verification is moved to the main executor because its success callback
                    // updates a TextView and finishes the activity.
                    ContextCompat.getMainExecutor(this).execute(() -> {
                        verifyReceipt(packageName, productId, token);
                    });
                }else {
                    Timber.tag(TAG_BILLING).i("consume async result error , code is %s", billingResult.getResponseCode());
                }
            };

            billingClient.consumeAsync(params, responseListener);
        }
    }

    /**
     * Serialises package name, product id and purchase token to JSON and wraps the string in the
     * request object for the verify endpoint. On success, the balance the server returns is
     * displayed and sent back as the activity result.
     */
    void verifyReceipt(String packageName, String productId, String purchaseToken) {
        RequestVerifyReceiptBody body = new RequestVerifyReceiptBody(packageName, productId, purchaseToken);
        String finalBody = new Gson().toJson(body);
        PellevikApi api = UserOperations.getInstance().api();
        executeRequest(api.verifyReceipt(genPaymentUrl("/api/v1/orders/verify_receipt"),
                genUserToken(),
                new RequestVerifyReceipt(finalBody)), new BaseObserverBridge<ReceiptVerifyResponse>(true, this) {
            @Override protected void onSuccess(ReceiptVerifyResponse response) {
                Timber.tag(TAG_BILLING).i("verify receipt successfully");
                long newBalance = response.getUser().getBalance();
                balanceAmount.setText(String.valueOf(newBalance));
                Intent intent = new Intent(LackBalanceChargeActivity.this, OnAirChatVideoActivity.class);
                // The balance is cast to int because the result extra is stored as an int.
                intent.putExtra(EXTRA_NEW_BALANCE, (int) newBalance);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    protected void initView() {
        balanceAmount = findViewById(R.id.balance_amount);
        coinGrid = findViewById(R.id.coins_grid);
        balanceLayout = findViewById(R.id.my_balance);
        buyView = findViewById(R.id.buy_button);
        closeView = findViewById(R.id.close_button);
        // Closing returns RESULT_CANCELED, so the caller can tell it apart from a finished
        // purchase.
        closeView.setOnClickListener(v -> {
            setResult(RESULT_CANCELED, new Intent(this, OnAirChatVideoActivity.class));
            finish();
        });
    }

    /**
     * Recolours a background drawable of any of three kinds; a drawable of any other type is left
     * unchanged. Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    private void setDrawableColor(Drawable drawable, String colorString){
        if(drawable instanceof ShapeDrawable){
            ((ShapeDrawable)drawable).getPaint().setColor(Color.parseColor(colorString));
        }else if(drawable instanceof GradientDrawable){
            ((GradientDrawable)drawable).setColor(Color.parseColor(colorString));
        }else if(drawable instanceof ColorDrawable){
            ((ColorDrawable)drawable).setColor(Color.parseColor(colorString));
        }
    }

    private void initBillingClient() {
        // Connecting is asynchronous: connected turns true only when setup finishes with OK, and
        // turns false when the service disconnects.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    connected = true;
                    Timber.tag(TAG_BILLING).i("billing client is ready!");
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
                // The disconnect callback is not assumed to be on the UI thread, so the toast is
                // posted there.
                runOnUiThread(() -> Toast.makeText(LackBalanceChargeActivity.this, "billing client is DISCONNECTED!" , Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Starts the billing connection and then fires two independent backend requests, one for the
     * current balance and one for the product list, whose callbacks may arrive in either order.
     */
    protected void initData() {
        initBillingClient();
        PellevikApi api = UserOperations.getInstance().api();
        executeRequest(api.getMyBalance(genPaymentUrl("/api/v1/users/me"), genUserToken()), new BaseObserverBridge<BalanceResponse>(true, this) {
            @Override protected void onSuccess(BalanceResponse balanceResponse) {
                if(balanceResponse != null){
                    balanceAmount.setText(String.valueOf(balanceResponse.getBalance()));
                }
            }
        });

        executeRequest(api.getChargeProducts(genPaymentUrl("/api/v1/charge_products"), genUserToken()), new BaseObserverBridge<ChargeProductsCollection>(true, this) {
            @Override protected void onSuccess(ChargeProductsCollection chargeProductsCollection) {
                // The balance row and buy button appear only once products have loaded.
                balanceLayout.setVisibility(View.VISIBLE);
                buyView.setVisibility(View.VISIBLE);
                // Until a card is chosen, the buy button gets the selection red with an alpha byte
                // of 0x80, so it looks dimmed.
                setDrawableColor(buyView.getBackground(), "#80D3322B");
                List<ChargeProduct> products = chargeProductsCollection.getProducts();
                ChargeCoinCardFrameLayout control = null;
                if(products != null && products.size() > 0){
                    int productSize = products.size();
                    int columns = 3;
                    // Rows are the ceiling of products divided by three. For 7 products, 7 % 3 is
                    // 1, so rows is 7 / 3 + 1 = 3, and the last row holds a single card.
                    int flag = productSize % columns;
                    int rows = 0;
                    if(flag == 0){
                        rows = productSize / columns;
                    }else {
                        rows = productSize / columns + 1;
                    }
                    coinGrid.setColumnCount(columns);
                    coinGrid.setRowCount(rows);

                    //dynamically add grid item view
                    int screenWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
                    // Becomes true at the first card that covers the shortfall, so later cards
                    // that also cover it are not selected instead.
                    boolean detectTop = false;



                    for(int i=0; i<rows;i++){
                        for(int j=0;j<columns; j++){
                            // Cells are filled row by row. In the 7-product example, the cell at i
                            // = 2, j = 1 gives index 7, which is past the last index 6, so that
                            // cell and the one after it stay empty.
                            int index = i*3 + j;
                            if(index <= products.size() - 1){
                                ChargeProduct chargeProduct = products.get(index);
                                String coin_amount = String.valueOf(chargeProduct.getCoins());
                                String coin_price = String.valueOf(chargeProduct.getPrice());
                                ChargeCoinCardFrameLayout chargeCoinCard = new ChargeCoinCardFrameLayout(LackBalanceChargeActivity.this, null);
                                chargeCoinCard.setViewCoinAmount(coin_amount, false);
                                chargeCoinCard.setViewCoinPrice(coin_price, false);
                                chargeCoinCard.setBGColor("#ffffff");
                                GridLayout.Spec rowSpec = GridLayout.spec(i);
                                GridLayout.Spec columnSpec = GridLayout.spec(j);
                                // Each card's click listener keeps its own card and product, so a
                                // click selects exactly the card that was tapped.
                                ChargeCoinCardFrameLayout finalChargeCoinCard = chargeCoinCard;
                                chargeCoinCard.setOnClickListener(v -> {
                                    //to gray out
                                    if(old != null){
                                        old.setViewCoinAmountFocus(false);
                                        old.setViewCoinPriceFocus(false);
                                        old.setBGColor("#ffffff");
                                    }
                                    finalChargeCoinCard.setViewCoinAmountFocus(true);
                                    finalChargeCoinCard.setViewCoinPriceFocus(true);
                                    finalChargeCoinCard.setBGColor("#D3322B");
                                    old = finalChargeCoinCard;
                                    setDrawableColor(buyView.getBackground(), "#D3322B");
                                    chosenProduct = chargeProduct;
                                    Timber.tag(TAG_BILLING).i("choose product is %s", chosenProduct);
                                });
                                GridLayout.LayoutParams params = new GridLayout.LayoutParams(rowSpec, columnSpec);
                                params.setGravity(Gravity.CENTER);
                                // The outer columns get a margin only on their inner side and the
                                // middle column gets one on both sides; every card gets the same
                                // top margin.
                                switch (j){
                                    case 0:
                                        params.setMargins(0, WheelUtils.dip2px(LackBalanceChargeActivity.this, 10), WheelUtils.dip2px(LackBalanceChargeActivity.this, 5), 0);
                                        break;
                                    case 1:
                                        params.setMargins(WheelUtils.dip2px(LackBalanceChargeActivity.this, 5), WheelUtils.dip2px(LackBalanceChargeActivity.this, 10), WheelUtils.dip2px(LackBalanceChargeActivity.this, 5), 0);
                                        break;
                                    case 2:
                                        params.setMargins(WheelUtils.dip2px(LackBalanceChargeActivity.this, 5), WheelUtils.dip2px(LackBalanceChargeActivity.this, 10), 0, 0);
                                        break;
                                    default:
                                        break;
                                }
                                // Each card takes a third of the screen width after subtracting
                                // dip2px(56). With a 1080-pixel-wide screen and dip2px(56)
                                // returning 168, that is (1080 - 168) / 3 = 304 pixels.
                                params.width = (screenWidth - WheelUtils.dip2px(LackBalanceChargeActivity.this, 56))/3;
                                params.height = WheelUtils.dip2px(LackBalanceChargeActivity.this, 80);

                                coinGrid.addView(chargeCoinCard, params);
                                if(!detectTop){
                                    if(lackBalance != -1){
                                        // The coin count is turned back into an int to compare it
                                        // with the shortfall. For example, with a shortfall of 50
                                        // and packs of 20, 60 and 100 coins, the 60-coin card is
                                        // chosen.
                                        if(Integer.parseInt(coin_amount) >= lackBalance){
                                            detectTop = true;
                                            control = chargeCoinCard;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The tapped product's id is looked up as a single in-app SKU. When details
                    // come back, the first one launches the billing flow, and the outcome arrives
                    // later in purchasesUpdatedListener.
                    buyView.setOnClickListener(v -> {
                        //here starts the google distribution
                        if(chosenProduct != null){
                            List<String> skuLst = Collections.singletonList(chosenProduct.getProduct_id());
                            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                            builder.setSkusList(skuLst).setType(BillingClient.SkuType.INAPP);

                            billingClient.querySkuDetailsAsync(builder.build(), (billingResult, list) -> {
                                if(list != null && list.size() > 0){
                                    Timber.tag(TAG_BILLING).i("fetch product detail is %s", list.get(0));
                                    BillingFlowParams param = BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build();
                                    BillingResult launch = billingClient.launchBillingFlow(LackBalanceChargeActivity.this, param);
                                    Timber.tag(TAG_BILLING).i("billing response code is %s", launch.getResponseCode());
                                }else {
                                    Timber.tag(TAG_BILLING).i("billingResult error , sku list is null %s", billingResult.getResponseCode());
                                    // An empty or null detail list means nothing can be bought, so
                                    // the code and debug message are shown in a toast on the UI
                                    // thread.
                                    runOnUiThread(() -> {
                                        Toast.makeText(LackBalanceChargeActivity.this, "message: " + billingResult.getDebugMessage() + " empty code is " + billingResult.getResponseCode(), Toast.LENGTH_SHORT).show();
                                    });
                                }
                            });
                        }
                    });
                }

                if(control != null){
                    // Simulating a click runs the card's click listener, so the automatically
                    // chosen card gets the same highlight and chosenProduct that a tap would give
                    // it.
                    control.performClick();
                }

            }
        });
    }

    protected int getLayoutId() {
        return R.layout.activity_lack_balance_charge;
    }
}
