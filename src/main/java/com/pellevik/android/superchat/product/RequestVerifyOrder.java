package com.pellevik.android.superchat.product;

/**
 * Body of PellevikApi.verifyChargeOrder. Nothing in the app calls that request or builds this
 * body, so it maps no field.
 */
public class RequestVerifyOrder {
}
