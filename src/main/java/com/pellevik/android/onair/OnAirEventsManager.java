/*
 * Keeps an in-memory view of broadcast events and channels, filling it from REST calls through
 * UserOperations and updating it live from Firebase Realtime Database. The constructor checks
 * Google Play services, builds a published live-count stream and signs in anonymously. Only after
 * that sign-in succeeds does it connect the stream and attach listeners to the events and channels
 * nodes. The REST methods overwrite the cached onAirEvents and onAirChannels lists.
 * getEventsByChannelid also records the channel id that the events listener later uses to choose
 * which events to forward. One event listener and one channel listener are held at a time, and
 * each add call replaces the previous one.
 */
package com.pellevik.android.onair;

import android.content.Context;
import android.text.TextUtils;

import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.onair.model.OnAirChannel;
import com.pellevik.android.onair.model.OnAirEvent;
import com.pellevik.android.onair.model.OnAirEventBanner;
import com.pellevik.android.webservice.model.OnAirEvent3Response;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rx.Completable;
import rx.CompletableEmitter;
import rx.Emitter;
import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public final class OnAirEventsManager {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static OnAirEventsManager instance;
    private final PublishSubject<List<OnAirEvent>> eventsSubject = PublishSubject.create();
    /**
     * Latest events for the selected channel. getEventsByChannelid replaces the whole list, and so
     * does the Firebase events listener while an event listener is attached. getEvent searches it.
     */
    private final List<OnAirEvent> onAirEvents = new ArrayList<>();
    /**
     * Channels from the last getChannlsList call. The Firebase events listener updates each one's
     * live flag in place, and the channels listener copies those flags onto fresh snapshot
     * objects.
     */
    private final List<OnAirChannel> onAirChannels = new ArrayList<>();

    private OnEventChangeListener eventListener;
    private OnChannelChangeListener channelListener;

    /**
     * Channel whose events are forwarded, set by getEventsByChannelid. While it is null or empty,
     * the Firebase events listener forwards an empty list.
     */
    private String channelId;
    /**
     * Set once in the constructor. When false, both the sign-in Completable and the live-count
     * stream fail at once with an error.
     */
    private boolean isPlayServiceAvailable;
    private FirebaseAuth firebaseAuth;
    private FirebaseDatabase firebaseDatabase;
    /**
     * Hot stream of live broadcast counts, created in the constructor. It is connected only after
     * anonymous sign-in succeeds, so earlier subscribers receive nothing until then.
     */
    private ConnectableObservable<Integer> liveCountObservable;
    private DatabaseReference eventReference;
    private DatabaseReference channelReference;
    /**
     * Gate for removePreviousLeftEventRecord; it becomes true only when the anonymous sign-in
     * completes.
     */
    private boolean isAuthed;

    public interface OnEventChangeListener {
        void onEventChange(List<OnAirEvent> events, String channelId);
    }

    public interface OnChannelChangeListener {
        void onDataChange(List<OnAirChannel> channels);
    }

    /**
     * Constructs the instance on first use with the given context; later calls ignore their
     * context argument.
     */
    public static OnAirEventsManager getInstance(Context context) {
        if (OnAirEventsManager.instance == null)
            OnAirEventsManager.instance = new OnAirEventsManager(context);
        return OnAirEventsManager.instance;
    }

    private OnAirEventsManager(Context context) {
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseDatabase = FirebaseDatabase.getInstance();

        // Must run before authFirebase and before the live-count stream connects, since both read
        // isPlayServiceAvailable when they run.
        checkGooglePlayServicesAvailable(context);
        createFirebaseDatabaseForEventsStatusObservable();
        // Sign-in runs on the io scheduler. On success the live-count stream is connected and both
        // Firebase listeners are attached. On failure nothing is synced and isAuthed stays false.
        authFirebase()
                .subscribeOn(Schedulers.io())
                .subscribe(new Action0() {
                    @Override
                    public void call() {
                        isAuthed = true;
                        liveCountObservable.connect();
                        DebugUtil.log("firebase auth successfully");
                        syncEventsFromFirebase();
                        syncChannelsFromFirebase();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        isAuthed = false;
                        DebugUtil.logError(throwable);
                    }
                });
    }

    /**
     * Fetches the channel map from the API and flattens its values into one list in the map's
     * iteration order. It replaces the onAirChannels cache with that list before emitting. A
     * non-empty searchText is appended to the request URL as a search parameter.
     */
    public Observable<List<OnAirChannel>> getChannlsList(String searchText) {
        String urlString = "https://api.arena.example/api/channel";
        if (!TextUtils.isEmpty(searchText)) {
            urlString = urlString + "&search=" + searchText;
        }
        return UserOperations.getInstance().api()
                .getOnAirChannelList(urlString)
                .flatMap(new Func1<Map<String, OnAirChannel>, Observable<OnAirChannel>>() {
                    @Override
                    public Observable<OnAirChannel> call(Map<String, OnAirChannel> channelMap) {
                        return Observable.from(channelMap.values());
                    }
                })
                .toList()
                .doOnNext(new Action1<List<OnAirChannel>>() {
                    @Override
                    public void call(List<OnAirChannel> mChannels) {
                        onAirChannels.clear();
                        onAirChannels.addAll(mChannels);
                    }
                });
    }

    /**
     * Returns the banner events straight from the API, without caching them.
     */
    public Observable<List<OnAirEventBanner>> getEventBanners() {
        return UserOperations.getInstance().api()
                .getEventBanners("https://api.arena.example/api/event" + "/get-events-on-banner");
    }

    /**
     * Fetches the channel's events, drops null entries and converts each response with
     * OnAirEvent.convert. The result replaces the onAirEvents cache. The status argument is not
     * used.
     */
    public Observable<List<OnAirEvent>> getEventsByChannelid(String channelId, String status) {
        String url = "https://api.arena.example/api/event" +
                "/get-events-by-channelid/" + channelId;
        // Assigned before the request runs, so the Firebase events listener switches to this
        // channel even if the request later fails.
        this.channelId = channelId;
        return UserOperations.getInstance().api()
                .getEventsByChannelid(url)
                .filter(new Func1<List<OnAirEvent3Response>, Boolean>() {
                    @Override
                    public Boolean call(List<OnAirEvent3Response> onAirList) {
                        // Throwing inside the filter turns a null list into onError on the
                        // returned stream, not an empty result.
                        if (onAirList == null)
                            throw new RuntimeException("error response");
                        return true;
                    }
                })
                .flatMap(new Func1<List<OnAirEvent3Response>, Observable<OnAirEvent3Response>>() {
                    @Override
                    public Observable<OnAirEvent3Response> call(List<OnAirEvent3Response> onAirList) {
                        return Observable.from(onAirList);
                    }
                })
                .filter(new Func1<OnAirEvent3Response, Boolean>() {
                    @Override
                    public Boolean call(OnAirEvent3Response response) {
                        return response != null;
                    }
                })
                .map(new Func1<OnAirEvent3Response, OnAirEvent>() {
                    @Override
                    public OnAirEvent call(OnAirEvent3Response response) {
                        return OnAirEvent.convert(response);
                    }
                })
                .toList()
                .doOnNext(new Action1<List<OnAirEvent>>() {
                    @Override
                    public void call(List<OnAirEvent> events) {
                        onAirEvents.clear();
                        onAirEvents.addAll(events);
                    }
                });
    }

    /**
     * Replaces any earlier event listener, since only one is kept.
     */
    public void addValueEventsListener(OnEventChangeListener listener) {
        this.eventListener = listener;
    }

    public void removeValueEventsListener() {
        eventListener = null;
    }

    public void addValueChannelsListener(OnChannelChangeListener listener) {
        this.channelListener = listener;
    }

    public void removeValueChannelsListener() {
        channelListener = null;
    }

    /**
     * Listens to the whole events node. Each change rebuilds the event list for the current
     * channel and a per-channel live map, then pushes them to whichever listeners are attached.
     */
    private void syncEventsFromFirebase() {
        DatabaseReference reference = firebaseDatabase.getReference("events");
        reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                DebugUtil.log("onValueEventDataChange");
                // The snapshot is read as raw maps keyed by event key. An absent node yields null,
                // which is treated as no events.
                Map<String, HashMap> resultMap = (HashMap<String, HashMap>) dataSnapshot.getValue();
                if (resultMap == null)
                    resultMap = new HashMap<>();
                ArrayList<OnAirEvent> result = new ArrayList<>();
                Map<String, Boolean> channelMap = new HashMap<>();
                for (HashMap eventMap : resultMap.values()) {
                    String channelId = (String) eventMap.get("channelId");
                    // Events without a channelId count toward neither the event list nor the live
                    // map.
                    if (channelId == null)
                        continue;
                    updateEvents(eventMap, channelId, result);
                    updateChannels(eventMap, channelId, channelMap);
                }

                DebugUtil.log("onDataChange", result.toString());
                DebugUtil.log("onDataChange", channelMap.toString());

                // The cache is replaced only when someone is listening. With no event listener,
                // onAirEvents keeps the last REST or Firebase result.
                if (eventListener != null) {
                    onAirEvents.clear();
                    onAirEvents.addAll(result);
                    // channelId here is the manager's field, because the loop variable of the same
                    // name is out of scope.
                    eventListener.onEventChange(result, channelId);
                }

                if (channelListener != null) {
                    // Live flags are written onto the cached channel objects in place, and
                    // channels absent from channelMap keep their previous flag. Example: events A
                    // (channel c1, live) and B (c1, closed) leave c1 mapped to true.
                    for (OnAirChannel channel : onAirChannels) {
                        Boolean isLive = channelMap.get(channel.getId());
                        if (isLive != null)
                            channel.setIsLive(isLive);
                    }
                    channelListener.onDataChange(onAirChannels);
                }
            }

            // Adds the converted event only when it belongs to the selected channel, matched
            // case-insensitively. Events that fail to convert are skipped, and so are closed
            // events with no archive URL.
            void updateEvents(HashMap eventMap, String channelId, ArrayList<OnAirEvent> result) {
                if (TextUtils.isEmpty(OnAirEventsManager.this.channelId))
                    return;
                if (OnAirEventsManager.this.channelId.equalsIgnoreCase(channelId)) {
                    OnAirEvent event = convertTo(eventMap);
                    if (event == null) {
                        DebugUtil.log("convert is null " + eventMap.toString());
                        return;
                    }
                    if (OnAirEventStatus.CLOSED == event.status && TextUtils.isEmpty(event.archiveUrl))
                        return;
                    result.add(event);
                }
            }

            // Marks a channel false on first sight and true if any of its events has status live,
            // and events without a status are ignored. Example: statuses closed then live give c2
            // true. Live then closed also give true, because false is only stored when no entry
            // exists yet.
            void updateChannels(HashMap eventMap, String channelId, Map<String, Boolean> channelMap) {
                String statusText = (String) eventMap.get("status");
                if (statusText == null)
                    return;
                if (channelMap.get(channelId) == null)
                    channelMap.put(channelId, false);
                if (OnAirEventStatus.LIVE.toString().equalsIgnoreCase(statusText))
                    channelMap.put(channelId, true);
            }

            // Round-trips the raw map through JSON so Gson can bind it to the same response type
            // the REST call uses. Any parse failure is printed and yields null.
            OnAirEvent convertTo(Map eventMap) {
                try {
                    JSONObject jsonObject = new JSONObject(eventMap);
                    OnAirEvent3Response response = new Gson()
                            .fromJson(jsonObject.toString(), OnAirEvent3Response.class);
                    if (response != null)
                        return OnAirEvent.convert(response);
                    else
                        DebugUtil.log("convertTo " + response);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                DebugUtil.log("onCancelled");
            }
        });
    }

    /**
     * Listens to the channels node and emits a new list built from the snapshot. Each channel
     * carries over the live flag of any cached channel with the same id, so the live state
     * computed from events is kept.
     */
    private void syncChannelsFromFirebase() {
        DatabaseReference reference = firebaseDatabase.getReference("channels");
        reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                DebugUtil.log("onValueChannelsDataChange");
                GenericTypeIndicator<Map<String, OnAirChannel>> result =
                        new GenericTypeIndicator<Map<String, OnAirChannel>>() {
                        };
                Map<String, OnAirChannel> snapChannels = dataSnapshot.getValue(result);
                if (snapChannels == null)
                    snapChannels = new HashMap<>();
                for (OnAirChannel preChannel : onAirChannels) {
                    OnAirChannel snapChannel = snapChannels.get(preChannel.getId());
                    if (snapChannel != null)
                        snapChannel.setIsLive(preChannel.isIsLive());
                }
                // The snapshot channels are emitted but not stored, so onAirChannels still holds
                // the last REST result.
                if (channelListener != null)
                    channelListener.onDataChange(new ArrayList<>(snapChannels.values()));
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Searches only the cache. A null or empty id errors at once, and an id not in the cache ends
     * with the NoSuchElementException that first() raises on an empty stream.
     */
    public Observable<OnAirEvent> getEvent(final String eventId) {
        if (eventId == null || eventId.isEmpty())
            return Observable.error(new IllegalArgumentException("Invalid event id"));
        return Observable.from(onAirEvents)
                .filter(new Func1<OnAirEvent, Boolean>() {
                    @Override
                    public Boolean call(OnAirEvent onAirEvent) {
                        return onAirEvent != null && eventId.equals(onAirEvent.id);
                    }
                })
                .first();
    }

    /**
     * Brings the database connection online and returns the shared live-count stream. Each
     * unsubscribe calls goOffline on the shared database instance.
     */
    public Observable<Integer> observeEventsStatus() {
        if (null != firebaseDatabase)
            firebaseDatabase.goOnline();
        return liveCountObservable.doOnUnsubscribe(new Action0() {
            @Override
            public void call() {
                if (null != firebaseDatabase)
                    firebaseDatabase.goOffline();
            }
        });
    }

    /**
     * Builds the live-count stream only once. publish() makes it connectable, so the Firebase
     * listener is attached once on connect and not once per subscriber.
     */
    private void createFirebaseDatabaseForEventsStatusObservable() {
        if (liveCountObservable != null)
            return;

        // DROP backpressure discards counts that a slow subscriber cannot take yet.
        liveCountObservable = Observable.create(new Action1<Emitter<Integer>>() {
            @Override
            public void call(final Emitter<Integer> subscriber) {
                // Play services are checked when the stream connects, not when it is created.
                if (!isPlayServiceAvailable) {
                    subscriber.onError(new IllegalStateException("Google play service not supported."));
                    return;
                }
                DatabaseReference reference = firebaseDatabase.getReference("activeBroadcasts/" + "Q8mKURa67OenItalVAwMQYKLpc62");
                reference.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Each change re-counts entries whose status is exactly "live",
                        // case-sensitive. For example, statuses live, ended, live give 2, and an
                        // absent node gives 0.
                        if (dataSnapshot == null) return;

                        // counts the broadcasts currently marked as live
                        int count = 0;
                        Map<String, Map<String, String>> resultMap = (Map<String, Map<String, String>>) dataSnapshot.getValue();
                        if (resultMap != null) {
                            for (String key : resultMap.keySet()) {
                                Map<String, String> info = resultMap.get(key);

                                String statusText = info.get("status");
                                if (statusText != null && statusText.equals("live"))
                                    count++;
                            }
                        }
                        subscriber.onNext(count);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled read ends the published stream with the database error.
                        DatabaseException exception = databaseError.toException();
                        DebugUtil.logError(exception);
                        subscriber.onError(exception);
                    }
                });
            }
        }, Emitter.BackpressureMode.DROP).publish();
    }

    /**
     * Wraps anonymous sign-in in a Completable. It completes on success and errors with the task's
     * exception on failure, or errors immediately if Play services are missing.
     */
    private Completable authFirebase() {
        return Completable.fromEmitter(new Action1<CompletableEmitter>() {
            @Override
            public void call(final CompletableEmitter subscriber) {
                if (!isPlayServiceAvailable) {
                    subscriber.onError(new RuntimeException("Google play service is not available"));
                    return;
                }
                firebaseAuth.signInAnonymously()
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    subscriber.onCompleted();
                                } else {
                                    Exception e = task.getException();
                                    DebugUtil.logError("signInAnonymously", e);
                                    subscriber.onError(e);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Any result other than SUCCESS counts as unavailable, including results the user could
     * resolve.
     */
    private void checkGooglePlayServicesAvailable(Context context) {
        int googleApiAvailability = GoogleApiAvailability
                .getInstance()
                .isGooglePlayServicesAvailable(context);
        isPlayServiceAvailable = (googleApiAvailability == ConnectionResult.SUCCESS);
    }

    /**
     * Deletes the top-level database node named by eventId, and does nothing before sign-in
     * succeeds.
     */
    public void removePreviousLeftEventRecord(String eventId) {
        if (!isAuthed)
            return;
        // Recreates and reconnects the database handle if it is missing.
        if (firebaseDatabase == null) {
            firebaseDatabase = FirebaseDatabase.getInstance();
            firebaseDatabase.goOnline();
        }
        firebaseDatabase.getReference(eventId).removeValue();
    }
}
