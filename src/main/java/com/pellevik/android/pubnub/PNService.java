/*
 * Holds one PubNub client for the app and passes messages from comment and chat channels to the
 * registered listeners. initPubnub must run before subscribe or unSubscribe, which use the client
 * directly; reconnectPubnub and destroy do nothing until it has run. The client's UUID joins the
 * user id and the device id. Its status callback asks for a reconnect on access-denied and timeout
 * statuses. Listeners are kept in a copy-on-write list, so they can be added or removed while
 * messages are being delivered.
 */
package com.pellevik.android.pubnub;

import android.util.Log;

import com.pellevik.android.pchat.DeviceIdConfig;
import com.google.gson.JsonElement;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

public class PNService {
    private static final String PUBNUB_CHANNEL="event_update";
    private static PNService instance;
    private String muUUID;

    private PubNub pubnub;

    private PNService(){

    }

    /**
     * The first call creates the instance; later calls return the same one.
     */
    public static PNService getInstance(){
        if(instance==null){
            instance= new PNService();
        }
        return instance;
    }


    public String getMuUUID() {
        return muUUID;
    }

    public void setMuUUID(String muUUID) {
        this.muUUID = muUUID;
    }

    /**
     * Receives the raw message payload as a Gson JsonElement; any parsing is left to the
     * implementation.
     */
    public interface OnPubnubListener{
        void onEventUpdate(JsonElement msg);
    }

    /**
     * Copy-on-write, so add and remove never disturb the loop in message(), and no
     * ConcurrentModificationException can arise there.
     */
    List<OnPubnubListener> listeners=new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a value written on one thread is visible on others. This class never changes it
     * itself; it is only read and written through isInit and setInit.
     */
    private volatile boolean init=false;

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    /**
     * Each call builds a new configuration, client and listener, and replaces the pubnub field.
     */
    public void initPubnub(String userid){
        PNConfiguration pnConfiguration = new PNConfiguration();

        // %S upper-cases the id in the log line, so "ab12" is logged as "AB12".
        Timber.i("pubnub user id is %S",userid);
        pnConfiguration.setSubscribeKey("YOUR_PUBNUB_SUBSCRIBE_KEY");
        pnConfiguration.setSecure(true);

        // The UUID is the user id, a colon and the device id. For example, user "42" on device
        // "d1" connects as "42:d1", so the same user on two devices gets two UUIDs.
        pnConfiguration.setUuid(userid+":"+DeviceIdConfig.getInstance().deviceId);

        pubnub = new PubNub(pnConfiguration);
        pubnub.addListener(new SubscribeCallback() {
            @Override
            public void status(PubNub pubnub, PNStatus status) {
                boolean reconnect=false;
                // Heartbeat statuses go straight to the error check. Subscribe and unsubscribe
                // statuses may request a reconnect. Any other operation returns at once, even when
                // its status is an error.
                switch (status.getOperation()) {
                    case PNHeartbeatOperation:
                    {
                        // heartbeat operation
                    }break;
                    case PNSubscribeOperation:
                    case PNUnsubscribeOperation: {
                        switch (status.getCategory()) {
                            case PNConnectedCategory: {
                                Timber.i("pubnub PNConnectedCategory");
                            }break;
                            case PNReconnectedCategory: {
                                Timber.i("pubnub PNReconnectedCategory");
                            }break;
                            case PNDisconnectedCategory: {
                                Timber.i("pubnub PNDisconnectedCategory");
                            }break;
                            case PNUnexpectedDisconnectCategory: {
                                Timber.i("pubnub PNUnexpectedDisconnectCategory");
                            }break;
                            // Only access-denied and timeout set reconnect; the connected,
                            // reconnected and disconnect categories are only logged.
                            case PNAccessDeniedCategory: {
                                Timber.i("pubnub PNAccessDeniedCategory");
                                reconnect=true;
                            }break;
                            case PNTimeoutCategory:{
                                reconnect=true;
                            }break;
                            default:
                            {
                            }
                        }
                    } break;
                    default:
                    {
                        return;
                    }
                }
                // The reconnect is requested before the error check, so a timeout that is flagged
                // as an error both reconnects and is logged.
                if(reconnect){
                    reconnectPubnub();
                }
                if (status.isError())
                {
                    Timber.e("pubnub PNHeartbeatOperation:%s",status);
                }
            }

            @Override
            public void message(PubNub pubnub, PNMessageResult message) {
                Log.d("pubnub","pubnub receive message "+message);
                Timber.i("pubnub receive message %s",message);
                String channel=message.getChannel();
                // Only channels whose names start with these prefixes reach listeners. For
                // example, "chat_user_42" is delivered, while "news_1" is dropped after logging.
                if(channel.startsWith("comments_channel_")||channel.startsWith("chat_user_")){
                    //on  event content update
                    Timber.i("listeners length is %s",listeners.size());
                    // Each listener gets the same message. The list is iterated over a snapshot,
                    // so listeners added or removed meanwhile take effect from the next message.
                    for(OnPubnubListener  l:listeners){

                        Log.d("pubnub","on event update!!!");
                        Timber.i("on event update!!!");
                        // Each listener gets the same JsonElement instance, passed on unparsed.
                        l.onEventUpdate(message.getMessage());
                    }
                }
            }

            @Override
            public void presence(PubNub pubnub, PNPresenceEventResult presence) {

            }

            @Override
            public void signal(PubNub pubnub, PNSignalResult pnSignalResult) {

            }

            @Override
            public void user(PubNub pubnub, PNUserResult pnUserResult) {

            }

            @Override
            public void space(PubNub pubnub, PNSpaceResult pnSpaceResult) {

            }

            @Override
            public void membership(PubNub pubnub, PNMembershipResult pnMembershipResult) {

            }

            @Override
            public void messageAction(PubNub pubnub, PNMessageActionResult pnActionResult) {

            }

        });
        Timber.i("pubnub init finished");
    }

    public void subscribe(String channel) {

        // Wraps the single channel in a list for the SDK builder; the pubnub field must already be
        // set by initPubnub.
        pubnub.subscribe().channels(Arrays.asList(channel)).execute();
    }
    public void unSubscribe(String channel) {

        pubnub.unsubscribe().channels(Arrays.asList(channel)).execute();
    }


    public void addPNServiceListener(OnPubnubListener listener) {
        // A listener already in the list, by equals, is not added again, so registering twice
        // still gives one call per message.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removePNServiceListener(OnPubnubListener listener) {
        // Removing a listener that is not registered leaves the list unchanged.
        listeners.remove(listener);
    }



    public void reconnectPubnub() {
        // Also called from the status callback on access-denied and timeout. Does nothing before
        // initPubnub has run.
        if(pubnub!=null)
            pubnub.reconnect();
    }
    public void destroy() {
        // Releases the PubNub client; does nothing if initPubnub never ran.
        if(pubnub!=null)
            pubnub.destroy();
    }


}
