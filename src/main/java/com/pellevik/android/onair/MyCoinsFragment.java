/*
 * Shows the user's coin balance and a three-column grid of coin packs, and buys the chosen pack
 * through Google Play Billing. initData starts the billing connection and asks the payment server
 * for the balance and the product list. Tapping a card records it in chosenProduct, and the buy
 * button looks up that product's SKU details and launches the billing flow. Purchases arrive
 * through purchasesUpdatedListener, or through handleOffTimePurchase on resume. handlePurchase
 * consumes each one and then sends its receipt to the server, whose reply updates the shown
 * balance. The billing connection is ended in onDestroyView and again in onDestroy.
 */
package com.pellevik.android.onair;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pellevik.android.BaseFragment;
import com.pellevik.android.MainActivity;
import com.pellevik.android.MainApplication;
import com.pellevik.android.R;
import com.pellevik.android.bridge.BaseObserverBridge;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.main.NavigationBarInfo;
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

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class MyCoinsFragment extends BaseFragment implements NavigationBarInfo.Provider {
    public static final String TAG = MyCoinsFragment.class.getSimpleName();
    /**
     * Log tag shared by every billing-related Timber message in this fragment.
     */
    private static final String TAG_BILLING = "billing charge fragment";
    private LinearLayout balanceLayout;
    private TextView buyView;
    private TextView amountTitle;
    private TextView balanceAmount;
    private GridLayout coinGrid;
    private CompositeSubscription compositeSubscription;

    /**
     * Card currently highlighted in the grid, kept so the next tap can reset it to white; null
     * until the first tap.
     */
    private ChargeCoinCardFrameLayout old;
    /**
     * Product picked by the last card tap and read by the buy button; while null, the buy button
     * does nothing.
     */
    private ChargeProduct chosenProduct;

    /**
     * Builds a fresh fragment on each call and passes it to the activity's single instance with
     * the title "My Coins".
     */
    public static void show() {
        MyCoinsFragment fragment = new MyCoinsFragment();
        MainActivity.getInstance().showFragment(fragment, true, "My Coins", true);
    }

    /**
     * Posts a toast reading code, "--->", then message, on the UI thread, for example
     * "6--->Error". Nothing is shown once the fragment has no activity or mContext is null.
     */
    private void showError(final int code, final String message) {
        if (getActivity() != null && mContext != null) {
            getActivity().runOnUiThread(() -> {
                Toast.makeText(mContext, code + "--->" + message, Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Receives the outcome of billing flows started by the buy button. On OK with a non-null list,
     * every purchase is logged and passed to handlePurchase. A user cancel is only logged, and any
     * other code is logged and shown as a toast.
     */
    PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                String orderId = purchase.getOrderId();
                Timber.tag(TAG_BILLING).i("order Id is %s", orderId);
                handlePurchase(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Timber.tag(TAG_BILLING).i("purchase user cancel error %s", billingResult.getResponseCode());
            Timber.tag(TAG_BILLING).i("purchase user cancel error message is %s", billingResult.getDebugMessage());
        } else {
            Timber.tag(TAG_BILLING).i("purchase update error %s", billingResult.getResponseCode());
            Timber.tag(TAG_BILLING).i("purchase update error message %s", billingResult.getDebugMessage());
            showError(billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    };

    /**
     * Built once per fragment instance from the application context, so it keeps no reference to
     * the activity. enablePendingPurchases must be called before build in this billing library.
     * The connection itself is opened later, in initBillingClient.
     */
    private final BillingClient billingClient = BillingClient.newBuilder(MainApplication.getAppComponent().context())
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases()
        .build();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Created again with each view; it is unsubscribed in onDestroyView.
        compositeSubscription = new CompositeSubscription();
        // Clears whatever the container already holds. The layout is inflated with attachToRoot
        // false, so the fragment manager does the attaching.
        container.removeAllViews();
        return inflater.inflate(R.layout.fragment_my_coin, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The views are looked up before initData, because its network callbacks write into them.
        balanceAmount = view.findViewById(R.id.balance_amount);
        coinGrid = view.findViewById(R.id.coins_grid);
        amountTitle = view.findViewById(R.id.amount_title);
        balanceLayout = view.findViewById(R.id.my_balance);
        buyView = view.findViewById(R.id.buy_button);
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume to pick up purchases made while the screen was away. It does
        // nothing while the billing connection is still being set up.
        handleOffTimePurchase();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            // Also ended in onDestroyView; this call covers destruction of the fragment itself.
            billingClient.endConnection();
        }
    }

    /**
     * Parses a "#RRGGBB" or "#AARRGGBB" string with Color.parseColor and applies it to a shape,
     * gradient or plain color drawable; any other drawable type is left unchanged. For example,
     * "#80D3322B" gives the same red as "#D3322B" at alpha 0x80, which is 128 of 255.
     */
    private void setDrawableColor(Drawable drawable, String color) {
        if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable) drawable).getPaint().setColor(Color.parseColor(color));
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(Color.parseColor(color));
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable) drawable).setColor(Color.parseColor(color));
        }
    }


    /**
     * Opens the billing connection asynchronously. Only a failed setup is reported, as a toast
     * with the library's debug message. A later disconnect is not handled.
     */
    private void initBillingClient() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Timber.tag(TAG_BILLING).i("billing client is ready!");
                } else {
                    Timber.tag(TAG_BILLING).i("billing client connection fail %s", billingResult.getResponseCode());
                    Timber.tag(TAG_BILLING).i("billing client connection fail message is %s", billingResult.getDebugMessage());
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(mContext, billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }


    /**
     * Queries the in-app purchases the account currently owns and hands each one to
     * handlePurchase. A non-OK result or an empty list leaves everything as it is. The whole query
     * is skipped unless the client reports ready.
     */
    void handleOffTimePurchase() {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                } else {
                    if (purchases.size() > 0) {
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                    }
                }
            });
        }
    }

    /**
     * Acts only on PURCHASED purchases, so pending ones wait for a later update. The first SKU is
     * taken as the product id. The token is consumed so the same pack can be bought again, and
     * only after a successful consume is the receipt sent for verification.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            String purchaseToken = purchase.getPurchaseToken();
            String packageName = purchase.getPackageName();
            String productId = purchase.getSkus().get(0);
            Timber.tag(TAG_BILLING).i("purchase token is %s", purchaseToken);
            Timber.tag(TAG_BILLING).i("purchase packageName is %s", packageName);
            Timber.tag(TAG_BILLING).i("purchase productId is %s", productId);

            ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            ConsumeResponseListener listener = (billingResult, s) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Timber.tag(TAG_BILLING).i("make sure consume re-usable");
                    // verifyReceipt ends up writing to balanceAmount, so it is posted to the main
                    // thread through mContext's main executor.
                    ContextCompat.getMainExecutor(mContext).execute(() -> {
                        verifyReceipt(packageName, productId, purchaseToken);
                    });
                } else {
                    // When the consume fails, the failure is logged and the receipt is not sent.
                    Timber.tag(TAG_BILLING).i("consume async result error , code is %s", billingResult.getResponseCode());
                    Timber.tag(TAG_BILLING).i("consume async result error , message is %s", billingResult.getDebugMessage());
                }
            };
            billingClient.consumeAsync(consumeParams, listener);
        }
    }

    /**
     * Serializes package name, product id and token to JSON with Gson and wraps that string in the
     * request. The request goes to the verify_receipt path with the user token. On success, the
     * balance in the response's user object replaces the shown balance.
     */
    void verifyReceipt(String packageName, String productId, String purchaseToken) {
        RequestVerifyReceiptBody body = new RequestVerifyReceiptBody(packageName, productId, purchaseToken);
        String s = new Gson().toJson(body);
        RequestVerifyReceipt receipt = new RequestVerifyReceipt(s);
        executeRequest(UserOperations.getInstance().api().verifyReceipt(genPaymentUrl("/api/v1/orders/verify_receipt"), genUserToken(), receipt),
            new BaseObserverBridge<ReceiptVerifyResponse>(true, this) {
                @Override
                protected void onSuccess(@NonNull ReceiptVerifyResponse response) {
                    Timber.tag(TAG_BILLING).i("verify receipt successfully");
                    long balance = response.getUser().getBalance();
                    balanceAmount.setText(String.valueOf(balance));
                }
            });
    }

    /**
     * Starts the billing connection first, then issues two independent requests: the balance and
     * the product list. Their replies can arrive in either order and touch different views.
     */
    protected void initData() {
        initBillingClient();
        PellevikApi api = UserOperations.getInstance().api();
        executeRequest(api.getMyBalance(genPaymentUrl("/api/v1/users/me"), genUserToken()),
            new BaseObserverBridge<BalanceResponse>(false, this) {
                @Override
                protected void onSuccess(@NonNull BalanceResponse response) {
                    if (response != null) {
                        balanceAmount.setText(String.valueOf(response.getBalance()));
                    }
                }
            });

        executeRequest(api.getChargeProducts(genPaymentUrl("/api/v1/charge_products"), genUserToken()),
            new BaseObserverBridge<ChargeProductsCollection>(true, this) {
                @Override
                protected void onSuccess(@NonNull ChargeProductsCollection products) {
                    // The balance row, title and buy button appear only once the product list
                    // arrives. The button starts at the half-transparent red until a card is
                    // tapped.
                    balanceLayout.setVisibility(View.VISIBLE);
                    amountTitle.setVisibility(View.VISIBLE);
                    buyView.setVisibility(View.VISIBLE);
                    setDrawableColor(buyView.getBackground(), "#80D3322B");
                    List<ChargeProduct> itemData = products.getProducts();
                    if (itemData != null && itemData.size() > 0) {
                        // rowCount holds the number of columns, 3, and columnCount the number of
                        // rows, size divided by 3 rounded up. For example, 7 products give 7 % 3 =
                        // 1, so 7 / 3 + 1 = 3 rows, while 6 products give 2 rows.
                        final int rowCount = 3;
                        int size = itemData.size();
                        int columnCount = size % rowCount == 0 ? size / rowCount : size / rowCount + 1;
                        coinGrid.setColumnCount(rowCount);// 设置每行 三列
                        coinGrid.setRowCount(columnCount);// 设置容器的行数
                        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                        // Screen width in pixels, used below to split the row into three equal
                        // cards.
                        int width = wm.getDefaultDisplay().getWidth();
                        for (int i = 0; i < columnCount; i++) {
                            for (int j = 0; j < rowCount; j++) {
                                // Cell (i, j) shows product i*3+j. The bound check leaves the
                                // unused cells of the last row empty; with 7 products, row 2 fills
                                // only j = 0, which is index 6.
                                if (((i * rowCount) + j) <= itemData.size() - 1) {
                                    ChargeProduct product = itemData.get(i * rowCount + j);
                                    String numOfCoins = String.valueOf(product.getCoins());
                                    String price = String.valueOf(product.getPrice());
                                    // Each card starts unfocused with a white background.
                                    ChargeCoinCardFrameLayout coinLayout = new ChargeCoinCardFrameLayout(mContext, null);
                                    coinLayout.setViewCoinAmount(numOfCoins, false);
                                    coinLayout.setViewCoinPrice(price, false);
                                    coinLayout.setBGColor("#ffffff");

                                    GridLayout.Spec rowSpec = GridLayout.spec(i);// 设置i行j列
                                    GridLayout.Spec columnSpec = GridLayout.spec(j);
                                    // A tap restores the previously highlighted card, highlights
                                    // this one in red and makes it the new old. It also sets the
                                    // buy button to full red and records the product. Tapping the
                                    // same card twice simply highlights it again.
                                    coinLayout.setOnClickListener(v -> {
                                        if (old != null) {
                                            old.setViewCoinAmountFocus(false);
                                            old.setViewCoinPriceFocus(false);
                                            old.setBGColor("#ffffff");
                                        }
                                        coinLayout.setViewCoinAmountFocus(true);
                                        coinLayout.setViewCoinPriceFocus(true);
                                        coinLayout.setBGColor("#D3322B");
                                        old = coinLayout;
                                        setDrawableColor(buyView.getBackground(), "#D3322B");
                                        chosenProduct = product;
                                        Timber.tag(TAG_BILLING).i("choose product is %s", product);
                                    });

                                    GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(rowSpec,
                                        columnSpec);
                                    layoutParams.setGravity(Gravity.CENTER);
                                    // Every card gets 10 dp above it. The first column has no left
                                    // margin and the last has no right margin, and 5 dp separates
                                    // neighbouring cards.
                                    switch (j) {// 每行开头和结尾设置小一点的间距
                                        case 0:
                                            layoutParams.setMargins(0, WheelUtils.dip2px(mContext, 10), WheelUtils.dip2px(mContext, 5), 0);
                                            break;
                                        case 1:
                                            layoutParams.setMargins(WheelUtils.dip2px(mContext, 5), WheelUtils.dip2px(mContext, 10), WheelUtils.dip2px(mContext, 5), 0);
                                            break;
                                        case 2:
                                            layoutParams.setMargins(WheelUtils.dip2px(mContext, 5), WheelUtils.dip2px(mContext, 10), 0, 0);
                                            break;
                                    }
                                    // Card width is the screen width minus 56 dp, divided by 3.
                                    // For example, on a 1080 px screen where dip2px turns 56 into
                                    // 168, (1080 − 168) / 3 = 304 px.
                                    layoutParams.width = (width - WheelUtils.dip2px(mContext, 56)) / rowCount;
                                    layoutParams.height = WheelUtils.dip2px(mContext, 80);
                                    coinGrid.addView(coinLayout, layoutParams);
                                }
                            }
                        }
                        // Installed each time the product list loads. It queries SKU details for
                        // the chosen product id as an in-app item and launches the flow with the
                        // first result. The purchase result then arrives at
                        // purchasesUpdatedListener.
                        buyView.setOnClickListener(v -> {
                            if (chosenProduct != null) {
                                Timber.tag(TAG_BILLING).i("choose product is %s", chosenProduct.getProduct_id());
                                List<String> skuList = Collections.singletonList(chosenProduct.getProduct_id());
                                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                params.setSkusList(skuList)
                                    .setType(BillingClient.SkuType.INAPP);
                                SkuDetailsResponseListener listener = (billingResult, skuDetailsList) -> {
                                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                        Timber.tag(TAG_BILLING).i("fetch product detail is %s", skuDetailsList.get(0));
                                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetailsList.get(0))
                                            .build();
                                        // The launch code is only logged; success or failure of
                                        // the purchase is reported to purchasesUpdatedListener.
                                        BillingResult result = billingClient.launchBillingFlow(getActivity(), flowParams);
                                        int responseCode = result.getResponseCode();
                                        Timber.tag(TAG_BILLING).i("billing launch response code is %s", responseCode);
                                    } else {
                                        Timber.tag(TAG_BILLING).i("billingResult error , sku list is null %s", billingResult.getResponseCode());
                                        Timber.tag(TAG_BILLING).i("billingResult error , sku list is null message is %s", billingResult.getDebugMessage());
                                        // A null or empty SKU list shows the library's debug
                                        // message and response code as a toast posted on the UI
                                        // thread.
                                        getActivity().runOnUiThread(() -> {
                                            Toast.makeText(mContext, "message: " + billingResult.getDebugMessage() + "empty and code is " + billingResult.getResponseCode(), Toast.LENGTH_SHORT).show();
                                        });
                                    }
                                };
                                billingClient.querySkuDetailsAsync(params.build(), listener);
                            }
                        });
                    }
                }
            });
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        // Supplies the bar title, the same "My Coins" that show passes in.
        return new NavigationBarInfo() {
            @Override
            public String getTitle() {
                return "My Coins";
            }
        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view-scoped work: the subscriptions, the billing connection and the
        // value-channels listener held by OnAirEventsManager.
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
        }
        if (billingClient != null) {
            billingClient.endConnection();
        }
        OnAirEventsManager.getInstance(getActivity()).removeValueChannelsListener();

    }
}
