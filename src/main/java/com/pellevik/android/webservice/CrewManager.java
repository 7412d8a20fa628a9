/*
 * Caches the signed-in user's followed, follower and blocked crews and the followed and blocked id
 * sets, and sends the user's follow and block changes to the web service. Each get…Crew method
 * first emits the cached list and then runs a network refresh that puts the first page into the
 * cache. The loadMore… methods follow the stored nextPage path, append that page to the cache and
 * push only the new page through the subject from the matching monitorMore… method. That method
 * must be called first, because loadMore… calls onNext on the subject directly. The id getters
 * start a refresh for each new subscriber and publish the shared set. The follow, unfollow, block
 * and unblock methods return Completables and leave the caches as they are. The contacts methods
 * read the device address book instead of the service.
 */
package com.pellevik.android.webservice;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainApplication;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.live.Crew;
import com.pellevik.android.webservice.core.ApiResponse;
import com.pellevik.android.webservice.model.CrewResponse;
import com.pellevik.android.webservice.model.CrewsList;
import com.pellevik.android.webservice.model.LocalContact;
import com.pellevik.android.webservice.model.UserResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import rx.Completable;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Process-wide cache of the current user's following, follower and blocked crews, plus the id sets
 * for followed and blocked users. The following and blocked lists are each one shared CrewsList
 * object that refreshes clear and refill in place, so references handed out earlier see later
 * changes. A followers refresh puts a new CrewsList in place instead, so the one a subscriber is
 * still reading is not cleared under it.
 */
public final class CrewManager {
    /**
     * Ids of users the current user follows, filled by refreshFollowingIds. refreshFollowingIds
     * and followCrews both lock on this set, so followCrews never sees it half refilled.
     */
    private final Set<String> followingIds = new HashSet<>();
    /**
     * Created lazily. It emits the followingIds object itself, not a copy.
     */
    private PublishSubject<Set<String>> followingIdsSubject;
    /**
     * Ids of blocked users, filled by refreshBlockingIds and emitted to subscribers as the same
     * shared object.
     */
    private final Set<String> blockingIds = new HashSet<>();
    private PublishSubject<Set<String>> blockingIdsSubject;

    /**
     * Cleared and refilled in place by refreshFollowingCrews, and appended to by
     * loadMoreFollowingCrews. Its nextPage tells loadMoreFollowingCrews where to continue.
     */
    private final CrewsList followingCrew;
    /**
     * Carries only the page each loadMoreFollowingCrews call fetched, not the whole list. An empty
     * CrewsList means there is no further page.
     */
    private PublishSubject<CrewsList> moreFollowingCrewsSubject;

    /**
     * Volatile because refreshFollowers puts a new list here from an io thread while other threads
     * read the field in getFollowers and loadMoreFollowers.
     */
    private volatile CrewsList followersCrew;
    private PublishSubject<CrewsList> moreFollowersSubject;

    /**
     * Shared blocked list, refilled in place by refreshBlockingCrews and extended by
     * loadMoreBlockingCrews.
     */
    private final CrewsList blockingCrew;
    private PublishSubject<CrewsList> moreBlockingCrewsSubject;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static CrewManager singleton;

    /**
     * Columns asked for in the main contacts query. loadContacts reads only _ID and DISPLAY_NAME
     * from them.
     */
    private static final String[] PROJECTION = {ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME};

    /**
     * The first call creates the instance, and each later call returns that same object.
     */
    public static CrewManager getInstance() {
        if (singleton == null) {
            singleton = new CrewManager();
        }

        return singleton;
    }

    /**
     * All three lists start empty. followersCrew is the only one that later gets replaced.
     */
    private CrewManager() {
        followingCrew = new CrewsList();
        followersCrew = new CrewsList();
        blockingCrew = new CrewsList();
    }

    /**
     * The returned Observable sends up to two onNext calls, both with the followingCrew object:
     * first its cached contents, then the same object after the refresh refills it. A failed
     * refresh arrives as onError. onCompleted is not forwarded, so the stream stays open until the
     * caller unsubscribes.
     */
    public Observable<CrewsList> getFollowingCrew() {
        return Observable.create(new Observable.OnSubscribe<CrewsList>() {
            @Override
            public void call(final Subscriber<? super CrewsList> subscriber) {
                // Observable.just emits the cache at once, while the refresh waits on the network
                // on its own io thread. So the cached state usually arrives first. Before any
                // refresh it is an empty list.
                Subscription subscription = Observable.merge(refreshFollowingCrews(), Observable.just(followingCrew))
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Action1<CrewsList>() {
                            @Override
                            public void call(CrewsList json) {
                                // Drops items once downstream has unsubscribed, since the inner
                                // chain may still deliver a late network result.
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onNext(json);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onError(throwable);
                                }
                            }

                        });

                // Ties the caller's unsubscribe to the inner merge subscription, so dropping the
                // outer Observable also cancels the refresh chain.
                subscriber.add(new Subscription() {
                    @Override
                    public void unsubscribe() {
                        subscription.unsubscribe();
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Because this is a PublishSubject, a subscriber sees only pages loaded after it subscribes.
     * Earlier pages are only in followingCrew.
     */
    public Observable<CrewsList> monitorMoreFollowingCrews() {
        if (moreFollowingCrewsSubject == null) {
            moreFollowingCrewsSubject = PublishSubject.create();
        }

        return moreFollowingCrewsSubject.asObservable();
    }

    /**
     * Same pattern as getFollowingCrew, for the followers list, except that the refresh emits a new
     * list instead of the cached one refilled.
     */
    public Observable<CrewsList> getFollowers() {
        return Observable.create(new Observable.OnSubscribe<CrewsList>() {
            @Override
            public void call(final Subscriber<? super CrewsList> subscriber) {
                // Observable.just captures the followersCrew reference at subscribe time. So the
                // first emission can be the old list and the second the new one that
                // refreshFollowers put in place.
                Subscription subscription = Observable.merge(refreshFollowers(), Observable.just(followersCrew))
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Action1<CrewsList>() {
                            @Override
                            public void call(CrewsList json) {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onNext(json);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onError(throwable);
                                }
                            }

                        });

                subscriber.add(new Subscription() {
                    @Override
                    public void unsubscribe() {
                        subscription.unsubscribe();
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        return false;
                    }
                });
            }
        });
    }

    /**
     * The subject is lazily created and shared by all callers. loadMoreFollowers pushes each new
     * followers page through it.
     */
    public Observable<CrewsList> monitorMoreFollowers() {
        if (moreFollowersSubject == null) {
            moreFollowersSubject = PublishSubject.create();
        }

        return moreFollowersSubject.asObservable();
    }

    /**
     * Fetches the first page of followers for the current user id read from AppSettings at call
     * time. Nothing happens until the returned Observable is subscribed, which getFollowers does
     * inside its merge.
     */
    private Observable<CrewsList> refreshFollowers() {
        UserOperations userOperations = UserOperations.getInstance();

        String endPoint = WebService.getDefaultEndpoint("/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/followers");
        Observable<CrewsList> crewsListObservable = userOperations.api().getCrewsList(endPoint)
                .filter(new Func1<ApiResponse<CrewResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<CrewResponse> crewResponseApiResponse) {
                        // The filter never returns false. A null response, data or followers list
                        // throws, and RxJava turns that into onError, so map only runs on a valid
                        // response.
                        if (crewResponseApiResponse == null
                                || crewResponseApiResponse.data == null
                                || crewResponseApiResponse.data.followers() == null) {
                            throw new RuntimeException("Response error");
                        }
                        return true;
                    }
                }).map(new Func1<ApiResponse<CrewResponse>, CrewsList>() {
                    @Override
                    public CrewsList call(ApiResponse<CrewResponse> crewResponseApiResponse) {
                        CrewResponse response = crewResponseApiResponse.data;

                        // The new list replaces the cache inside map, after a valid response, so a
                        // failed request leaves the previously cached list intact.
                        CrewsList fresh = new CrewsList();
                        List<Crew> crews = fresh.crews;
                        fresh.nextPage = response.nextPagePath();

                        List<UserResponse> users = response.followers();
                        for (UserResponse user : users) {
                            crews.add(Crew.convertFrom(user));
                        }

                        followersCrew = fresh;
                        return followersCrew;
                    }
                }).subscribeOn(Schedulers.io());

        return crewsListObservable;
    }

    /**
     * Same merge pattern as getFollowingCrew, using the blocked-users endpoint. Both emissions are
     * the blockingCrew object itself, once as cached and once after the refresh refills it.
     */
    public Observable<CrewsList> getBlockingCrews() {
        return Observable.create(new Observable.OnSubscribe<CrewsList>() {
            @Override
            public void call(final Subscriber<? super CrewsList> subscriber) {
                Subscription subscription = Observable.merge(refreshBlockingCrews(), Observable.just(blockingCrew))
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Action1<CrewsList>() {
                            @Override
                            public void call(CrewsList json) {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onNext(json);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onError(throwable);
                                }
                            }

                        });

                subscriber.add(new Subscription() {
                    @Override
                    public void unsubscribe() {
                        subscription.unsubscribe();
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Subscribe here before calling loadMoreBlockingCrews. It pushes each new page, or an empty
     * end marker, through this subject.
     */
    public Observable<CrewsList> monitorMoreBlockingCrews() {
        if (moreBlockingCrewsSubject == null) {
            moreBlockingCrewsSubject = PublishSubject.create();
        }

        return moreBlockingCrewsSubject.asObservable();
    }

    /**
     * Runs a fire-and-forget request for the next page of blocked users. There is no return value;
     * the results arrive only through moreBlockingCrewsSubject. When blockingCrew has no nextPage,
     * it sends an empty list right away and makes no request.
     */
    public void loadMoreBlockingCrews() {
        String nextPage = blockingCrew.nextPage;
        if (nextPage == null) {
            // The empty list is the end-of-list signal for observers. It goes out synchronously on
            // the caller's thread.
            moreBlockingCrewsSubject.onNext(new CrewsList());
            return;
        }

        // nextPage holds the server's nextPagePath, a path like the ones the refresh methods
        // build. It is resolved against the default endpoint the same way.
        String endPoint = WebService.getDefaultEndpoint(nextPage);
        UserOperations userOperations = UserOperations.getInstance();
        userOperations.api().getCrewsList(endPoint)
                .filter(new Func1<ApiResponse<CrewResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<CrewResponse> crewResponseApiResponse) {
                        if (crewResponseApiResponse == null
                                || crewResponseApiResponse.data == null
                                || crewResponseApiResponse.data.blocked() == null) {
                            throw new RuntimeException("Response error");
                        }
                        return true;
                    }
                }).map(new Func1<ApiResponse<CrewResponse>, CrewsList>() {
                    @Override
                    public CrewsList call(ApiResponse<CrewResponse> crewResponseApiResponse) {
                        CrewResponse response = crewResponseApiResponse.data;

                        // Holds only this page, so observers get just the new rows while the cache
                        // below gets the full append.
                        CrewsList crewsList = new CrewsList();
                        crewsList.nextPage = response.nextPagePath();

                        List<Crew> crews = crewsList.crews;

                        List<UserResponse> users = response.blocked();
                        for (UserResponse user : users) {
                            crews.add(Crew.convertFrom(user));
                        }

                        // Appending to the shared blockingCrew means lists already handed out by
                        // getBlockingCrews grow too, and the next call continues from the new
                        // nextPage. For example, 20 cached crews plus a 20-row page gives a cache
                        // of 40 and an emission of 20.
                        blockingCrew.crews.addAll(crews);
                        blockingCrew.nextPage = crewsList.nextPage;

                        return crewsList;
                    }
                }).subscribeOn(Schedulers.io())
                .subscribe(new Action1<CrewsList>() {
                    @Override
                    public void call(CrewsList crewsList) {
                        // The hasObservers check skips results nobody is listening to. Once
                        // onError reaches the subject, it is terminated: later pages sent to it
                        // are dropped, and new monitor subscribers get that error at once.
                        if (moreBlockingCrewsSubject.hasObservers()) {
                            moreBlockingCrewsSubject.onNext(crewsList);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (moreBlockingCrewsSubject.hasObservers()) {
                            moreBlockingCrewsSubject.onError(throwable);
                        }
                    }

                });
    }

    /**
     * Unlike refreshFollowers, it refills the existing followingCrew object instead of replacing
     * it. If the request or the filter fails, map never runs and the cached contents stay as they
     * were.
     */
    private Observable<CrewsList> refreshFollowingCrews() {
        UserOperations userOperations = UserOperations.getInstance();

        String endPoint = WebService.getDefaultEndpoint("/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/followed");
        Observable<CrewsList> crewsListObservable = userOperations.api().getCrewsList(endPoint)
                .filter(new Func1<ApiResponse<CrewResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<CrewResponse> crewResponseApiResponse) {
                        if (crewResponseApiResponse == null
                                || crewResponseApiResponse.data == null
                                || crewResponseApiResponse.data.followed() == null) {
                            throw new RuntimeException("Response error");
                        }
                        return true;
                    }
                }).map(new Func1<ApiResponse<CrewResponse>, CrewsList>() {
                    @Override
                    public CrewsList call(ApiResponse<CrewResponse> crewResponseApiResponse) {
                        CrewResponse response = crewResponseApiResponse.data;

                        List<Crew> crews = followingCrew.crews;
                        // nextPage is reset to the response's value before the rows are swapped. A
                        // null here ends paging for loadMoreFollowingCrews.
                        followingCrew.nextPage = response.nextPagePath();

                        // The clear is deferred until a valid response exists, so the cache is
                        // never left empty by a failed request.
                        crews.clear();

                        List<UserResponse> users = response.followed();
                        for (UserResponse user : users) {
                            crews.add(Crew.convertFrom(user));
                        }

                        return followingCrew;
                    }
                }).subscribeOn(Schedulers.io());

        return crewsListObservable;
    }

    /**
     * Paging counterpart to refreshFollowingCrews. It reads followingCrew.nextPage, fetches that
     * page, appends it to followingCrew and emits only the new page on moreFollowingCrewsSubject.
     */
    public void loadMoreFollowingCrews() {
        String nextPage = followingCrew.nextPage;
        if (nextPage == null) {
            moreFollowingCrewsSubject.onNext(new CrewsList());
            return;
        }

        String endPoint = WebService.getDefaultEndpoint(nextPage);
        UserOperations userOperations = UserOperations.getInstance();
        userOperations.api().getCrewsList(endPoint)
                .filter(new Func1<ApiResponse<CrewResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<CrewResponse> crewResponseApiResponse) {
                        if (crewResponseApiResponse == null
                                || crewResponseApiResponse.data == null
                                || crewResponseApiResponse.data.followed() == null) {
                            throw new RuntimeException("Response error");
                        }
                        return true;
                    }
                }).map(new Func1<ApiResponse<CrewResponse>, CrewsList>() {
                    @Override
                    public CrewsList call(ApiResponse<CrewResponse> crewResponseApiResponse) {
                        CrewResponse response = crewResponseApiResponse.data;

                        CrewsList crewsList = new CrewsList();
                        crewsList.nextPage = response.nextPagePath();

                        List<Crew> crews = crewsList.crews;

                        List<UserResponse> users = response.followed();
                        for (UserResponse user : users) {
                            crews.add(Crew.convertFrom(user));
                        }

                        // The cache grows while the emission carries only this page. The next call
                        // then follows the nextPage just stored.
                        followingCrew.crews.addAll(crews);
                        followingCrew.nextPage = crewsList.nextPage;

                        return crewsList;
                    }
                }).subscribeOn(Schedulers.io())
                .subscribe(new Action1<CrewsList>() {
                    @Override
                    public void call(CrewsList crewsList) {
                        if (moreFollowingCrewsSubject.hasObservers()) {
                            moreFollowingCrewsSubject.onNext(crewsList);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (moreFollowingCrewsSubject.hasObservers()) {
                            moreFollowingCrewsSubject.onError(throwable);
                        }
                    }

                });
    }

    /**
     * Appends to whatever list followersCrew points to when map runs, which is the one the latest
     * refreshFollowers put in place. A null nextPage sends an empty end marker instead of a
     * request.
     */
    public void loadMoreFollowers() {
        String nextPage = followersCrew.nextPage;
        if (nextPage == null) {
            moreFollowersSubject.onNext(new CrewsList());
            return;
        }

        String endPoint = WebService.getDefaultEndpoint(nextPage);
        UserOperations userOperations = UserOperations.getInstance();
        userOperations.api().getCrewsList(endPoint)
                .filter(new Func1<ApiResponse<CrewResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<CrewResponse> crewResponseApiResponse) {
                        if (crewResponseApiResponse == null
                                || crewResponseApiResponse.data == null
                                || crewResponseApiResponse.data.followers() == null) {
                            throw new RuntimeException("Response error");
                        }
                        return true;
                    }
                }).map(new Func1<ApiResponse<CrewResponse>, CrewsList>() {
                    @Override
                    public CrewsList call(ApiResponse<CrewResponse> crewResponseApiResponse) {
                        CrewResponse response = crewResponseApiResponse.data;

                        CrewsList crewsList = new CrewsList();
                        crewsList.nextPage = response.nextPagePath();

                        List<Crew> crews = crewsList.crews;

                        List<UserResponse> users = response.followers();
                        for (UserResponse user : users) {
                            crews.add(Crew.convertFrom(user));
                        }

                        // The volatile read here returns the current list. A getFollowers
                        // subscriber holding the same object sees the appended rows.
                        followersCrew.crews.addAll(crews);
                        followersCrew.nextPage = crewsList.nextPage;

                        return crewsList;
                    }
                }).subscribeOn(Schedulers.io())
                .subscribe(new Action1<CrewsList>() {
                    @Override
                    public void call(CrewsList crewsList) {
                        if (moreFollowersSubject.hasObservers()) {
                            moreFollowersSubject.onNext(crewsList);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (moreFollowersSubject.hasObservers()) {
                            moreFollowersSubject.onError(throwable);
                        }
                    }

                });
    }

    /**
     * Blocked-users version of refreshFollowingCrews. A valid response clears blockingCrew and
     * refills it in place. A missing blocked list throws in the filter and leaves the cache as it
     * was.
     */
    private Observable<CrewsList> refreshBlockingCrews() {
        UserOperations userOperations = UserOperations.getInstance();

        String endPoint = WebService.getDefaultEndpoint("/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/blocks");
        Observable<CrewsList> crewsListObservable = userOperations.api().getCrewsList(endPoint)
                .filter(new Func1<ApiResponse<CrewResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<CrewResponse> crewResponseApiResponse) {
                        if (crewResponseApiResponse == null
                                || crewResponseApiResponse.data == null
                                || crewResponseApiResponse.data.blocked() == null) {
                            throw new RuntimeException("Response error");
                        }
                        return true;
                    }
                }).map(new Func1<ApiResponse<CrewResponse>, CrewsList>() {
                    @Override
                    public CrewsList call(ApiResponse<CrewResponse> crewResponseApiResponse) {
                        CrewResponse response = crewResponseApiResponse.data;

                        List<Crew> crews = blockingCrew.crews;
                        blockingCrew.nextPage = response.nextPagePath();

                        crews.clear();

                        List<UserResponse> users = response.blocked();
                        for (UserResponse user : users) {
                            crews.add(Crew.convertFrom(user));
                        }

                        return blockingCrew;
                    }
                }).subscribeOn(Schedulers.io());

        return crewsListObservable;
    }

    /**
     * Wraps loadContacts. Unlike the crew getters, it forwards onCompleted and logs errors before
     * passing them on. The caller gets one list and then completion.
     */
    public Observable<List<LocalContact>> getContacts() {
        return Observable.create(new Observable.OnSubscribe<List<LocalContact>>() {
            @Override
            public void call(final Subscriber<? super List<LocalContact>> subscriber) {
                Subscription subscription = loadContacts().subscribeOn(Schedulers.io())
                        .subscribe(new Subscriber<List<LocalContact>>() {
                            @Override
                            public void onCompleted() {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onCompleted();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                DebugUtil.logError(e);
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onError(e);
                                }
                            }

                            @Override
                            public void onNext(List<LocalContact> list) {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onNext(list);
                                }
                            }
                        });

                subscriber.add(new Subscription() {
                    @Override
                    public void unsubscribe() {
                        subscription.unsubscribe();
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Returns an empty list if the contacts query gives a null cursor. Reading the contacts
     * provider without contacts permission throws, and fromCallable turns that into onError.
     */
    private Observable<List<LocalContact>> loadContacts() {
        return Observable.fromCallable(new Callable<List<LocalContact>>() {
            @Override
            public List<LocalContact> call() throws Exception {
                List<LocalContact> list = new ArrayList<>();
                ContentResolver cr = MainApplication.getAppComponent().context().getContentResolver();

                // Sorts by display name using the device locale's collation rather than plain byte
                // order.
                String order = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
                Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, null, null, order);
                if (cur != null) {
                    while (cur.moveToNext()) {
                        // The contact's _ID is used only to key the phone and email queries below.
                        // It is not stored in LocalContact.
                        String userId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        String userName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        LocalContact contact = new LocalContact();
                        contact.setName(userName);

                        // The phone table has one row per number, so a contact with two numbers
                        // gets addPhone called twice.
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{userId}, null);
                        while (pCur.moveToNext()) {
                            String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            contact.addPhone(phoneNo);
                        }
                        pCur.close();

                        // Email.DATA holds the address. As with phones, each email row for this
                        // contact adds one mailbox.
                        Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{userId}, null);
                        while (emailCur.moveToNext()) {
                            String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            contact.addMailbox(email);
                        }
                        emailCur.close();

                        list.add(contact);
                    }
                    cur.close();
                }

                return list;
            }
        });
    }

    /**
     * Returns the subject; each subscription starts an async refresh, whose result arrives from an
     * io thread. Each emission is the shared followingIds set itself, which later refreshes and
     * reset() clear and refill.
     */
    public Observable<Set<String>> getFollowingIds() {
        if (followingIdsSubject == null) {
            followingIdsSubject = PublishSubject.create();
        }

        // doOnSubscribe starts a network refresh for each new subscriber. Since the subject is
        // shared, every current subscriber also gets that refresh's result.
        return followingIdsSubject.asObservable().doOnSubscribe(this::refreshFollowingIds);
    }

    /**
     * Same as getFollowingIds but for blocked ids: each subscribe starts refreshBlockingIds, and
     * the shared blockingIds set is what gets emitted.
     */
    public Observable<Set<String>> getBlockingIds() {
        if (blockingIdsSubject == null) {
            blockingIdsSubject = PublishSubject.create();
        }

        return blockingIdsSubject.asObservable().doOnSubscribe(this::refreshBlockingIds);
    }

    /**
     * Replaces the blockingIds contents with the server's list. On failure it logs and sends the
     * unchanged set instead of an error, so the subject stays usable.
     */
    private void refreshBlockingIds() {
        if (blockingIdsSubject == null) {
            blockingIdsSubject = PublishSubject.create();
        }

        UserOperations userOperations = UserOperations.getInstance();

        String endPoint = WebService.getDefaultEndpoint("/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/blocks/ids");
        userOperations.api().refreshBlockingIds(endPoint)
                .filter(new Func1<ApiResponse<List<String>>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<List<String>> response) {
                        // A null body or a null id list is turned into an error, so the subscriber
                        // below only sees a real list.
                        if (response == null || response.data == null) {
                            throw new RuntimeException("Response error");
                        }
                        return true;
                    }
                })
                .map(new Func1<ApiResponse<List<String>>, List<String>>() {
                    @Override
                    public List<String> call(ApiResponse<List<String>> response) {
                        return response.data;
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<List<String>>() {
                    @Override
                    public void call(List<String> list) {
                        // Clear then addAll replaces the contents while keeping the same set
                        // object, so references subscribers already hold show the new ids.
                        blockingIds.clear();
                        blockingIds.addAll(list);
                        if (blockingIdsSubject.hasObservers()) {
                            blockingIdsSubject.onNext(blockingIds);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Subscribers still get the last known set, which is empty before the
                        // first success or after reset.
                        DebugUtil.logError(throwable);
                        if (blockingIdsSubject.hasObservers()) {
                            blockingIdsSubject.onNext(blockingIds);
                        }
                    }

                });
    }

    /**
     * Followed-ids version of refreshBlockingIds: success replaces the set contents, and failure
     * logs and re-sends the current set.
     */
    private void refreshFollowingIds() {
        if (followingIdsSubject == null) {
            followingIdsSubject = PublishSubject.create();
        }

        UserOperations userOperations = UserOperations.getInstance();

        String endPoint = WebService.getDefaultEndpoint("/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/followed/ids");
        userOperations.api().refreshFollowingIds(endPoint)
                .filter(new Func1<ApiResponse<List<String>>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<List<String>> response) {
                        if (response == null || response.data == null) {
                            throw new RuntimeException("Response error");
                        }
                        return true;
                    }
                })
                .map(new Func1<ApiResponse<List<String>>, List<String>>() {
                    @Override
                    public List<String> call(ApiResponse<List<String>> response) {
                        return response.data;
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<List<String>>() {
                    @Override
                    public void call(List<String> list) {
                        // Locks the same monitor as followCrews, so its removeAll never runs in
                        // the middle of this clear-and-refill.
                        synchronized (followingIds) {
                            followingIds.clear();
                            followingIds.addAll(list);
                        }
                        if (followingIdsSubject.hasObservers()) {
                            followingIdsSubject.onNext(followingIds);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                        if (followingIdsSubject.hasObservers()) {
                            followingIdsSubject.onNext(followingIds);
                        }
                    }

                });
    }

    /**
     * Analytics.addToCrew runs when this method is called, whether or not the returned Completable
     * is subscribed or succeeds. Neither followingIds nor followingCrew is updated; they change
     * only on the next refresh.
     */
    public Completable followCrew(String crewId) {
        Analytics.addToCrew();

        String endPoint = WebService.getDefaultEndpoint("/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/followed/" + crewId );
        UserOperations userOperations = UserOperations.getInstance();
        // toCompletable drops the response body. The Completable finishes when the request
        // succeeds and errors when it fails.
        return userOperations.api().followCrew(endPoint).subscribeOn(Schedulers.io()).toCompletable();
    }

    /**
     * Removes ids the user already follows from the caller's list itself before sending, so the
     * list must be modifiable. For example, with ids [a, b, c] and followingIds {b}, the request
     * sends [a, c] and the caller's list is now [a, c]. A null list returns an error Completable
     * and makes no request.
     */
    public Completable followCrews(List<String> ids) {
        if (ids == null) {
            return Completable.error(new IllegalArgumentException("ids was null"));
        }

        synchronized (followingIds) {
            ids.removeAll(followingIds);
        }
        Analytics.addToCrew();

        String endPoint = WebService.getDefaultEndpoint("/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/followed");
        UserOperations userOperations = UserOperations.getInstance();
        return userOperations.api().followCrews(endPoint, ids).subscribeOn(Schedulers.io()).toCompletable();
    }

    /**
     * Uses the same URL as followCrew. Which request is made is up to api().unfollowCrew. No cache
     * is changed.
     */
    public Completable unfollowCrew(String crewId) {
        String endPoint = WebService.getDefaultEndpoint("/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/followed/" + crewId );
        UserOperations userOperations = UserOperations.getInstance();
        return userOperations.api().unfollowCrew(endPoint).subscribeOn(Schedulers.io()).toCompletable();
    }

    /**
     * Builds the per-crew blocks URL for the current user. blockingIds and blockingCrew stay as
     * they are until they are refreshed.
     */
    public Completable blockCrew(String crewId) {
        String endPoint = WebService.getDefaultEndpoint("/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/blocks/" + crewId );
        UserOperations userOperations = UserOperations.getInstance();
        return userOperations.api().blockCrew(endPoint).subscribeOn(Schedulers.io()).toCompletable();
    }

    /**
     * Same URL as blockCrew, sent through api().unblockCrew. The caches are not updated.
     */
    public Completable unblockCrew(String crewId) {
        String endPoint = WebService.getDefaultEndpoint("/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/blocks/" + crewId );
        UserOperations userOperations = UserOperations.getInstance();
        return userOperations.api().unblockCrew(endPoint).subscribeOn(Schedulers.io()).toCompletable();
    }

    /**
     * Empties every cache in place, so references handed out earlier become empty too. Only the
     * two id subjects that exist are told, with the emptied sets. The crew lists are cleared
     * without any emission. Requests already in flight are not cancelled and can refill the caches
     * afterwards.
     */
    public void reset() {
        followingCrew.crews.clear();
        followingCrew.nextPage = null;

        followingIds.clear();
        if (followingIdsSubject != null) {
            followingIdsSubject.onNext(followingIds);
        }

        followersCrew.crews.clear();
        followersCrew.nextPage = null;

        blockingCrew.crews.clear();
        blockingCrew.nextPage = null;

        blockingIds.clear();
        if (blockingIdsSubject != null) {
            blockingIdsSubject.onNext(blockingIds);
        }
    }
}
