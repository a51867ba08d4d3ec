/*
 * Shows a map of nearby cafes and restaurants around the user's position or around a chosen
 * favourite branch, with the favourite branches from the local SQLite database shown as markers
 * too. createView loads the branches, fills the spinner and asks for the map asynchronously. When
 * the map is ready, mapAttached positions the camera, starts fused location updates and adds
 * branch markers. Each search is sent through NearbyDataTask, which reports back to
 * onGetDataSuccess, where numbered place markers are added. markerIndex and markerReference are
 * shared between that parsing and the info-window click handler, which maps a marker number back
 * to its reference string.
 */
package jp.quavono;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import jp.quavono.db.DBHelper;
import jp.quavono.db.D_branch;
import jp.quavono.util.NearbyDataCallback;
import jp.quavono.util.NearbyDataTask;
import jp.quavono.util.OriginalUtil;

import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NearbyDataTask calls back into this fragment through NearbyDataCallback with the raw response
 * body or a failure code.
 */
public class NearbySearchFragment extends Fragment implements NearbyDataCallback {
    private View view;
    private SupportMapFragment mapFragment = null;
    private GoogleMap map;
    
    /**
     * Favourite branches in favourite sort order. Spinner position i+1 stands for element i, and
     * branch markers are recognised on click by matching their title against these names.
     */
    private D_branch[] d_branch;
    /**
     * Position the map is centred on and searched around. It stays null until a stored, last-known
     * or live position arrives, and while null it gates the first camera move and the progress
     * dialog.
     */
    private LatLng dispPosition;
    /**
     * Latest fused fix; restored into dispPosition when the spinner's first item is chosen.
     */
    private LatLng myPosition;
    /**
     * True once a camera position exists or location permission is missing. The spinner only moves
     * the map and searches while it is true.
     */
    private boolean mapDrawed = false;
    /**
     * One reference string per place marker, appended in the same order markerIndex numbers them,
     * so marker "N. name" maps to element N-1.
     */
    private ArrayList<String> markerReference;
    /**
     * Next place-marker number. It starts at 1 and is never reset between searches, so numbers
     * keep matching markerReference positions.
     */
    private int markerIndex;
    private SharedPreferences sp;
    /**
     * Set in onDetach and cleared in mapAttached; getNearbyData does nothing while it is set.
     */
    private boolean detached = false;
    /**
     * Lets the first global layout open the spinner exactly once per created view.
     */
    private boolean isStart = false;
    /**
     * False when the device location mode is not high accuracy; this suppresses the waiting dialog
     * in mapAttached.
     */
    private boolean isLocationService = true;
    private Fragment fragment;
    private ProgressDialog pDialog;
    /**
     * Position of the last search made from location updates or the spinner. A new fix only
     * searches again once it is more than 0.5 away from here.
     */
    private LatLng pastPosition;
    private NearbyDataTask nearbyDataTask;
    private LocationManager mgr;
    private LocationListener locationListener;
    
    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationCallback locationCallback;
    
    /**
     * Request code that routes the permission answer to onRequestPermissionsResult.
     */
    private final int PERMISSIONS_REQUEST_LOCATION = 121;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("=====","ON CREATEVIEW==================");
        fragment = this;
        isStart = true;
        // Numbering restarts at 1 with an empty reference list each time the view is built,
        // keeping marker titles and list positions in step.
        markerIndex = 1;
        markerReference = new ArrayList();
        // createView fills the view field and queues the map request; mapAttached runs later, from
        // onMapReady, after this method has returned.
        createView();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        isLocationService = true;
        try {
            // Any mode other than high accuracy, such as battery saving or device only, is treated
            // as location service being off.
            int result = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
            if (result != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                isLocationService = false;
                // The settings button opens the system location settings. Coming back resumes the
                // fragment, and this check runs again.
                new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.dialog_message_not_locationservice))
                    .setPositiveButton(R.string.btn_setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, null)
                    .show();
            }
        } catch (Settings.SettingNotFoundException e) {
            // If the mode cannot be read, isLocationService stays true and no dialog is shown.
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSIONS_REQUEST_LOCATION: {
                // An empty result array, which happens when the request is interrupted, is handled
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The map is set up again, now with the location; the branch markers are added
                    // once more.
                    mapAttached();
                } else {
                    // On denial, only the explanation is shown; no new request is made from here.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.dialog_message_permission))
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }
                break;
            }
        }
    }

    /**
     * Sets up the ready map: first camera position, live location tracking, info-window clicks and
     * branch markers. It needs map set and d_branch loaded, and runs from onMapReady and again
     * after permission is granted.
     */
    private void mapAttached() {
        detached = false;
        MapsInitializer.initialize(getActivity());
        
        boolean locationPermission = true;
        // The permission request answers asynchronously, so the rest of this call runs as if
        // location were unavailable, and the granted path calls this method again.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            locationPermission = false;
            // When a rationale is due, the message is shown first and its OK button makes the
            // request.
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(getActivity().getString(R.string.dialog_message_permission))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
            }
        }

        // Only the first positioning is done here. Once dispPosition is known, from any source,
        // later calls leave the camera where it is.
        if (dispPosition == null) {
            CameraPosition cameraPosition = null;

            mgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

            /* Shared Preferenceよりアクセス元設定位置を取得 */
            if (sp.getString("lat", "").length() > 0 || sp.getString("lng", "").length() > 0) {
                dispPosition = new LatLng(NumberUtils.toDouble(sp.getString("lat", "")), NumberUtils.toDouble(sp.getString("lng", "")));
                // Every initial camera in this method uses the same bearing 0, tilt 60 and zoom
                // 15, differing only in target.
                cameraPosition = new CameraPosition.Builder()
                        .bearing(0)
                        .tilt(60)
                        .zoom(15)
                        .target(dispPosition)
                        .build();
                mapDrawed = true;
            } else {
                if (locationPermission) {
                    Location loc;
                    // Cached fixes are tried in the order passive, GPS, network; the first
                    // non-null one wins, and no waiting is involved.
                    loc = mgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    if (loc == null) {
                        loc = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    if (loc == null) {
                        loc = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                    if (loc != null) {
                        dispPosition = new LatLng(loc.getLatitude(), loc.getLongitude());
                        cameraPosition = new CameraPosition.Builder()
                                .bearing(0)
                                .tilt(60)
                                .zoom(15)
                                .target(dispPosition)
                                .build();
                        mapDrawed = true;
                    } else {
                        /* 現在地位置を取得 */
                        Criteria criteria = new Criteria();
                        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                        criteria.setPowerRequirement(Criteria.POWER_LOW);

                        // Only enabled providers are considered. A null result leaves dispPosition
                        // null, so the camera is not moved here and waits for the fused updates
                        // below.
                        String prov = mgr.getBestProvider(criteria, true);

                        if (prov != null) {
                            // Zero minimum time and distance make the first available fix trigger
                            // the listener at once.
                            mgr.requestLocationUpdates(prov, 0, 0, locationListener = new LocationListener() {
                                public void onLocationChanged(Location loc) {
                                    dispPosition = new LatLng(loc.getLatitude(), loc.getLongitude());
                                    CameraPosition cameraPosition = new CameraPosition.Builder()
                                            .bearing(0)
                                            .tilt(60)
                                            .zoom(15)
                                            .target(dispPosition)
                                            .build();
                                    mapDrawed = true;
                                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                    // The listener removes itself after the first fix, so it acts
                                    // as a one-shot position request; onDetach removes it if no fix
                                    // came.
                                    mgr.removeUpdates(this);
                                }

                                public void onProviderDisabled(String provider) {
                                }

                                public void onProviderEnabled(String provider) {
                                }

                                public void onStatusChanged(String provider, int status, Bundle extras) {
                                }
                            });
                        }
                    }
                }
            }
            
            // Moves the camera straight away for the stored-position and cached-fix cases; the
            // one-shot listener path moves the camera itself when its fix arrives.
            if (mapDrawed) {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }

        if (locationPermission) {
            map.setMyLocationEnabled(true);

            // The waiting dialog appears only when location mode is high accuracy and no position
            // is known yet; the first fused result dismisses it.
            if (isLocationService && dispPosition == null) {
                /* 表示中のダイアログがあれば重複表示しない */
                if (pDialog == null || !pDialog.isShowing()) {
                    pDialog = new ProgressDialog(view.getContext());
                    pDialog.setMessage(view.getContext().getResources().getString(R.string.dialog_message_get_location));
                    pDialog.setCancelable(true);
                    pDialog.show();
                }
            }
                
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());

            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);

                    Location loc = locationResult.getLastLocation();
                    // The first fused fix also lets the spinner move the map, even if no camera
                    // position was set earlier.
                    mapDrawed = true;

                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                        pDialog = null;
                    }

                    // The camera follows only a fix that arrives while nothing else has positioned
                    // the map. Later fixes update both positions without moving the camera.
                    if (dispPosition == null) {
                        map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(loc.getLatitude(), loc.getLongitude())));
                    }

                    myPosition = new LatLng(loc.getLatitude(), loc.getLongitude());
                    dispPosition = new LatLng(loc.getLatitude(), loc.getLongitude());
                    
                    // The first fix searches immediately and records where that search was made.
                    if (pastPosition == null) {
                        pastPosition = new LatLng(dispPosition.latitude, dispPosition.longitude);
                        getNearbyData(loc.getLatitude(), loc.getLongitude());
                    } else {
                        // Distance is measured from the last search point, not from the previous
                        // fix, so small moves add up. Fixes 0.3 and then 0.6 away from
                        // pastPosition search only on the second one, which then becomes the new
                        // pastPosition.
                        double distance = OriginalUtil.calcDistance(dispPosition.latitude, dispPosition.longitude, pastPosition.latitude, pastPosition.longitude, 'K');
                        if (distance > 0.5) {
                            getNearbyData(dispPosition.latitude, dispPosition.longitude);
                            
                            pastPosition = new LatLng(dispPosition.latitude, dispPosition.longitude);
                        }
                    }
                }
            };
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);

        } else {
            // Without permission, the map is still marked drawn so choosing a branch in the
            // spinner can move it and search there.
            mapDrawed = true;
        }

        // Decides what a tapped info window opens: a branch's page or detail screen, or the place
        // detail page for a numbered search marker.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                boolean branchMarker = false;
                int clickIndex = 0;
                // Branch markers are found by exact title match against branch names. With
                // duplicate names the first branch in favourite order is used.
                for (int i=0; i<d_branch.length; i++) {
                    if (d_branch[i].getName().equals(marker.getTitle())) {
                        branchMarker = true;
                        clickIndex = i;
                        break;
                    }
                }
                if (branchMarker) {
                    /* 店舗マーカー クリック時 */
                    if (d_branch[clickIndex].getOuterUrl().length() > 0) {
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra("url", d_branch[clickIndex].getOuterUrl());
                        getActivity().startActivityFromFragment(fragment, intent, 0);
                    } else {
                        Intent intent = new Intent(getActivity(), ContentActivity.class);
                        intent.putExtra("title", d_branch[clickIndex].getName());
                        intent.putExtra("image",d_branch[clickIndex].getImage());
                        intent.putExtra("content",d_branch[clickIndex].getPlace()
                                + "<br>" + d_branch[clickIndex].getPhone()
                                + "<br><br>" + d_branch[clickIndex].getText()
                        );
                        getActivity().startActivityFromFragment(fragment, intent, 0);
                    }
                } else {
                    /* PLACE API マーカー クリック時 */
                    int markerTitleIndex = 0;
                    try {
                        // The number before ". " picks the reference. For example, title "3. Cafe"
                        // gives "3", index 2, the third stored reference. A non-numeric prefix
                        // falls back to the first reference.
                        markerTitleIndex = Integer.parseInt(marker.getTitle().substring(0, marker.getTitle().indexOf(". "))) - 1;
                    } catch (NumberFormatException e) {
                        markerTitleIndex = 0;
                    }
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    // The detail URL combines the detail endpoint resource, the places key
                    // resource and the reference of the tapped marker.
                    intent.putExtra("url", getResources().getString(R.string.url_place_detail)
                            + "?key=" + getResources().getString(R.string.places_key)
                            + "&reference=" + markerReference.get(markerTitleIndex)
                    );
                    getActivity().startActivityFromFragment(fragment, intent, 0);
                }
            }
        });

        // Branch markers use the launcher icon. The snippet is name and place, with a line break
        // only when both are non-empty.
        for (int i = 0; i < d_branch.length; i++) {
            LatLng ll = new LatLng(d_branch[i].getLat(), d_branch[i].getLon());
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(ll);
            markerOptions.title(d_branch[i].getName());
            markerOptions.snippet(
                    d_branch[i].getName()
                            + (d_branch[i].getName().length() > 0 && d_branch[i].getPlace().length() > 0 ? "\n" : "")
                            + d_branch[i].getPlace()
            );
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_launcher));
            map.addMarker(markerOptions);
        }
    }
    
    /**
     * Starts an asynchronous nearby search around the given point, whose results arrive in
     * onGetDataSuccess or onGetDataFailure. It also installs the info-window adapter and marker
     * click listener again on each call.
     */
    private void getNearbyData(double lat, double lng) {
        if (detached) {
            return;
        }
        nearbyDataTask = new NearbyDataTask(getActivity(), this);
        // Searches a 1000 radius around lat,lng in Japanese for cafe or restaurant types; %7C is
        // the URL-encoded "|" separating the two types.
        nearbyDataTask.execute(new String[] {
                getActivity().getResources().getString(R.string.url_google_places) + "?&location="
                        + lat + "," + lng
                        + "&radius=1000&sensor=false&language=ja&key="
                        + getActivity().getResources().getString(R.string.places_key)
                        + "&types=cafe%7Crestaurant"});

        // getInfoWindow returns null, so the map keeps its default window frame and fills it with
        // this layout's title and snippet, which may hold a line break.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoContents(Marker marker) {
                View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_infowindow, null);
                String title = marker.getTitle();
                TextView txtTitle = (TextView) v.findViewById(R.id.title);
                txtTitle.setText(title);

                String snippet = marker.getSnippet();
                TextView txtSnippet = (TextView) v.findViewById(R.id.snippet);
                txtSnippet.setText(snippet);
                
                return v;
            }
            
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }
        });

        // Returning false keeps the map's default marker tap: centre on the marker and open its
        // info window.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });
    }

    /**
     * Builds the view: inflates the layout, loads favourite branches, fills and wires the spinner,
     * and adds a map fragment whose readiness calls mapAttached.
     */
    private void createView() {
        try {
            view = getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_nearby, null);
        } catch (InflateException e) {
            e.printStackTrace();
        }

        DBHelper dbHelper = new DBHelper(getActivity());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        // The left join with the not-null test keeps only branches that have a favourite row,
        // ordered by that row's sort value.
        d_branch = new D_branch().getFromDb(db,
                "select branch.* from branch"
                        + " left join favorite_branch on branch.id=favorite_branch.id"
                        + " where favorite_branch.id is not null order by favorite_branch.`sort`");
        db.endTransaction();
        db.close();

        /* 現在地を含むお気に入りスポット一覧を表示 */
        ArrayList<String> areaNames = new ArrayList<String>();
        // Item 0 is the user's own location. Items 1 to n are the branches, which is why the
        // listener subtracts one.
        areaNames.add(getActivity().getResources().getString(R.string.etc_mylocation));
        for (int i = 0; i < d_branch.length; i++) {
            areaNames.add(d_branch[i].getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item, areaNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner spinner = (Spinner) view.findViewById(R.id.nearbySpinner);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Choosing the own-location item before any fix has arrived keeps dispPosition as
                // it was.
                if (position == 0) {
                    if (myPosition != null) {
                        dispPosition = new LatLng(myPosition.latitude, myPosition.longitude);
                    }
                } else {
                    // Position 2, for example, selects d_branch[1], the second favourite.
                    dispPosition = new LatLng(d_branch[position - 1].getLat(), d_branch[position - 1].getLon());
                }

                /* 地図描画済みの場合のみ 処理 */
                if (mapDrawed && dispPosition != null) {

                    /* 地図 移動 */
                    map.animateCamera(CameraUpdateFactory.newLatLng(dispPosition));

                    /* 周辺情報を取得 */
                    getNearbyData(dispPosition.latitude, dispPosition.longitude);
                    // Recording the search point here makes following fused fixes measure their
                    // 0.5 threshold from the chosen place.
                    pastPosition = new LatLng(dispPosition.latitude, dispPosition.longitude);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The layout listener stays registered, so isStart is what keeps the spinner from
        // reopening on later layouts.
        spinner.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        if (isStart) {
                            spinner.performClick();
                            isStart = false;
                        }
                    }
                });

        // The map fragment is created once per fragment instance. Its onMapReady stores the map
        // and then calls mapAttached.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
    
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    if (map != null) {
                        NearbySearchFragment.this.mapAttached();
                    }
                }
            });
            
            // The map is added into nearbyMapLayout through the activity's fragment manager.
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.nearbyMapLayout, mapFragment).commit();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d("=====","ON CREATE==================");
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onAttach(Context context) {
        Log.d("=====","ON ATTACH==================");
        super.onAttach(context);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The map fragment's state is saved into the same bundle before this fragment's own state.
        if (mapFragment != null)
            mapFragment.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        // Blocks further searches, then stops both location sources and cancels any running search
        // task.
        detached = true;
        if (fusedLocationProviderClient != null && locationCallback != null) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
        if (locationListener != null) {
            mgr.removeUpdates(locationListener);
        }
        if (nearbyDataTask != null) {
            nearbyDataTask.cancel(true);
        }
        if (mapFragment != null)
            mapFragment.onDetach();
        super.onDetach();
    }

    /* 通信成功時の処理 */
    @Override
    public void onGetDataSuccess(String result) {
        // Receives the response body from NearbyDataTask and turns each entry of "results" into a
        // numbered marker.
        Log.d("onGetDataSuccess", result);

        // A JSON error on any entry ends parsing; markers added for earlier entries remain on the
        // map.
        try {
            JSONObject obj = new JSONObject(result);

            JSONArray resultArr = obj.getJSONArray("results");
            // An empty results array adds no markers and leaves markerIndex unchanged.
            for (int i = 0; i < resultArr.length(); i++) {

                JSONObject responseData = resultArr.getJSONObject(i);

                LatLng ll = new LatLng(
                        responseData.getJSONObject("geometry").getJSONObject("location").getDouble("lat"),
                        responseData.getJSONObject("geometry").getJSONObject("location").getDouble("lng")
                );
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(ll);
                // The post-increment both numbers this marker and advances the counter. With
                // markerIndex 4, the title is "4. name" and the next marker gets 5.
                markerOptions.title(markerIndex++ + ". " + responseData.optString("name"));
                markerOptions.snippet(
                        responseData.optString("name")
                                + ((responseData.optString("name").length() > 0 && responseData.optString("vicinity").length() > 0) ? "\n" : "")
                                + responseData.optString("vicinity")
                );

                // The restaurant icon is the default; the cafe icon is used when any joined type
                // text contains "cafe".
                int markerRes = R.drawable.ic_map_restaurant;
                JSONArray types = responseData.optJSONArray("types");
                if (types != null) {
                    String typeJoin = types.join(",");
                    if (typeJoin.indexOf("cafe") != -1) {
                        markerRes = R.drawable.ic_map_cafe;
                    }
                }
                markerOptions.icon(BitmapDescriptorFactory.fromResource(markerRes));

                map.addMarker(markerOptions);
                // The reference is stored right after its marker, so its list position matches the
                // number in that marker's title.
                markerReference.add(responseData.optString("reference"));
            }
        } catch (JSONException e) {
        }        
    }

    /* 通信失敗時の処理 */
    @Override
    public void onGetDataFailure(int resultCode) {
        // Failures are only logged; existing markers and positions stay as they were.
        Log.d("onGetDataFailure", "" + resultCode);
    }
}
