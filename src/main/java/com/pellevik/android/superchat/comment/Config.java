package com.pellevik.android.superchat.comment;

/**
 * Answer of PellevikApi.getSuperChatConfig. Nothing in the app calls that request or reads a
 * field of it, so no field is mapped; Gson skips every key.
 */
public class Config {
}
