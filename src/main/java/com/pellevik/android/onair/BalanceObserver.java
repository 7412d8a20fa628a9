/*
 * Handles a balance lookup result for the live chat video screen. If the coins the activity wants
 * to spend exceed the returned balance, it opens the top-up screen for the shortfall with request
 * code 9. Otherwise it asks the activity to create the super chat order.
 */
package com.pellevik.android.onair;

import android.content.Intent;

import com.pellevik.android.bridge.BaseObserverBridge;
import com.pellevik.android.bridge.IViewBridge;
import com.pellevik.android.superchat.product.BalanceResponse;

import timber.log.Timber;

class BalanceObserver extends BaseObserverBridge<BalanceResponse> {

    final OnAirChatVideoActivity chatActivity;

    BalanceObserver(OnAirChatVideoActivity activity, boolean needDialog, IViewBridge viewBridge) {
        super(needDialog, viewBridge);
        this.chatActivity = activity;
    }

    @Override
    protected void onSuccess(BalanceResponse response) {
        int myBalance = response.getBalance();
        Timber.tag("fan activity with rx1").i("coins and my balance is %s,%s", chatActivity.coins, myBalance);
        if (chatActivity.coins > myBalance) {
            // The shortfall passed to the top-up screen: coins 50 with a balance of 30 gives 20.
            int needMore = chatActivity.coins - myBalance;
            Intent intent = LackBalanceChargeActivity.loadMe(chatActivity, needMore);
            chatActivity.toActivityForResult(intent, 9);
        } else {
            chatActivity.createSuperChatOrder();
        }
    }

}
