package com.landania.android.univelo.activity;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.landania.android.univelo.map2.FakeInfoWindowAdapter;
import com.landania.android.univelo.geocode.GeocodeTask;
import com.landania.android.univelo.geocode.MapAsyncTask;
import com.landania.android.univelo.geocode.StationsTask;
import com.landania.android.univelo.map.CityBounds;
import com.landania.android.univelo.map.MapDrawables;
import com.landania.android.univelo.map.ViewUtils;
import com.landania.android.univelo.model.gen.Station;
import com.landania.android.univelo.nancy.R;
import com.landania.android.univelo.sync.AlertManager;
import com.landania.android.univelo.data.DatabaseUpdater;
import com.landania.android.univelo.data.PreferencesWriter;
import com.landania.android.univelo.widget.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MapActivity extends SherlockFragmentActivity implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {
	
    public enum DisplayMode {
        FREE_PLACES,
        AVAILABLE_BIKES
    }

	private ImageButton availableButton;
	private ImageButton freeButton;
	private ImageButton locationButton;
	private ImageButton favoritesButton;
	private ImageButton searchButton;
	private ImageButton addFavoriteButton;
	private ImageButton alertButton;
    private ImageButton infoButton;
	private FrameLayout addFavoriteButtonFrame;
	private FrameLayout alertButtonFrame;
	private EditText searchEditText;
	private RelativeLayout topLayout;
	private RelativeLayout searchLayout;
    private FrameLayout showStationFirstTimeView;
    private ViewGroup rootView;
	
	// The bar at the bottom that displays the current map state.
	private TextView stateTextView; 

	private DisplayMode displayMode;

    private boolean showFirstTime;
	
	private GoogleMap googleMap;
	private Map<Marker, Station> markers;
    private Marker selectedMarker;
	private Station selectedStation;
	private Station pendingStation;
	private Set<Long> favoriteStations;
	private Set<Long> alertStations;
	
	private boolean searchVisible;
	
	private SharedPreferences sharedPreferences;
	// Reader/writer responsible for saving and loading preferences like favorites or alerts.
	private PreferencesWriter stationStorage;
	// Timestamp of the last stations states loading
	private long lastUpdateMillis;
    private boolean lastUpdateSucceeded;
	
	// Async task used to turn the geocoded address into coordinates.
	private GeocodeTask addressTask;
	// Async task used to download stations states (bikes count). Downloads starts when the map's bounds changes.
	private StationsTask statesTask;

    // The location client, used to get the user location.
    private LocationClient locationClient;
	// Last location downloaded from Google LocationClient. Used to check if the user is inside the city bounds.
	private Location lastLocation;
	
	// Handler and Runnable used to do local reloading of stations states.
	private Handler updateHandler;
	private Runnable updateRunnable;
	
	@Override
	public void onDisconnected() {
	}
	
	/**
	 * On connection the map is centred on the user only once, while no location is known yet, and
	 * only if the user is inside the city.
	 */
	@Override
	public void onConnected(Bundle data) {
		if (this.lastLocation == null) {
			centerOnLocation(true);
		}
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}
	
	// Methods called when callbacks from Async Tasks calls are performed. Called from UI thread.
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Method called when station states loading has been performed.
     * If any new states have been downloaded, updates the markers on the map.
     *
     * @param states the list of station states (null if no state can be found, for example in case of network error).
     */
    public void onStationsLoaded(List<Station> states) {
        // Nullify the reference of the states task to avoid calling cancelStatesTask()
        if (statesTask != null) {
            statesTask.setActivity(null);
            statesTask = null;
        }

        // If no stations states has been found, exit
        if (states == null) {
            return;
        }
        // If current zoom not allows to show markers, exit
        else if (googleMap.getCameraPosition().zoom < 13.5) {
            return;
        }

        // Update the markers drawables to reflect new stations states
        updateMarkers(states, false);
        // Center map on a station if needed
        if (pendingStation != null) {
            for (Station station : markers.values()) {
                if (station.equals(pendingStation)) {
                    selectStation(station);
                    break;
                }
            }
            pendingStation = null;
        }
    }

    /**
     * Method called when geocoding address task finish the geocoding and find a result.
     * Calling this method don't guaranty a result has been found. If you sent an address to the
     * Geocode Task, this method will be called even if no result is found.
     *
     * @param result the address found, null if geocoding failure.
     */
    public void onAddressFound(LatLng result) {
        // Cancel the address task
        MapAsyncTask.cancelTask(addressTask);

        // If no address has been found, display message
        if (result == null) {
            ToastHelper.makeText(MapActivity.this, R.string.location_from_address_not_found,
                    Toast.LENGTH_LONG).show();
        } else {
            // If the address found is outside city bounds, display warning toast
            if (!CityBounds.getCityBounds().contains(result)) {
                ToastHelper.makeText(MapActivity.this, R.string.location_from_address_outside_city,
                        Toast.LENGTH_LONG).show();
            }

            moveCamera(result);
        }
    }

    /**
     * Method called when an alert registration has failed on the server side.
     *
     * @param station the station on which the alert should have been subscribed.
     */
	@SuppressLint("NewApi")
	public void onAlertRegisterError(Station station) {
		alertStations.remove(station.getId());
		stationStorage.writeIds("alert stations", alertStations);
		if (selectedStation != null && selectedStation.equals(station)) {
			alertButton.setImageResource(R.drawable.alert_disabled);
		}

		ToastHelper.makeText(MapActivity.this, getString(R.string.register_alert_error, station.getName()),
				Toast.LENGTH_LONG).show();
	}

    /**
     * Method called when an alert removal has failed on the server side.
     *
     * @param station the station on which the alert should have been unsubscribed.
     */
    public void onAlertUnregisterError(Station station) {
        alertStations.add(station.getId());
        stationStorage.writeIds("alert stations", alertStations);

        if (selectedStation != null && selectedStation.equals(station)) {
            alertButton.setImageResource(R.drawable.alert);
        }

        ToastHelper.makeText(MapActivity.this,
                getString(R.string.unregister_alert_error, station.getName()),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Method called when the stations states update has been aborted (unreadable answer).
     */
    public void onUpdateAborted() {
        updateLastUpdateState(false);
    }

    /**
     * Method called when the stations states have been updated.
     * Reloads the displayed states if markers are shown and saves the update time.
     */
    public void onStationsStatesUpdated() {
        if (googleMap.getCameraPosition().zoom >= 13.5) {
            loadStationStates();
        }
        refreshLastUpdate();
    }
	
	// Initialization methods (called from onCreate)
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void initMap() {
        // Get the map from the map fragment
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Get a handle to the Map Fragment
        this.googleMap = mapFragment.getMap();
        this.googleMap.setMyLocationEnabled(true);
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.setInfoWindowAdapter(new FakeInfoWindowAdapter(this));

        // Set the initial position to Nancy
        double nancyLatitude = Double.parseDouble(getString(R.string.city_latitude));
        double nancyLongitude = Double.parseDouble(getString(R.string.city_longitude));
        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(nancyLatitude,
                nancyLongitude)).zoom(15.0F).build();
        this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Runs after every camera move. Any running geocode is cancelled, then markers are either
        // cleared or reloaded for the new visible area.
        this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                if (addressTask != null && addressTask.cancelIfRunning()) {
                    ToastHelper.makeText(MapActivity.this,
                            R.string.location_from_address_task_canceled, Toast.LENGTH_LONG).show();
                }

                if (googleMap.getCameraPosition().zoom < 13.5) {
                    clearMarkers();
                } else {
                    // Deselect when the selected station has moved out of the visible area, so the
                    // station bar never describes an off-screen station.
                    if (selectedStation != null && !googleMap.getProjection().getVisibleRegion().latLngBounds.contains(
                            new LatLng(selectedStation.getLatitude(), selectedStation.getLongitude()))) {
                        deselectStation();
                    }

                    loadStationStates();
                }
            }
        });

        this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                selectedMarker = marker;
                // Display station bar and select selected station
                selectStation(markers.get(marker));
                marker.showInfoWindow();
                // Returning true consumes the click and replaces the default marker behaviour with
                // selectStation().
                return true;
            }
        });

        this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                deselectStation();
                setSearchVisible(false);
            }
        });

        // Padding can only be set after layout, once the location button has a height. The padding
        // is that height plus 5 pixels, for example 48 becomes 53, applied to both the top and
        // bottom of the map. The listener removes itself so this runs once.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                try {
                    // Get the height of the bottom map bar
                    if (googleMap != null) {
                        int buttonHeight = locationButton.getHeight();
                        // Padding applied to the top and bottom of the map.
                        int actionBarHeight = buttonHeight + 5;
                        Log.d(this.getClass().getName(),
                                "add map padding " + actionBarHeight);
                        googleMap.setPadding(0, actionBarHeight, 0, actionBarHeight);
                    }
                } catch (Exception error) {
                }

                ViewUtils.removeOnGlobalLayoutListener(rootView, this);
            }
        });

    }

    private void setupClickListeners() {
        // Initializes controls click listeners
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerOnLocation(false);
            }
        });
        availableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (displayMode != DisplayMode.AVAILABLE_BIKES) {
                    availableButton.setImageResource(R.drawable.avail_pushed);
                    freeButton.setImageResource(R.drawable.free);
                    displayMode = DisplayMode.AVAILABLE_BIKES;
                    refreshMarkers();
                }
            }
        });
        freeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (displayMode != DisplayMode.FREE_PLACES) {
                    availableButton.setImageResource(R.drawable.avail);
                    freeButton.setImageResource(R.drawable.free_pushed);
                    displayMode = DisplayMode.FREE_PLACES;
                    refreshMarkers();
                }
            }
        });
        favoritesButton.setEnabled(false);
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), FavoritesActivity.class);
                i.putExtra("favorite stations", (HashSet<Long>) favoriteStations);

                // Show FavoritesActivity, expecting a result from it.
                // Once the result returned, the map will center on the selected station.
                startActivityForResult(i, 100);
                // Slide the favorites screen in
                overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
            }
        });
        addFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });
        addFavoriteButtonFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });
        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAlert();
            }
        });
        alertButtonFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAlert();
            }
        });
        showStationFirstTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissFirstTimeView();
            }
        });
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInfos();
            }
        });
        infoButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInfos();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSearch();
            }
        });
        searchButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSearch();
            }
        });
    }

    private void setupSearch() {
        // Geocode the typed address when the search action is triggered.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String address = searchEditText.getText().toString().trim();

                    if (!org.apache.commons.lang3.StringUtils.isBlank(address)) {
                        geocodeAddress(address);
                    }

                    setSearchVisible(!searchVisible);
                    // Clear edit search content
                    searchEditText.setText("");

                    handled = true;
                }
                return handled;
            }
        });

    }

    /**
     * Loads the stations database, then starts the stations states updates and loads
     * the favorite and alert stations.
     */
    private void loadDatabase() {
        // Guards against starting a second check, for example when the connectivity receiver calls
        // this while setUp's check is still pending.
        if (this.databaseLoaded || this.databaseLoading) {
            Log.w(this.getClass().getName(), "Database initialized or in "
                    + "current initialization, don't run twice");

            return;
        }

        this.databaseLoading = true;
        this.stateTextView.setText(R.string.map_state_database_loading);
        database.checkDatabase(new DatabaseUpdater.DatabaseCheckCallback() {
            @Override
            public void onSuccess() {
                Log.d(getClass().getName(), "Load database success");
                // Database is loaded, station clicking is now allowed
                databaseLoaded = true;
                databaseLoading = false;

                // Start the periodic loading of stations states
                startUpdateLoop();
                // Download the stations states according to the current map position.
                loadStationStates();
                // Load favorite stations
                loadFavorites();
                // Load alert stations
                loadAlerts();

                // Enable button so the favorites can be displayed on the map.
                favoritesButton.setEnabled(true);
            }

            @Override
            public void onError() {
                databaseLoading = false;
                Log.w(getClass().getName(), "Load database error");
                // Display a loading error to the user, so he can understand
                // why the map is empty.
                stateTextView.setText(R.string.map_state_database_loading_failure);
            }
        });
    }

	private void setupVeliVeloBanner() {
	final View banner = findViewById(R.id.velivelo_view);
        final int openingCount = sharedPreferences.getInt(openingCountKey, 0);
        final int noThanksCount = sharedPreferences.getInt(noThanksCountKey, 0);
        // The banner shows on the first opening, then every 5th opening; after one refusal only at the
        // 50th opening, after two refusals only at the 100th, and never after more.
        if (openingCount != 0 && ((noThanksCount == 0 && openingCount % 5 != 0) ||
                (noThanksCount == 1 && openingCount != 50) ||
                (noThanksCount == 2 && openingCount != 100) || noThanksCount > 2)) {
            // Hide banner
            banner.setVisibility(View.GONE);
            // Count the number of times the app has been opened (to know when to display the next)
            ViewUtils.apply(sharedPreferences.edit().putInt(openingCountKey, openingCount + 1));
        } else {
            // Track banner display
            Answers.getInstance().logCustom(new CustomEvent("Show Veli Velo"));
            // Consume clicks on the banner
	        banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Get strings from res
            final String p1 = getString(R.string.velivelo_content_p1);
            final String p2 = getString(R.string.velivelo_content_p2);
            String content = getString(R.string.velivelo_content, getString(R.string.service_name), p1, p2);
            // Put both parts in green and bold
            SpannableString spannableString = new SpannableString(content);
            // Spans are placed at the first occurrence of p1 and p2 in the formatted text. This
            // assumes the surrounding template text does not contain those strings earlier.
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.velivelo_green)), content.indexOf(p1), content.indexOf(p1) + p1.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), content.indexOf(p1), content.indexOf(p1) + p1.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.velivelo_green)), content.indexOf(p2), content.indexOf(p2) + p2.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), content.indexOf(p2), content.indexOf(p2) + p2.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView textContent = (TextView) findViewById(R.id.velivelo_content);
            textContent.setText(spannableString);
            // Click on download button
            findViewById(R.id.velivelo_download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Answers.getInstance().logCustom(new CustomEvent("Download Veli Velo"));

                    // The store app is tried first, and the web page is the fallback when no
                    // activity handles the market scheme.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=io.velivelo")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=io.velivelo")));
                    }
                }
            });
            // Click on later button
            findViewById(R.id.velivelo_later).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Answers.getInstance().logCustom(new CustomEvent("Later Veli Velo"));
                    banner.setVisibility(View.GONE);
                    // Add one to opening count
                    ViewUtils.apply(sharedPreferences.edit().putInt(openingCountKey, openingCount + 1));
                }
            });
            // Click on no thanks button
            findViewById(R.id.velivelo_no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Answers.getInstance().logCustom(new CustomEvent("NoThanks Veli Velo"));
                    banner.setVisibility(View.GONE);
                    // Add one to opening count + add one to no thanks count
                    ViewUtils.apply(sharedPreferences.edit().putInt(openingCountKey, openingCount + 1)
                            .putInt(noThanksCountKey, noThanksCount + 1));
                }
            });
        }
    }

    private void setUp() {
        // The map must exist before the location client connects, because the connection callback
        // can move the camera. The database is loaded last because its success handler reads the
        // map's visible area.
        initMap();
        createLocationClient();
        setupClickListeners();
        setupSearch();
        // Load database, states, favorites and alerts
        loadDatabase();

        // Create the alert manager
        alertManager = new AlertManager(this, sharedPreferences);
        // Start the alert manager
        alertManager.start();
    }
	
	/**
	 * With onlyIfUserInBound set, a user outside the city bounds leaves the camera where it is.
	 * Without it, the camera still moves and a warning is shown.
	 */
	private void centerOnLocation(boolean onlyIfUserInBound) {
        this.lastLocation = this.locationClient.getLastLocation();
		if (this.lastLocation == null) {
			Log.d(this.getClass().getName(), "No location available");
		} else {
			if (!CityBounds.getCityBounds().contains(new LatLng(this.lastLocation.getLatitude(),
                    this.lastLocation.getLongitude()))) {
				if (onlyIfUserInBound) {
					return;
				}
				ToastHelper.makeText(this, R.string.location_from_address_outside_city,
						Toast.LENGTH_LONG).show();
			}
			
			moveCamera(new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()));
		}
	}
	
	private void moveCamera(LatLng position) {
		// Jumps animate to zoom 16, above the 13.5 marker threshold, so markers load once the
		// camera settles.
		CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(16.0F).build();
        this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}
	
	private void refreshMarkers() {
        // A copy is passed because updateMarkers removes entries from its list. Drawables are
        // refreshed against the previous display mode.
        this.updateMarkers(new ArrayList<Station>(this.markers.values()), true);
        if (this.selectedMarker != null) {
            this.selectedMarker.showInfoWindow();
        }
	}
	
	private void setSearchVisible(boolean visible) {
		// Ignoring a request for the current state keeps the toggle below from flipping the wrong
		// way.
		if (visible == searchVisible) {
			return;
		}
		
		searchVisible = !searchVisible;
		
		int visibility = searchVisible ? View.VISIBLE : View.GONE;
		searchLayout.setVisibility(visibility);
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (searchVisible) {
			searchEditText.requestFocus();
			imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
		} else {
			// Moving focus off the field before hiding the keyboard keeps the field from keeping
			// input focus.
			rootView.requestFocus();
			imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		}
	}

	/**
	 * Merges freshly loaded states into the existing markers: markers whose station is in the list
	 * get their icon swapped only if their level changed, and markers whose station is absent are
	 * removed. Matched stations are removed from the list, so whatever remains afterwards gets a
	 * new marker. The list passed in is changed by this method.
	 */
	private void updateMarkers(List<Station> stations, boolean updateDrawables) {
		Iterator<Entry<Marker, Station>> iterator;
        DisplayMode selectedDisplayMode;
        DisplayMode updatedSelectedDisplayMode;
		
		iterator = this.markers.entrySet().iterator();
        selectedDisplayMode = this.displayMode;
        // When refreshing drawables, compare against the previously displayed mode
        if (updateDrawables) {
            // On a mode switch, each marker still shows the level of the other mode. Comparing
            // that old level with the new mode's level swaps only the icons that really differ.
            updatedSelectedDisplayMode = MapDrawables.getOtherMode(selectedDisplayMode);
        } else {
            updatedSelectedDisplayMode = selectedDisplayMode;
        }

		while (iterator.hasNext()) {
			Entry<Marker, Station> entry = iterator.next();
			Station markerState = entry.getValue();
			
			// contains() and indexOf() rely on Station.equals, so a state from the server matches
			// the marker built for the same station.
			if (stations.contains(markerState)) {
				int newStationIndex = stations.indexOf(markerState);
				Station newStationState = stations.get(newStationIndex);
				
				// If the associated drawable to represent a station has changed, update the marker icon.
				if (markerState.getMarkerLevel(updatedSelectedDisplayMode) != newStationState.getMarkerLevel(
                        this.displayMode)) {
					int newMarkerDrawableRessource = markerState.isHighlighted() ?
                            MapDrawables.getSelectedDrawable(newStationState.getMarkerLevel(this.displayMode)) :
                                MapDrawables.getUnselectedDrawable(newStationState.getMarkerLevel(this.displayMode));
					entry.getKey().setIcon(BitmapDescriptorFactory.fromResource(newMarkerDrawableRessource));
				}
				
				// Copy the new state into the station held by the marker so later comparisons and
				// the gauge use current numbers.
				markerState.updateState(newStationState);
				// Removing the matched entry keeps it from getting a second marker in the creation
				// loop below.
				stations.remove(newStationIndex);
			} else {
				entry.getKey().remove();
				iterator.remove();
			}
		}

		if (this.selectedStation != null) {
			// Update gauge (bikes/stacks available)
			updateSelectedStationViews();
		}

        Map<Integer, BitmapDescriptor> drawablesCache =
            new HashMap<Integer, BitmapDescriptor>();
        // With no station selected, every marker shows the selected-style icon. Once a station is
        // selected, new markers come in unselected so only the chosen one stands out.
        boolean shouldDisplaySelectedDrawable = (this.selectedStation == null);
		for (Station markerState : stations) {
			// New markers are highlighted only when no station is selected
			markerState.setHighlighted(shouldDisplaySelectedDrawable);
            int markerLevel = markerState.getMarkerLevel(this.displayMode);
			
			// Reuse drawables to avoid using too much memory
			if (!drawablesCache.containsKey(markerLevel)) {
                int drawableRessource = shouldDisplaySelectedDrawable ?
                    MapDrawables.getSelectedDrawable(markerLevel) :
                        MapDrawables.getUnselectedDrawable(markerLevel);
                drawablesCache.put(markerLevel,
                        BitmapDescriptorFactory.fromResource(drawableRessource));
			}
			
            MarkerOptions markerOptions = new MarkerOptions().position(
                    new LatLng(markerState.getLatitude().doubleValue(), markerState.getLongitude().doubleValue()))
                    .icon(drawablesCache.get(markerLevel));
            Marker newMarker = this.googleMap.addMarker(markerOptions);
			this.markers.put(newMarker, markerState);
		}
		
		drawablesCache.clear();
	}
	
	private void clearMarkers() {
		this.deselectStation();
		for (Entry<Marker, Station> entry : this.markers.entrySet()) {
			entry.getKey().remove();
		}
		this.markers.clear();
	}
	
	private void loadStationStates() {
        if (!this.databaseLoaded) {
            Log.d(this.getClass().getName(), "Database not ready yet, abort");
            return;
        }

		// Only one states download runs at a time. The newest visible area replaces any older
		// request.
		this.cancelStatesTask();

		this.statesTask = new StationsTask(this, this.googleMap.getProjection().getVisibleRegion()
				.latLngBounds.southwest, this.googleMap.getProjection().getVisibleRegion().latLngBounds.northeast);
		this.statesTask.execute();
	}
	
	/*
	 * Stops the periodic stations states updates.
	 */
	public void stopUpdateLoop() {
		if (this.updateHandler != null) {
			this.updateHandler.removeCallbacks(this.updateRunnable);
			this.updateHandler = null;
		}
	}

	/*
	 * Starts a stations states update right away, then repeats it every 45 seconds.
	 */
	public void startUpdateLoop() {
		// Each run posts itself again 45000 ms later, so the loop continues until stopUpdateLoop
		// removes the callback.
		this.updateRunnable = new Runnable() {
			@Override
			public void run() {
				Log.d(this.getClass().getName(), "Update stations states handler");
				// Set text
				stateTextView.setText(R.string.map_state_updating);
				database.updateStationStates(new DatabaseUpdater.StatesCallback() {
                    @Override
                    public void onFinished() {
                        updateLastUpdateState(false);
                    }
                });
				// Run loop every 45 seconds to download the latests stations states from server
				updateHandler.postDelayed(this, 45000L);
			}
		};
		
		this.updateHandler = new Handler();
		// Fire immediately an update (we want to get it as early as possible)
		this.updateHandler.post(this.updateRunnable);
	}
	
	/*
	 * Shows the time elapsed since the last successful update.
     * succeeded tells whether the latest update attempt succeeded; if false, an error message
     * is shown along with the time of the last successful update.
	 */
	private void updateLastUpdateState(boolean succeeded) {
		// This flag is read by the connectivity receiver, which restarts the loop on reconnect
		// only after a failed update.
		lastUpdateSucceeded = succeeded;
		String updateText;
		
		// 0 is the preference default and means no update has ever been recorded.
		if (this.lastUpdateMillis == 0) {
			updateText = this.getString(R.string.map_state_last_update_never);
		} else {
			// Get update diff in seconds
			long updateDelaySeconds = (System.currentTimeMillis() - this.lastUpdateMillis) / 1000;
			
			if (updateDelaySeconds < 60) {
				updateText = this.getString(R.string.map_state_last_update_less_than_minute);
			} else {
				if (updateDelaySeconds < 60 * 60) {
					updateText = this.getString(R.string.map_state_last_update_x_minutes,
							updateDelaySeconds / 60);
				} else {
					updateText = this.getString(R.string.map_state_last_update_x_hours,
							updateDelaySeconds / (60 * 60));
				}
			}
		}
		
		int textIdentifier = succeeded ? R.string.map_state_last_update : R.string.map_state_last_update_error;
		stateTextView.setText(this.getString(textIdentifier, updateText));
	}
	
	private void refreshLastUpdate() {
		this.lastUpdateMillis = System.currentTimeMillis();
		updateLastUpdateState(true);
        ViewUtils.apply(this.sharedPreferences.edit().putLong("last_stations_states_update_ms",
                this.lastUpdateMillis));
	}
	
	private void cancelStatesTask() {
		// If states update is being done, cancel it
		if (this.statesTask != null && this.statesTask.getStatus() != AsyncTask.Status.FINISHED) {
			this.statesTask.cancel(true);
			this.statesTask.setActivity(null);
			this.statesTask = null;
		}
	}
	
	private void updateSelectedStationViews() {
		this.topLeftJaugeLeftText.setText(String.valueOf(selectedStation.getAvailableBikes()));
		this.topLeftJaugeRightText.setText(String.valueOf(selectedStation.getFreePlaces()));
        MapDrawables.updateGauge(this.selectedStation, this.topLeftJaugeLeft,
                this.jaugeBackgroundFill, this.jaugeBackgroundFillEnd, this.jaugeBackgroundEmpty);
	}

    /**
     * Set the selected station on the map and display the station bar at the top of the map.
     * Updates the UI to reflect that a station is selected (change station icon, and display
     * gauges).
     * @param station the station to show.
     */
    @SuppressLint("NewApi")
    public void selectStation(Station station) {
        // Check if no station is already open
		if (this.selectedStation == null) {
            // With animations, the bar slides down by its own height from the off-screen spot set
            // in onCreate. Without animations, it is only made visible.
            if (ViewUtils.supportsAnimations()) {
                // If a station isn't already selected, call the station bar opening animation
                this.topLayout.animate().translationYBy(this.topLayout.getHeight()).setListener(
                        new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (showFirstTime) {
                                    showFirstTimeView(true);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }

                            @Override
                            public void onAnimationStart(Animator animation) {
                            }
                        }).start();
            } else {
                this.topLayout.setVisibility(View.VISIBLE);
                if (this.showFirstTime) {
                    showFirstTimeView(false);
                }
            }
        } else if (this.selectedStation.equals(station)) {
            Log.d(this.getClass().getName(), "Show current station is same station, exit");
            return;
        }

        this.selectedStation = station;
        this.updateSelectedStationViews();

		this.topLeftStationTitle.setText(this.selectedStation.getName());
		if (this.favoriteStations.contains(this.selectedStation.getId())) {
			this.addFavoriteButton.setImageResource(R.drawable.star);
		} else {
			this.addFavoriteButton.setImageResource(R.drawable.star_disabled);
		}
		if (this.alertStations.contains(this.selectedStation.getId())) {
			this.alertButton.setImageResource(R.drawable.alert);
		} else {
			this.alertButton.setImageResource(R.drawable.alert_disabled);
		}

		// Only the selected station's marker and markers still highlighted are changed, so other
		// icons are not re-set.
		for (Entry<Marker, Station> entry : this.markers.entrySet()) {
			int markerLevel = entry.getValue().getMarkerLevel(this.displayMode);
			
			if (entry.getValue().equals(this.selectedStation)) {
                entry.getValue().setHighlighted(true);
				entry.getKey().setIcon(
						BitmapDescriptorFactory.fromResource(
								MapDrawables.getSelectedDrawable(markerLevel)));
			} else if (entry.getValue().isHighlighted()) {
                entry.getValue().setHighlighted(false);
                entry.getKey().setIcon(
                        BitmapDescriptorFactory.fromResource(
                                MapDrawables.getUnselectedDrawable(markerLevel)));
            }
		}
	}
	
	private void showFirstTimeView(boolean animated) {
		// The view stays disabled while it fades in, so a tap during the fade cannot dismiss it
		// halfway.
		if (animated) {
            this.showStationFirstTimeView.setAlpha(0f);
            this.showStationFirstTimeView.setVisibility(View.VISIBLE);
            this.showStationFirstTimeView.setEnabled(false);
            this.showStationFirstTimeView.animate().alpha(1f).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
                    showStationFirstTimeView.setEnabled(true);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationStart(Animator animation) {
				}
			}).start();
		} else {
            this.showStationFirstTimeView.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Deselect the selected station and replace displayed markers by the non-selected icons.
     */
    @SuppressLint("NewApi")
    public void deselectStation() {
		// If no station is selected, don't unselect a station, it's not needed ^^.
		if (this.selectedStation == null || this.pendingStation != null) {
			return;
		}

		if (ViewUtils.supportsAnimations()) {
            this.topLayout.animate().translationYBy(-this.topLayout.getHeight()).start();
        } else {
            this.topLayout.setVisibility(View.INVISIBLE);
        }
		
		// Restore the highlighted icon on every marker
		for (Entry<Marker, Station> entry : this.markers.entrySet()) {
			if (!entry.getValue().isHighlighted()) {
                entry.getValue().setHighlighted(true);
				entry.getKey().setIcon(
						BitmapDescriptorFactory.fromResource(
								MapDrawables.getSelectedDrawable(entry.getValue().getMarkerLevel(this.displayMode))));
			}
		}
		
		this.selectedStation = null;
        this.selectedMarker = null;
	}

	private void toggleSearch() {
		this.setSearchVisible(!this.searchVisible);
	}
	
	private void openInfos() {
		Intent intent = new Intent(this, InfosActivity.class);
		this.startActivity(intent);
	}
	
	/**
	 * Assumes a station is selected. The buttons that call this sit in the station bar, which is
	 * shown only after selection.
	 */
	private void toggleFavorite() {
		if (!this.favoriteStations.contains(this.selectedStation.getId())) {
			this.addFavorite(selectedStation);
			this.addFavoriteButton.setImageResource(R.drawable.star);
		} else {
			this.removeFavorite(selectedStation);
			this.addFavoriteButton.setImageResource(R.drawable.star_disabled);
		}
	}
	
	private void toggleAlert() {
        if (!this.alertStations.contains(this.selectedStation.getId())) {
			this.addAlert(this.selectedStation);
			this.alertButton.setImageResource(R.drawable.alert);
		} else {
			this.removeAlert(this.selectedStation);
			this.alertButton.setImageResource(R.drawable.alert_disabled);
		}
	}

    // Preference (favorite stations, alert stations) loading / writing
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void loadFavorites() {
		this.favoriteStations = this.stationStorage.readIds("favorite stations");
	}
	
	private void addFavorite(Station station) {
		this.favoriteStations.add(station.getId());
		this.stationStorage.writeIds("favorite stations", this.favoriteStations);
	}
	
	private void removeFavorite(Station station) {
		this.favoriteStations.remove(station.getId());
		this.stationStorage.writeIds("favorite stations", this.favoriteStations);
	}

	private void loadAlerts() {
		this.alertStations = this.stationStorage.readIds("alert stations");
	}

	/**
	 * The alert is stored locally right away. onAlertRegisterError undoes it if the server side
	 * fails.
	 */
	private void addAlert(Station station) {
		this.alertManager.register(selectedStation);

		this.alertStations.add(station.getId());
		this.stationStorage.writeIds("alert stations", alertStations);
	}

	/**
	 * Removed locally right away. onAlertUnregisterError adds it back if the server side fails.
	 */
	private void removeAlert(Station station) {
		this.alertManager.unregister(station);

		this.alertStations.remove(station.getId());
		this.stationStorage.writeIds("alert stations", alertStations);
	}

	// StationState loading logic
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void geocodeAddress(String query) {
		// Cancel pending address task
        MapAsyncTask.cancelTask(addressTask);
        addressTask = new GeocodeTask(this, query);
        addressTask.execute();
	}

    private void createLocationClient() {
        this.locationClient = new LocationClient(this, this, this);
    }

	/*
	 * Hides the view informing the user that a station can be selected, and remembers it has been seen.
	 */
	private void dismissFirstTimeView() {
        if (ViewUtils.supportsAnimations()) {
            this.showStationFirstTimeView.setEnabled(false);
            this.showStationFirstTimeView.animate().alpha(0f).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    showStationFirstTimeView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            }).start();
        } else {
            this.showStationFirstTimeView.setVisibility(View.GONE);
        }

        this.showFirstTime = false;
        // Save preference to hide the first time view of the station bar
        ViewUtils.apply(this.sharedPreferences.edit().putBoolean("show_station_first_time", false));
    }

    // Activity life cycling methods (onCreate, onResume, ...)
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity);

        // Initialize instances
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        setupVeliVeloBanner();
		availableButton = (ImageButton) findViewById(R.id.bottom_available_button);
		freeButton = (ImageButton) findViewById(R.id.bottom_free_button);
		locationButton = (ImageButton) findViewById(R.id.bottom_location_button);
		favoritesButton = (ImageButton) findViewById(R.id.bottom_favorites_button);
		searchButton = (ImageButton) findViewById(R.id.search_button);
		addFavoriteButton = (ImageButton) findViewById(R.id.add_favorites_button);
		alertButton = (ImageButton) findViewById(R.id.alert_button);
		infoButton = (ImageButton) findViewById(R.id.info_button);
		addFavoriteButtonFrame = (FrameLayout) findViewById(R.id.add_favorite_button_frame);
		alertButtonFrame = (FrameLayout) findViewById(R.id.alert_button_frame);
		searchEditText = (EditText) findViewById(R.id.search_edit_text);
		topLayout = (RelativeLayout) findViewById(R.id.top);
		searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
        showStationFirstTimeView = (FrameLayout) findViewById(R.id.show_station_first_time_view);
        rootView = (ViewGroup) findViewById(R.id.root);
		stateTextView = (TextView) findViewById(R.id.state_textview);
		infoButtonView = findViewById(R.id.info_button_view);
		searchButtonView = findViewById(R.id.search_button_view);

		topLeftStationTitle = (TextView) findViewById(R.id.top_left_station_title);
		topLeftJaugeLeftText = (TextView) findViewById(R.id.top_left_jauge_left_text);
		topLeftJaugeRightText = (TextView) findViewById(R.id.top_left_jauge_right_text);
		topLeftJaugeLeft = findViewById(R.id.top_left_jauge_left);
		jaugeBackgroundFill =  (ImageView) findViewById(R.id.top_left_jauge_background_fill);
		jaugeBackgroundFillEnd =  (ImageView) findViewById(R.id.top_left_jauge_background_fill_end);
		jaugeBackgroundEmpty =  (ImageView) findViewById(R.id.top_left_jauge_background_empty);
		
		// Once the layout is done, move the station bar above the screen so it can slide in.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewUtils.removeOnGlobalLayoutListener(rootView, this);

                if (ViewUtils.supportsAnimations()) {
                    topLayout.setY(topLayout.getY() - topLayout.getHeight());
                    topLayout.setVisibility(View.VISIBLE);
                }
            }
        });
		
		markers = new HashMap<Marker, Station>();
		database = new DatabaseUpdater(this);
		stationStorage = new PreferencesWriter(sharedPreferences);

        // Set the display mode
		displayMode = DisplayMode.AVAILABLE_BIKES;

		// No database loaded or in current initialization.
		databaseLoading = false;
		databaseLoaded = false;

        // Load preference to know if we should display station first time view
		showFirstTime = sharedPreferences.getBoolean("show_station_first_time", true);
		// Load last update date to display a message to the user
		lastUpdateMillis = sharedPreferences.getLong("last_stations_states_update_ms", 0);
		updateLastUpdateState(true);

        connectivityManager = (ConnectivityManager) getSystemService( CONNECTIVITY_SERVICE );
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // This starting state lets the receiver react only to real changes, not to the broadcast
        // that may arrive on registration.
        connected = (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting());

        registerReceiver(this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}

	@Override
	protected void onDestroy() {
        // Cancel any running update task, and stop the loop, also when destroyed without finishing
        // (a configuration change)
        stopUpdateLoop();
        cancelStatesTask();
        this.addressTask = MapAsyncTask.cancelTask(addressTask);
        // Unregister database listener
        database.release();
        if (alertManager != null) alertManager.stop();
        unregisterReceiver(this.connectivityReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

        // setUp runs once, on the first resume where Play Services is available. If it is missing,
        // a later resume tries again.
        if (this.googleMap == null) {
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
                this.stateTextView.setText(R.string.map_state_play_services_missing);
            } else {
                this.setUp();
            }
        }

		if (this.locationClient != null && !this.locationClient.isConnected()) {
			this.locationClient.connect();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
        EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop() {
		// The activity has become invisible and will not start again. Stop the loop.
		if (this.isFinishing()) {
			this.stopUpdateLoop();
		}

		if (this.locationClient != null) {
			this.locationClient.disconnect();
		}
        EasyTracker.getInstance().activityStop(this);

		super.onStop();
	}

	@Override
	public void onBackPressed() {
        // If the first time view is visible, dismiss it
		if (showStationFirstTimeView.getVisibility() == View.VISIBLE) {
			this.dismissFirstTimeView();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                switch(resultCode) {
                    // Check if user returns a station selection in FavoritesActivity
                    case RESULT_OK:
                        // Update returned favorites
                        favoriteStations = (HashSet<Long>) data.getExtras().get("favorite stations");

                        if (selectedStation != null && !this.favoriteStations.contains(selectedStation.getId())) {
                            this.addFavoriteButton.setImageResource(R.drawable.star_disabled);
                        }

                        // User has selected a station from the favorites station list, fetch the station from the
                        // user result
                        Station result = (Station) data.getExtras().get("station");
                        if (result != null) {
                            // Set pending station, once the stations states has been loaded, this station
                            // will be selected on the map.
                            if (selectedStation == null || !selectedStation.equals(result)) {
                                pendingStation = result;
                            }

                            moveCamera(new LatLng(result.getLatitude().doubleValue(),
                                    result.getLongitude().doubleValue()));
                        }
                        break;
                }
                break;
        }
	}

    // Preference key storing the number of times the user refused the VeliVelo banner
    private final String noThanksCountKey = "velivelo.no_thanks_count";
    // Preference key storing the number of times the app has been opened
    private final String openingCountKey = "velivelo.opening_count";
	
	private AlertManager alertManager;
	
	private DatabaseUpdater database;
    // Tells if the database has been initialized or not
    private boolean databaseLoaded;
    // Tells if the database currently initializing
    private boolean databaseLoading;

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            boolean newConnected = (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting());

            // Only real changes count. Regaining a connection retries a failed database load, or
            // restarts the update loop after a failed update.
            if (connected != newConnected) {
                Log.d(this.getClass().getName(), "New connection change, connect = " + newConnected);
                if (newConnected) {
                    if (!databaseLoaded) {
                        loadDatabase();
                    } else if (!lastUpdateSucceeded) {
                        Log.d(this.getClass().getName(), "Restart stations states update handler");
                        stopUpdateLoop();
                        startUpdateLoop();
                    }
                }
                connected = newConnected;
            }
        }
    };
    private ConnectivityManager connectivityManager;
    private boolean connected;

    private ImageView jaugeBackgroundFillEnd;
    private View infoButtonView;
    private View searchButtonView;
    private ImageView jaugeBackgroundEmpty;
	private TextView topLeftStationTitle;
	private TextView topLeftJaugeLeftText;
	private TextView topLeftJaugeRightText;
	private View topLeftJaugeLeft;
	private ImageView jaugeBackgroundFill;
}
