package com.pellevik.android.channelchat.model;

/**
 * Element of PellevikApi.getChannelChats. Nothing in the app calls that request or reads a field
 * of it, so no field is mapped; Gson skips every key.
 */
public class ChannelChat {
}
