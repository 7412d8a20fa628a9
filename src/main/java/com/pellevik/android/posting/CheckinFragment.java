/*
 * Lets the user pick a venue for a post: it shows a map and a venue list, reads the device's last
 * known location and fills the list from a venue search web endpoint near that point. Loading
 * starts in onMapReady, which turns on the map's location layer if permitted and calls
 * getDeviceLocation. getDeviceLocation asks for permission when needed, stores the location,
 * centres the map and calls checkin() for nearby venues. Typing in the search view calls search()
 * for matching venues, and clearing it calls checkin() again. Both requests share latestRequest,
 * so only the newest answer replaces the list, and tapping a row writes that venue into the post
 * and pops the fragment.
 */
package com.pellevik.android.posting;

import android.Manifest;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;

import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.LoadingUtil;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.UserPost;
import com.pellevik.android.webservice.Venue;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also supplies the navigation bar title through getNavigationBarInfo and receives the map through
 * onMapReady.
 */
public class CheckinFragment extends ListFragment implements NavigationBarInfo.Provider, OnMapReadyCallback {

    private static final String TAG = CheckinFragment.class.getSimpleName();
    private static final int DEFAULT_ZOOM = 15;
    /**
     * Fallback point for search() while no device location is known; checkin() does not use it and
     * simply sends no request in that case.
     */
    private final LatLng defaultLocation = new LatLng(-33.8523341, 151.2106085);

    private SearchView searchView;
    private AsyncHttpClient httpClient;
    private VenueAdapter adapter;
    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Assigned by show() before the fragment is displayed, so the fragment must be created through
     * show(); onListItemClick writes the chosen venue into it.
     */
    private UserPost post;

    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Stays null until the success listener in getDeviceLocation receives a non-null location;
     * checkin() skips its request while it is null, and search() falls back to defaultLocation.
     */
    private Location lastKnownLocation;
    /**
     * Request counter shared by checkin() and search(): each request takes the incremented value,
     * and a success handler whose captured number no longer matches drops its result. Example: a
     * nearby request takes 1, then a typed query takes 2; if request 1 answers last, its venues
     * are ignored.
     */
    private int latestRequest;

    /**
     * Creates the fragment, hands it the post and pushes it under the tag "checkin". pop() uses
     * the same tag when a venue is chosen or permission is refused.
     */
    public static void show(UserPost post){
        CheckinFragment fragment = new CheckinFragment();
        fragment.post = post;
        MainActivity.getInstance().showFragment(fragment, true,"checkin",true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears any views the container already holds. The layout is inflated without attaching
        // it, because the returned view is added to the container by the fragment machinery.
        container.removeAllViews();

        return inflater.inflate(R.layout.check_in, container, false);
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it shows the library's
     * resolution dialog if the user can fix the error, returns false, and onViewCreated then
     * creates no location client.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(getActivity());
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(getActivity(), status, 2404).show();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchView = (SearchView) view.findViewById(R.id.search_view);
        searchView.setQueryHint("Search");
        // Both callbacks return true, so the SearchView takes no default action of its own.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submitted query reloads the nearby list from checkin(); any other text
                // is trimmed and sent to search().
                if (query == null || query.isEmpty()) {
                    checkin();
                } else {
                    search(query.trim());
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Runs on every edit, so each keystroke starts a request; latestRequest stops a
                // slower earlier answer from overwriting a later one. Clearing the field goes back
                // to the nearby list.
                if (query == null || query.isEmpty()) {
                    checkin();
                } else {
                    search(query.trim());
                }
                return true;
            }
        });

        // The adapter is given the application context, which it uses only to get its
        // LayoutInflater.
        adapter = new VenueAdapter(getActivity().getApplicationContext());
        setListAdapter(adapter);

        mapView = (MapView) view.findViewById(R.id.map_view);
        // MapView needs the fragment lifecycle forwarded by hand; this onCreate pairs with the
        // onResume, onPause, onLowMemory, onDestroy and onSaveInstanceState overrides below.
        // getMapAsync later calls onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // The fused location client is created only when Play services are available;
        // getDeviceLocation reads the last location through it.
        if (isGooglePlayServicesAvailable()) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    private static final String CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
    private static final String SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET";

    /**
     * Loads venues near lastKnownLocation using the checkin intent. It creates the shared HTTP
     * client on first use and returns without a request when no location is known yet. The
     * response handlers hide the spinner that getDeviceLocation showed.
     */
    private void checkin() {
        if (httpClient == null) {
            httpClient = new AsyncHttpClient();
        }

        if (lastKnownLocation == null) {
            return;
        }

        // Coordinates are appended as Java double text, for example latitude 59.9 and longitude
        // 10.75 give ll=59.9,10.75; v is a fixed version parameter.
        String apiUrl = "https://api.foursquare.com/v2/venues/search?intent=checkin"
                + "&ll=" + lastKnownLocation.getLatitude() + "," + lastKnownLocation.getLongitude()
                + "&client_id=" + CLIENT_ID + "&client_secret=" + SECRET + "&v=20120904";

        // Claims the next request number before sending; the handler keeps its own copy to compare
        // with latestRequest later.
        final int request = ++latestRequest;
        httpClient.get(apiUrl, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Hides the spinner shown by getDeviceLocation, also when a newer search has
                // replaced this request, before the list is swapped.
                LoadingUtil.hideLoading(getView());
                // A newer checkin() or search() has started since this one, so this answer is
                // stale and the list is left as it is.
                if (request != latestRequest) {
                    return;
                }
                List<Venue> venueList = new ArrayList<>();
                // If the response, its "response" object or its "venues" array is missing, the
                // list is empty and the adapter is cleared. An exception partway through keeps the
                // venues parsed so far, and those are still shown.
                try {
                    if (response != null) {
                        JSONObject responseObject = response.optJSONObject("response");
                        if (responseObject != null) {
                            JSONArray venueArray = responseObject.optJSONArray("venues");
                            if (venueArray != null) {
                                for (int i = 0; i < venueArray.length(); ++i) {
                                    JSONObject venueJSON = venueArray.getJSONObject(i);
                                    Venue venue = new Venue();
                                    venue.fromJSON(venueJSON);
                                    venueList.add(venue);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }

                adapter.setVenues(venueList);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                DebugUtil.logError(throwable);
                LoadingUtil.hideLoading(getView());
                showLocationError();
            }
        });
    }

    /**
     * Loads venues matching the query near the last known location, or near defaultLocation when
     * none is known yet, and puts the newest answer in the list. The search view's listener calls
     * it with already trimmed text.
     */
    public void search(String query) {
        if (httpClient == null) {
            httpClient = new AsyncHttpClient();
        }

        String url = null;
        double latitude, longitude;
        if (lastKnownLocation == null) {
            latitude = defaultLocation.latitude;
            longitude = defaultLocation.longitude;
        } else {
            latitude = lastKnownLocation.getLatitude();
            longitude = lastKnownLocation.getLongitude();
        }

        try {
            // The query is URL-encoded as UTF-8, so "cafe & bar" becomes cafe+%26+bar; coordinates
            // are appended as plain double text, as in checkin().
            url = "https://api.foursquare.com/v2/venues/search?intent=match&query=" + URLEncoder.encode(query, "UTF-8")
                    + "&ll=" + latitude + "," + longitude + "&client_id=" + CLIENT_ID + "&client_secret=" + SECRET + "&v=20120904";
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage());
        }

        // Uses the same counter as checkin(), so a search makes any pending nearby request stale,
        // and the other way round.
        final int request = ++latestRequest;
        httpClient.get(url, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A stale answer returns here, before the spinner is hidden and before the list
                // changes.
                if (request != latestRequest) {
                    return;
                }
                List<Venue> venueList = new ArrayList<>();
                // Parsing matches checkin(): missing parts give an empty list, and an exception
                // keeps the venues read so far.
                try {
                    if (response != null) {
                        JSONObject responseObject = response.optJSONObject("response");
                        if (responseObject != null) {
                            JSONArray venueArray = responseObject.optJSONArray("venues");
                            if (venueArray != null) {
                                for (int i = 0; i < venueArray.length(); ++i) {
                                    JSONObject venueJSON = venueArray.getJSONObject(i);
                                    Venue venue = new Venue();
                                    venue.fromJSON(venueJSON);
                                    venueList.add(venue);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }

                LoadingUtil.hideLoading(getView());
                adapter.setVenues(venueList);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Any failed search shows the same location alert as checkin().
                showLocationError();
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Venue venue = (Venue) adapter.getItem(position);
        if (venue != null) {
            post.venue = venue;
            post.isCheckIn = true;
            Analytics.checkInAdded();
            MainActivity.getInstance().pop("checkin");
        }
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        return new NavigationBarInfo() {
            @Override
            public String getTitle() {
                return "CHECK IN";
            }

            @Override
            public int getMidLeftButtonImage() {
                return -1;
            }
        };
    }

    /**
     * Shared by the failure handlers of both requests.
     */
    private void showLocationError() {
        AlertUtil.show("Location Error", "Uh-oh, we could not get your location at this time.  Tray again later.");
    }

    /************
     * Location
     ***********/

    private static final String[] PERMS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not check it.
     */
    private static final int PERMISSION_REQUEST_LOCATION_ACCESS = 257;

    /**
     * Collects the granted permissions from the two parallel arrays. If fine or coarse access was
     * granted, it refreshes the map's location layer and retries getDeviceLocation; otherwise it
     * shows the dialog that leaves the screen. Example: fine denied and coarse granted give a
     * one-item list, so loading goes on. Empty arrays give an empty list and lead to the dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        List<String> permissionList = new ArrayList<>();

        for (int i = 0; i < permissions.length; ++i) {
            String permission = permissions[i];
            int result = grantResults[i];
            if (result == PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }

        if (!permissionList.isEmpty()) {
            updateLocationUI();
            getDeviceLocation();
        } else {
            showNoLocationPermission();
        }
    }

    /**
     * The dialog's only button pops the "checkin" fragment, so confirming it leaves the screen.
     */
    private void showNoLocationPermission() {
        AlertUtil.createAlertDialog(getActivity(), "Permission Necessary", "Pellevik needs to access your location.", "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity) getActivity()).pop("checkin");
            }
        }).show();
    }

    private boolean checkLocationServicesDisabled() {
        LocationManager lm = (LocationManager) MainActivity.getInstance()
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        if (!gps_enabled && !network_enabled) {
            AlertUtil.show("Location Services Disabled", "To check in, you need to enable location services in your phone settings.");
            MainActivity.getInstance().pop("checkin");

            return true;
        }

        return false;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.googleMap = map;
        updateLocationUI();
        getDeviceLocation();
    }

    /**
     * On API 23 and up, when neither fine nor coarse access is granted, it requests both and
     * returns, and onRequestPermissionsResult calls it again. Otherwise it shows the spinner and
     * asks the fused provider for its last cached location.
     */
    private void getDeviceLocation() {
        if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(getActivity(), PERMS[0]) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), PERMS[1]) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(PERMS, PERMISSION_REQUEST_LOCATION_ACCESS);
            return;
        }

        // The spinner is hidden by checkin()'s handlers or by the listeners below. A null last
        // location hides it, sets nothing and returns.
        LoadingUtil.showLoading(getView());
        fusedLocationProviderClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location == null) {
                            LoadingUtil.hideLoading(getView());
                            return;
                        }

                        Log.d(TAG, "onSuccess: " + location);
                        // The location is stored before checkin() runs, because checkin() builds
                        // its query from this field; the camera then zooms to DEFAULT_ZOOM and a
                        // marker is added at the same point.
                        lastKnownLocation = location;
                        LatLng currentLocation = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, DEFAULT_ZOOM));
                        googleMap.addMarker(new MarkerOptions().position(currentLocation));

                        checkin();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure only the spinner is hidden; no location is stored and no
                        // venues load.
                        LoadingUtil.hideLoading(getView());
                        Log.e(TAG, "onFailure", e);
                    }
                }).addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        Log.d(TAG, "onComplete");
                    }
                });
    }

    /**
     * Turns the map's location dot and location button on when either location permission is
     * granted and off when neither is. It returns early until onMapReady has stored the map.
     */
    private void updateLocationUI() {
        if (googleMap == null) {
            return;
        }

        if (ActivityCompat.checkSelfPermission(getActivity(), PERMS[0]) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), PERMS[1]) != PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        } else {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        }
    }
}
