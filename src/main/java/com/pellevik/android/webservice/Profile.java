/*
 * Holds one user's profile: the linked User, followed-team allegiances, social-login flags,
 * registration state, recent-use lists and uploads the user is waiting on. Java serialization goes
 * through toJSON and fromJSON: writeObject stores the toJSON string and readObject feeds it back
 * to fromJSON, so only the keys those two methods share survive persistence. loadAllegiances asks
 * the web service for the allegiances, stores them, calls the handler, then maps them to
 * AllegianceTag values on a computation thread and pushes them through a shared subject.
 * addPendingUpload starts a Timer that every five seconds runs refreshPendingUploadList on the
 * main activity's UI thread; uploads the server no longer lists as jobs are dropped, and polling
 * stops once none remain.
 */
package com.pellevik.android.webservice;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.webservice.core.ApiException;
import com.pellevik.android.webservice.core.CoreObject;
import com.pellevik.android.webservice.core.CoreObjectHandler;
import com.pellevik.android.webservice.model.AllegianceTag;
import com.pellevik.android.webservice.teams.Team;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class Profile extends CoreObject {
    /**
     * Both constructors create this, and fromJSON creates one if it is null, so the other methods
     * dereference it without checks.
     */
    public User user;
    /**
     * Null means not loaded yet; loadAllegiances treats a non-null list as cached, and the add and
     * remove methods change nothing here while it is null.
     */
    public ArrayList<Allegiance> allegiances;
    private PublishSubject<List<AllegianceTag>> allegiancesSubject;
    public int followersCount;
    public int followedCount;
    public int lastSeenScore;
    public int lastSeenBumpMeter;
    public String textInviteLink;
    public String emailInviteLink;
    public int bumpMeter;
    public String accessToken;
    public Date birthday;
    public Gender gender;
    public boolean isIndividual;
    public boolean hasFacebookAuth;
    public boolean allowFacebookLogin;
    public String facebookAccount;
    public boolean hasTwitterAuth;
    public String twitterAccount;
    public String lastFeaturedMessageId;
    public long lastFeaturedMessagePollTime;
    public long lastNotifcationPollTime;
    public boolean hasRegistered;
    public String registrationEmail;
    public String registrationToken;
    public String email;
    public boolean userDisabledLocationServices;
    public boolean hasPasswordSet;
    public boolean hasntOnboarded; //True if the user didn't complete the intro flow.
    
    public List<Upload> pendingUploads; //A list of uploads the user is currently waiting for.
    public static final int UPLOAD_POLLING_FREQUENCY = 5000; //We'll check in on uploads every 5 seconds.
    /**
     * Non-null exactly while polling runs; start and stop use null as the "not polling" flag.
     */
    private Timer uploadPollingTimer;

    public static final int NUM_RECENTLY_USED_TAGS = 10;
    /**
     * Ids are kept as strings ("" + tagId), oldest at index 0 and newest at the end, the reverse
     * of the recently searched lists.
     */
    private ArrayList<String> recentlyUsedTeamTagIds = new ArrayList<>(NUM_RECENTLY_USED_TAGS); //Tag ids the user has used.

    public static final int NUM_RECENTLY_SEARCHED_TAGS = 10;
    private BehaviorSubject<List<User>> recentlySearchedUsersSubject;
    public String tempImageUrl;
    public String tempBackgroundUrl;
    /**
     * Newest first: addToRecentlySearchedTeams inserts at index 0 and trims from the end.
     */
    private ArrayList<Team> recentlySearchedTeams = new ArrayList<Team>(NUM_RECENTLY_SEARCHED_TAGS);
    public String slug;
    private List<User> recentlySearchedUsers = new ArrayList<User>(NUM_RECENTLY_SEARCHED_TAGS);
    /**
     * Oldest first, like recentlyUsedTeamTagIds; trimmed from index 0.
     */
    private ArrayList<User> recentlyTaggedUsers = new ArrayList<>(NUM_RECENTLY_USED_TAGS);

    public Profile(){
        // Gives a User with a null id, which fromJSON can fill in later.
        this(null);
    }
    public Profile(String userId){
        this.user = new User(userId);
    }

    private static final long serialVersionUID = 0L;

    public Observable<List<AllegianceTag>> loadAllegiances(final CoreObjectHandler handler){
        // Not forced, so a cached list with a non-null handler gives a null return value.
        return loadAllegiances(handler, false);
    }
    
    public Observable<List<AllegianceTag>> loadAllegiances(final CoreObjectHandler handler, boolean force){
        // The cache shortcut needs a handler: with a null handler the request is always made, even
        // when allegiances are loaded. When the shortcut fires, success is reported at once and
        // null is returned instead of an observable.
        if( allegiances != null && !force && handler != null ) {
            handler.onSuccess(this);
            return null;
        }
        // Captured so each parsed Allegiance can point back to this profile from inside the
        // anonymous handler.
        final Profile profile = this;
        // One subject is created lazily and shared by every call until it terminates. Being a
        // PublishSubject, it delivers only to observers subscribed when a value is emitted.
        if (allegiancesSubject == null || allegiancesSubject.hasThrowable() || allegiancesSubject.hasCompleted()) allegiancesSubject = PublishSubject.create();
        WebService.requestUserAllegiances(this.user.userId, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                // A null payload, which ifSuccessReturnPayload gives for a non-success response,
                // takes the error branch and terminates the subject.
                JSONObject payload = WebService.ifSuccessReturnPayload(jsonObject);

                if( payload != null ){
                    // Replaces the whole list instead of merging, so local addAllegiance changes
                    // are overwritten by each load.
                    allegiances = Allegiance.parseList(payload.optJSONArray("allegiances"));
                    for(Allegiance a : allegiances){
                        a.profile = profile;
                    }
                    if( handler != null ){
                        // The handler is told before the tags are built, so at this point
                        // followTeamsCount and the subject still hold the previous values.
                        handler.onSuccess(profile);
                    }
                    Observable.just(allegiances)
                    .filter(new Func1<ArrayList<Allegiance>, Boolean>() {
                        @Override
                        public Boolean call(ArrayList<Allegiance> allegiances) {
                            // Throwing here sends the pipeline to the error callback below, which
                            // emits an empty list rather than failing the shared subject.
                            if (allegiances == null) {
                                throw new RuntimeException("allegiances is null");
                            }
                            return true;
                        }
                    })
                    .map(new Func1<ArrayList<Allegiance>, List<AllegianceTag>>() {
                        @Override
                        public List<AllegianceTag> call(ArrayList<Allegiance> input) {
                            List<AllegianceTag> allegiances = new ArrayList<AllegianceTag>();
                            for (Allegiance allegiance : input) {
                                Team team = allegiance.getTeam();
                                // Allegiances whose team can't be resolved are skipped, so for 5
                                // allegiances with one unresolved team, 4 tags are emitted and
                                // followTeamsCount becomes 4.
                                if(team == null) continue;
                                AllegianceTag tag = new AllegianceTag(team.tagId, team.name, team.imageUrl);
                                allegiances.add(tag);
                            }
                            return allegiances;
                        }
                    })
                    .subscribeOn(Schedulers.computation())
                    .subscribe(new Action1<List<AllegianceTag>>() {
                        @Override
                        public void call(List<AllegianceTag> miniTeams) {
                            Profile.this.user.followTeamsCount = miniTeams.size();
                            Profile.this.allegiancesSubject.onNext(miniTeams);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // A mapping failure becomes an empty list, so the subject stays open
                            // for later loads.
                            Profile.this.allegiancesSubject.onNext(new ArrayList<AllegianceTag>());
                        }
                    });
                }else{
                    if( handler != null ){
                        handler.onFail(null, false);
                    }
                    // Terminates the subject; the next call sees hasThrowable() and creates a new
                    // one.
                    allegiancesSubject.onError(new ApiException("error response"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if( handler != null ){
                    handler.onFail(null, false);
                }
                // Network failure also terminates the subject; a later call replaces it as at the
                // top of this method.
                allegiancesSubject.onError(throwable);
            }
        });
        return allegiancesSubject.asObservable();
    }

    /**
     * Returns the ids as strings in list order; an unloaded list gives an empty array, never null.
     */
    public String[] getAllegianceTagIds(){
        if( allegiances != null ) {
            String[] tagIds = new String[allegiances.size()];
            for(int i=0; i<allegiances.size(); i++){
                tagIds[i] = "" + allegiances.get(i).tagId;
            }
            return tagIds;
        }
        return new String[0];
    }
    
    /**
     * Unlike the tag mapping in loadAllegiances, this keeps entries whose getTeam() is null, so
     * the result can hold nulls.
     */
    public List<Team> getAllegianceTeams(){
        List<Team> res;
        if( allegiances != null ) {
            res = new ArrayList<>(allegiances.size());
            for(Allegiance a : allegiances){
                res.add(a.getTeam());
            }
        }else{
            res = new ArrayList<>();
        }
        return res;
    }

    public void addAllegiance(Team team){
        // With allegiances not loaded, nothing is added locally, but the team is still pruned from
        // the recent lists below.
        if( allegiances != null ) {
            for (int i = 0; i < allegiances.size(); i++) {
                if (allegiances.get(i).tagId == team.tagId) {
                    // Returning here when the team is already followed also skips the pruning of
                    // the recent lists.
                    return;
                }
            }
            Allegiance a = new Allegiance();
            a.tagId = team.tagId;
            a.profile = this;
            allegiances.add(a);
        }
        
        //If we selected a team, make sure to remove it from our recently searched teams.
        if( recentlySearchedTeams != null ){
            recentlySearchedTeams.remove(team);
        }
        
        //Also remove it from the teams used for posts. No point showing the teams we followed here.
        if( recentlyUsedTeamTagIds != null ){
            // Uses the same "" + tagId string form the list stores, otherwise remove would never
            // match.
            recentlyUsedTeamTagIds.remove("" + team.tagId);
        }
    }

    public void addAllegiance(List<Team> teams){
        // Null or empty input is ignored; each team goes through the single-team path, so
        // duplicates are skipped.
        if( teams == null || teams.isEmpty() ){
            return;
        }
        for(Team team : teams){
            this.addAllegiance(team);
        }
    }
    
    public void removeAllegiance(Team team){
        // Removes only the first matching tagId, leaves the recent lists alone and does nothing
        // while allegiances is unloaded.
        if( allegiances != null ) {
            for (int i = 0; i < allegiances.size(); i++) {
                if (allegiances.get(i).tagId == team.tagId) {
                    allegiances.remove(i);
                    break;
                }
            }
        }
    }

    @Override
    public void fromJSON(JSONObject json_in) {
        JSONObject json;
        try{
            // The token is read only from the outer object, never from a nested profile.
            if( json_in.has("client_token") ){
                this.accessToken = json_in.optString("client_token");
            }
            if( json_in.has("profile") ){
                json = json_in.optJSONObject("profile");
            }else{
                json = json_in;
            }
            if (this.user == null) {
                this.user = new User();
            }
            
            //Community stats and user reference.
            if( json.has("user") ){
                this.user.fromJSON(json.optJSONObject("user"));
            }else{
                this.user.fromJSON(json);
            }
            this.followersCount = json.optInt("followers_count");
            this.followedCount = json.optInt("followed_count");
            
            //Invite links.
            this.textInviteLink = json.optString("invite_sms_url");
            this.emailInviteLink = json.optString("invite_email_url");
            
            //Scoring info.
            if( json.has("bump") ){
                bumpMeter = json.optInt("bump");
            }
            if( json.has("last_score") ){
                lastSeenScore = json.optInt("last_score");
            }
            if( json.has("last_bump") ){
                lastSeenBumpMeter = json.optInt("last_bump");
            }
            
            //Facebook info.
            if( json.has("facebook") ){
                this.hasFacebookAuth = json.optBoolean("facebook");
            }
            // The explicit null fallback makes a missing account null rather than "".
            this.facebookAccount = json.optString("facebook_account", null);
            this.allowFacebookLogin = json.optBoolean("facebook_login");
            
            //Twitter info.
            if( json.has("twitter") ){
                this.hasTwitterAuth = json.optBoolean("twitter");
            }
            this.twitterAccount = json.optString("twitter_account", null);
            
            //Misc
            if( json.has("type") ){
                // Any type other than "individual" yields false; a missing key keeps the current
                // value.
                this.isIndividual = json.optString("type").equals("individual");
            }
            if( json.has("birthday") ){
                this.birthday = CoreObject.parseDate(json.optString("birthday"));
            }
            this.email = json.optString("email", null);
            if( json.has("lastFeaturedMessageId") ){
                this.lastFeaturedMessageId = json.optString("lastFeaturedMessageId");
            }
            if( json.has("lastFeaturedMessagePollTime") ){
                this.lastFeaturedMessagePollTime = json.optLong("lastFeaturedMessagePollTime");
            }
            if( json.has("lastNotifcationPollTime") ){
                this.lastNotifcationPollTime = json.optLong("lastNotifcationPollTime");
            }
            if( json.has("hasRegistered") ){
                this.hasRegistered = json.optBoolean("hasRegistered");
            }else{
                // A missing key counts as registered, so server profiles without this client-side
                // key are treated as registered.
                hasRegistered = true;
            }
            if( json.has("hasntOnboarded") ){
                // getBoolean throws for a value that isn't a boolean, which skips every field
                // after it through the catch.
                this.hasntOnboarded = json.getBoolean("hasntOnboarded");
            }
            if (json.has("registrationEmail")) {
                this.registrationEmail = json.getString("registrationEmail");
            }
            if (json.has("registrationToken")) {
                this.registrationToken = json.getString("registrationToken");
            }
            // forKey maps a missing (null) or unknown value to UNSET, so gender is never null
            // after this line.
            this.gender = Gender.forKey(json.optString("gender", null));
            this.hasPasswordSet = json.optBoolean("password");

            this.textInviteLink = json.optString("invite_sms_url");
            // The recent lists are replaced only when present; otherwise the existing lists, or
            // the empty ones made in readObject, stay.
            if (json.has("recentlySearchedUsers")) {
                this.recentlySearchedUsers = User.parseUserArray(json.optJSONArray("recentlySearchedUsers"));
            }
            if (json.has("recentlyTaggedUsers")) {
                this.recentlyTaggedUsers = User.parseUserArray(json.optJSONArray("recentlyTaggedUsers"));
            }
            if (json.has("recentlySearchedTeams")) {
                this.recentlySearchedTeams = Team.parseTeamArray(json.optJSONArray("recentlySearchedTeams"));
            }
            if (json.has("recentlyUsedTeamTagIds")) {
                this.recentlyUsedTeamTagIds = Team.parseTagIds(json.optJSONArray("recentlyUsedTeamTagIds"));
            }

            if (json.has("tempAvatar")) {
                tempImageUrl = json.optString("tempAvatar");
            }
        }catch( Exception ex ){
            DebugUtil.logError(ex);
        }
    }

    @Override
    public JSONObject toJSON(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("client_token", this.accessToken);
            if( this.user != null ){
                obj.put("user", this.user.toJSON());
            }
            obj.put("followers_count", this.followersCount);
            obj.put("followed_count", this.followedCount);
            obj.put("invite_sms_url", this.textInviteLink);
            obj.put("invite_email_url", this.emailInviteLink);
            obj.put("bump", this.bumpMeter);
            obj.put("last_score", this.lastSeenScore);
            obj.put("last_bump", this.lastSeenBumpMeter);
            obj.put("facebook", this.hasFacebookAuth);
            obj.put("facebook_account", this.facebookAccount);
            obj.put("facebook_login", this.allowFacebookLogin);
            obj.put("twitter", this.hasTwitterAuth);
            obj.put("twitter_account", this.twitterAccount);
            if( this.isIndividual ) {
                obj.put("type", "individual");
            }else{
                // org.json removes the key when the value is null, so a non-individual profile has
                // no "type" and fromJSON leaves isIndividual unchanged.
                obj.put("type", null);
            }
            obj.put("lastFeaturedMessageId", this.lastFeaturedMessageId);
            obj.put("lastFeaturedMessagePollTime", this.lastFeaturedMessagePollTime);
            obj.put("lastNotifcationPollTime", this.lastNotifcationPollTime);
            obj.put("hasRegistered", this.hasRegistered);
            obj.put("hasntOnboarded", this.hasntOnboarded);
            obj.put("registrationEmail", this.registrationEmail);
            obj.put("registrationToken", this.registrationToken);
            obj.put("email", this.email);
            if( this.birthday != null ) {
                obj.put("birthday", CoreObject.formatDate(this.birthday));
            }else{
                // A null birthday removes the key, so fromJSON keeps whatever birthday it already
                // had.
                obj.put("birthday", null);
            }
            
            if( this.gender != null ){
                obj.put("gender", this.gender.key);
            }else{
                obj.put("gender", Gender.UNSET);
            }

            obj.put("password", hasPasswordSet);
            
            // Empty lists are left out; on read the key is missing, so the empty lists created in
            // readObject stay.
            if (recentlySearchedUsers != null && recentlySearchedUsers.size() > 0) {
                obj.put("recentlySearchedUsers", User.getJSONArray(recentlySearchedUsers));
            }
            if (recentlyTaggedUsers != null && recentlyTaggedUsers.size() > 0) {
                obj.put("recentlyTaggedUsers", User.getJSONArray(recentlyTaggedUsers));
            }
            if (recentlySearchedTeams != null && recentlySearchedTeams.size() > 0) {
                obj.put("recentlySearchedTeams", Team.getJSONArray(recentlySearchedTeams));
            }
            if (recentlyUsedTeamTagIds != null && recentlyUsedTeamTagIds.size() > 0) {
                JSONArray tagArray = new JSONArray();
                for (String tagId : recentlyUsedTeamTagIds) {
                    tagArray.put(tagId);
                }
                obj.put("recentlyUsedTeamTagIds", tagArray);
            }
            obj.put("tempAvatar", tempImageUrl);
        }catch( JSONException ex ){
            DebugUtil.logError(ex);
        }
        return obj;
    }
    
    public boolean hasPendingUploads(){
        // False for both a null list and an empty one.
        return pendingUploads != null && pendingUploads.size() > 0;
    }

    public void addPendingUpload(Upload u){
        if( pendingUploads == null ){
            pendingUploads = new ArrayList<Upload>(1);
        }
        // startPollingForUploads does nothing if a timer already runs, so adding several uploads
        // keeps a single poller; the profile is saved after each add.
        pendingUploads.add(u);
        startPollingForUploads();
        AppSettings.getInstance().saveCurrentUser();
    }

    public void removePendingUpload(Upload u){
        if( pendingUploads == null ){
            return;
        }
        // The profile is saved even when u was not in the list.
        pendingUploads.remove(u);
        if( pendingUploads.size() == 0){
            stopPollingForUploads();
        }
        AppSettings.getInstance().saveCurrentUser();
    }

    private void startPollingForUploads() {
        if (uploadPollingTimer == null) {
            uploadPollingTimer = new Timer();
            // Zero initial delay makes the first check run at once, then every 5000 ms. The timer
            // thread only posts to the UI thread, so the upload list is changed there and not on
            // the timer thread.
            uploadPollingTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    MainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timerRefreshUpload();
                        }
                    });
                }
            }, 0, UPLOAD_POLLING_FREQUENCY);
        }
    }

    private void stopPollingForUploads() {
        if (uploadPollingTimer != null) {
            // A cancelled Timer can't be scheduled again, so the field is cleared and the next
            // start builds a new one.
            uploadPollingTimer.cancel();
            uploadPollingTimer = null;
        }
    }

    private void timerRefreshUpload() {
        refreshPendingUploadList(null);
    }

    /**
     * Asks the api which upload jobs are still processing, updates the matching pending uploads
     * and removes the ones that have finished. Stops polling if nothing is pending.
     */
    public void refreshPendingUploadList(final CoreObjectHandler handler) {
        DebugUtil.log("REFRESH PENDING UPLOAD LIST");
        // Polling also stops here when the list was emptied elsewhere while the timer kept
        // running.
        if( pendingUploads == null ||
            pendingUploads.size() == 0  ){
            stopPollingForUploads();
            return;
        }
        DebugUtil.log("refreshPendingUploadList");
        WebService.getPendingUploads(new FCJsonResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseJson) {
                DebugUtil.log("onSuccess:");
                JSONArray payload = null;
                try {
                    // A missing or non-array "payload" leaves it null, which is reported to the
                    // handler as a failure.
                    payload = responseJson.getJSONArray("payload");
                } catch (JSONException e) {
                    DebugUtil.log("NO PAYLOAD IN GET PENDING UPLOADS!");
                }
                if( payload != null ){
                    //The payload is an array of any jobs that haven't finished processing yet.
                    //The job will have an id
                    
                    //For each of our pending uploads, see if we can find a related job that hasn't finished.
                    //Iterate over a copy, since finished uploads are removed from the list.
                    for( Upload u : new ArrayList<Upload>(pendingUploads) ){
                        
                        //See if we can find a related job.
                        boolean foundInJob = false;
                        for( int i=0; i<payload.length(); i++ ){
                            JSONObject job = payload.optJSONObject(i);
                            // optString gives "" when a job has no id, and that never matches a
                            // real upload id.
                            String jobId = job.optString("id");
                            //If so, we found its job, it hasn't finished yet.
                            //Push an update to the upload.
                            if( jobId.equals(u.uploadId) ){
                                foundInJob = true;
                                u.updateStatus(job);
                            }
                        }
                        
                        //If we couldn't find a related job for our upload, it finished.
                        if( !foundInJob ){
                            // removePendingUpload saves the profile and stops the timer once the
                            // last upload goes.
                            removePendingUpload(u);
                        }
                    }
                    if( handler != null ){
                        // Success carries no object; callers reread pendingUploads.
                        handler.onSuccess(null);
                    }
                }else{
                    if( handler != null ){
                        handler.onFail(null, false);
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if( handler != null ){
                    handler.onFail(null, false);
                }
            }
        });
    }

    public static enum Gender{
        MALE("MALE"),
        FEMALE("FEMALE"),
        NONSPECIFIC("NONSPECIFIC"),
        UNSET("UNSET");

        private Gender(String key){
            this.key = key;
        }

        /**
         * The string sent and received under "gender" in the JSON.
         */
        public String key;
        
        /**
         * Exact, case-sensitive match against each key: "MALE" gives MALE, while "male", null or
         * any unknown value gives UNSET.
         */
        public static Gender forKey(String key){
            for(Gender v : Gender.values()){
                if( v.key.equals(key) ){
                    return v;
                }
            }
            return Gender.UNSET;
        }
    }
    
    public List<String> getRecentlyUsedTeamTagIds() {
        // Returns the live list, not a copy, so callers' changes change the profile.
        return recentlyUsedTeamTagIds;
    }

    /**
     * Moves each team's id to the end (removed if present, then appended), so the most recently
     * used id is last. Trimming from the front and saving happen only if some id was new. Example:
     * 10 stored ids plus one new id gives 11, index 0 is dropped and the profile saved. If every
     * id was already present, the reorder is not saved.
     */
    public void addToRecentlyUsedTeams(List<Team> teams) {
        if (teams == null || teams.size() == 0) return;
        boolean needToFlush = false;
        for (Team t : teams) {
            if (!recentlyUsedTeamTagIds.remove("" + t.tagId)) {
                needToFlush = true;
            }
            recentlyUsedTeamTagIds.add("" + t.tagId);
        }
        if (needToFlush) {
            while (recentlyUsedTeamTagIds.size() > NUM_RECENTLY_USED_TAGS) {
                recentlyUsedTeamTagIds.remove(0);
            }
            AppSettings.getInstance().saveCurrentUser();
        }
    }

    public List<User> getRecentlyTaggedUsers() {
        return recentlyTaggedUsers;
    }

    /**
     * Same move-to-end rule as addToRecentlyUsedTeams, matching users with User.equals; trimmed to
     * 10 and saved only when some user was new.
     */
    public void addToRecentlyTaggedUsers(List<User> tagged) {
        if (tagged == null || tagged.size() == 0) return;
        boolean needToFlush = false;
        for (User u : tagged) {
            if (!recentlyTaggedUsers.remove(u)) {
                needToFlush = true;
            }
            recentlyTaggedUsers.add(u);
        }
        if (needToFlush) {
            while (recentlyTaggedUsers.size() > NUM_RECENTLY_USED_TAGS) {
                recentlyTaggedUsers.remove(0);
            }
            AppSettings.getInstance().saveCurrentUser();
        }
    }

    public List<User> getRecentlySearchedUsers() {
        return recentlySearchedUsers;
    }

    /**
     * Returns the recently searched users as an observable backed by a lazily created BehaviorSubject.
     * The current list is emitted each time this is called.
     */
    public Observable<List<User>> getRecentSearchedUsers() {
        // Each call pushes the current live list, and the BehaviorSubject hands that latest value
        // to every new subscriber.
        if (recentlySearchedUsersSubject == null) recentlySearchedUsersSubject = BehaviorSubject.create();
        recentlySearchedUsersSubject.onNext(recentlySearchedUsers);
        return recentlySearchedUsersSubject.asObservable();
    }

    /**
     * Inserts new users at index 0 and leaves existing ones where they are; trims to 10 from the
     * end and does not save the profile.
     */
    public void addToRecentlySearchedUsers(User u) {
        if (u == null) return;
        if (!recentlySearchedUsers.contains(u)) {
            recentlySearchedUsers.add(0, u);
        }
        if (recentlySearchedUsers.size() > NUM_RECENTLY_USED_TAGS) {
            recentlySearchedUsers.remove(recentlySearchedUsers.size() - 1);
        }
    }

    public List<Team> getRecentlySearchedTeams(){
        return this.recentlySearchedTeams;
    }

    /**
     * Same as addToRecentlySearchedUsers, matching teams with Team.equals; trims from the end and
     * does not save.
     */
    public void addToRecentlySearchedTeams(Team team){
        if (team == null) return;
        if (!recentlySearchedTeams.contains(team)) {
            recentlySearchedTeams.add(0, team);
        }
        if (recentlySearchedTeams.size() > NUM_RECENTLY_SEARCHED_TAGS) {
            recentlySearchedTeams.remove(recentlySearchedTeams.size() - 1);
        }
    }

    public boolean isSelf() {
        // Needs AppSettings' current user and its userId to be non-null; compares ids, not
        // objects.
        return AppSettings.getInstance().currentUser.user.userId.equals(user.userId);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The whole state goes out as one writeUTF string, which throws if the encoded JSON
        // exceeds 65535 bytes.
        out.writeUTF(toJSON().toString());
    }
    /**
     * Field initializers don't run here, so the recent lists are created empty before fromJSON.
     * The subjects and timer are set only if fromJSON sets them.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        recentlyUsedTeamTagIds = new ArrayList<>(NUM_RECENTLY_USED_TAGS);
        recentlySearchedTeams = new ArrayList<Team>(NUM_RECENTLY_SEARCHED_TAGS);
        recentlySearchedUsers = new ArrayList<User>(NUM_RECENTLY_SEARCHED_TAGS);
        recentlyTaggedUsers = new ArrayList<>(NUM_RECENTLY_USED_TAGS);
        try {
            fromJSON(new JSONObject(in.readUTF()));
        } catch (JSONException e) {
            // A JSON parse error is turned into IOException so it fails through the stream's
            // normal path.
            throw new IOException();
        }
    }
}
