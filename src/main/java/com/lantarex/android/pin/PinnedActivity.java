/*
 * Shows and controls the pin state held by PinnedService. On creation it forwards any bgpinned
 * link to the service as a mass-pin request, wires the buttons and checkboxes to PinControl calls,
 * and keeps the DISABLE_GLOBAL checkbox in step with the stored preference. It gets the PinControl
 * straight from the service's static accessor, or starts the service and waits on controllerEvents
 * for it. observePinService then draws the current state and subscribes to state and message
 * signals. Every subscription is tied to the lifecycle holder, which onDestroy releases along with
 * the preference listener.
 */
package com.lantarex.android.pin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.observe.PairSlot;
import app.observe.SignalHolder;
import app.observe.SingleSlot;

import com.lantarex.thinpin.android.R;

import java.text.DateFormat;
import java.util.Date;

public class PinnedActivity extends AppCompatActivity {
	/**
	 * Stays null until the service supplies a PinControl; onResume checks for null before using
	 * it.
	 */
	private PinnedService.PinControl pinControl;
	private SharedPreferences prefs;

	private ImageView pinStatusIcon;
	private TextView pinStatusMessage;
	private TextView connectionStatusMessage;
	private TextView connectionStatusTime;
	private TextView reconnectingStatusMessage;
	private Button unpinButton;
	private Button enableButton;
	private CheckBox disableGlobalCheckBox;
	private CheckBox disableOnBatteryCheckBox;
	private CheckBox disableOnMobileCheckBox;
	private Button settingsButton;
	private TextView settingsNote;

	/**
	 * Owns every signal connection made with connect(lifecycle, ...); release() drops all of them
	 * at once.
	 */
	private final SignalHolder lifecycle = new SignalHolder();
	private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;

	/**
	 * Runs after a PinControl call returns true and locks the controls; the pinned branch of
	 * updatePinStatus turns them back on when the next state arrives.
	 */
	private void disableControls() {
		enableButton.setEnabled(false);
		unpinButton.setEnabled(false);
		disableGlobalCheckBox.setEnabled(false);
		disableOnBatteryCheckBox.setEnabled(false);
		disableOnMobileCheckBox.setEnabled(false);
	}

	/**
	 * Needs pinControl to be set. It draws the current state first, so the screen is right before
	 * any event arrives.
	 */
	private void observePinService() {
		// Determine current pin state
		updatePinStatus(pinControl.getPinState());

		// Bind to pin service state change events
		lifecycle.release();
		pinControl.getStateEvents().connect(lifecycle, new SingleSlot<PinnedService.PinState>() {
			@Override
			public void call(PinnedService.PinState pinState) {
				updatePinStatus(pinState);
			}
		});

		// Bind to pin service message events
		pinControl.getPrefChanges().connect(lifecycle, new PairSlot<String, Boolean>() {
			@Override
			public void call(String message, Boolean isError) {
				// The Boolean decides whether the dialog gets the error title.
				showErrorDialog(message, isError);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each part is null-checked before the scheme is compared, so intents without data or
		// without a scheme skip the forwarding. A bgpinned URI is passed on unchanged with the
		// MASS_PIN action.
		if (getIntent().getData() != null && getIntent().getData().getScheme() != null && getIntent().getData().getScheme().equals("bgpinned")) {
			// mass pin links using the bgpinned scheme
			Intent pinIntent = new Intent(getApplicationContext(), PinnedService.class);
			pinIntent.setData(getIntent().getData());
			pinIntent.setAction("com.lantarex.android.pin.MASS_PIN");
			startService(pinIntent);
		}

		setContentView(R.layout.main_activity);
		// The keys read below are DISABLE_GLOBAL, DISABLE_ON_BATTERY, DISABLE_ON_MOBILE,
		// PIN_HOST_PREF and LAST_CONNECTION_CHANGE.
		prefs = getSharedPreferences("BG_JC_PREFS", MODE_PRIVATE);
		settingsNote = findViewById(R.id.settings_note);
		settingsButton = findViewById(R.id.settings_button);
		pinStatusIcon = findViewById(R.id.pin_status_icon);
		pinStatusMessage = findViewById(R.id.pin_status_message);
		connectionStatusMessage = findViewById(R.id.connection_status_message);
		connectionStatusTime = findViewById(R.id.connection_status_time);
		reconnectingStatusMessage = findViewById(R.id.reconnecting_status_message);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
				// The package: URI aims the overlay-permission screen at this app rather than the
				// full list.
				intent.setData(Uri.parse("package:" + getPackageName()));
				startActivity(intent);
			}
		});
		TextView versionField = findViewById(R.id.version);
		versionField.setText("2.2.6-32106e43");

		// Attach unpin button to service PinControl interface
		unpinButton = findViewById(R.id.pinned_unpin);
		unpinButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// If canUnpin is false the tap does nothing. Otherwise unpinning waits for the
				// user to confirm in the dialog.
				if (pinControl.canUnpin()) {
					new AlertDialog.Builder(PinnedActivity.this)
						.setMessage(R.string.confirm_unpin)
						.setPositiveButton(R.string.unpin, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								pinControl.notifyUnpin();
							}
						}).setNegativeButton(R.string.cancel, null).show();
				}
			}
		});

		// Attach enable button to service PinControl interface
		enableButton = findViewById(R.id.pinned_enable);
		enableButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// A true result means the service accepted the toggle, so the controls stay locked
				// until the new state is drawn.
				if (pinControl.toggleDisabled()) {
					disableControls();
				}
			}
		});

		// Attach global disable checkbox to service PinControl interface
		disableGlobalCheckBox = findViewById(R.id.pinned_disable_global);
		// The stored value is set before the listener is attached, so this first setChecked does
		// not call setDisableGlobal.
		disableGlobalCheckBox.setChecked(prefs.getBoolean("DISABLE_GLOBAL", false));
		disableGlobalCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (pinControl.setDisableGlobal(isChecked)) {
					disableControls();
				}
			}
		});

		// Attach disable on battery checkbox to service PinControl interface
		disableOnBatteryCheckBox = findViewById(R.id.pinned_disable_on_battery);
		disableOnBatteryCheckBox.setChecked(prefs.getBoolean("DISABLE_ON_BATTERY", false));
		disableOnBatteryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (pinControl.setDisableOnBattery(isChecked)) {
					disableControls();
				}
			}
		});

		// Attach disable on mobile checkbox to service PinControl interface
		disableOnMobileCheckBox = findViewById(R.id.pinned_disable_on_mobile);
		// Without telephony the checkbox is hidden and gets no listener, so its stored value is
		// never pushed to the service from here.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			disableOnMobileCheckBox.setChecked(prefs.getBoolean("DISABLE_ON_MOBILE", false));
			disableOnMobileCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (pinControl.setDisableOnMobile(isChecked)) {
						disableControls();
					}
				}
			});
		} else {
			disableOnMobileCheckBox.setVisibility(View.GONE);
		}

		// Update global disable check box when the preference changes
		prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// Only the global flag is mirrored. Calling setChecked with a different value
				// fires the checkbox listener, which passes the stored value back to
				// setDisableGlobal.
				if (key.equals("DISABLE_GLOBAL")) {
					 disableGlobalCheckBox.setChecked(sharedPreferences.getBoolean(key, false));
				}
			}
		};
		prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);

		// Fast path: the service already exists, so binding happens at once and no start request
		// is sent.
		if (PinnedService.getPinControl() != null) {
			// Bind controls to the already available pin service
			pinControl = PinnedService.getPinControl();
			observePinService();
		} else {
			// Wait for service PinControl interface to be ready
			PinnedService.controllerEvents.connect(lifecycle, new SingleSlot<PinnedService.PinControl>() {
				@Override public void call(PinnedService.PinControl control) {
					// The waiting path ends here: once the service publishes its control, the
					// screen binds exactly as on the fast path.
					pinControl = control;
					observePinService();
				}
			});

			// Start the service
			Intent pinIntent = new Intent(getApplicationContext(), PinnedService.class);
			// Starting the service is what leads to controllerEvents delivering a PinControl.
			startService(pinIntent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After release, service events can no longer call into the destroyed activity's views.
		lifecycle.release();
		prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// pinControl is null if the service has not delivered its control yet, and then there is
		// nothing to refresh.
		if (pinControl != null) {
			// Refresh anything missed while paused
			updatePinStatus(pinControl.getPinState());
		}
	}

	private void showErrorDialog(String errMsg, Boolean withTitle) {
		// Skips the dialog while the activity is finishing.
		if (!isFinishing()) {
			AlertDialog.Builder ad = new AlertDialog.Builder(PinnedActivity.this)
				.setMessage(errMsg)
				.setPositiveButton(R.string.ok, null);
			// The Boolean is unboxed here. When true, the title joins the company and error
			// strings with a space.
			if (withTitle) {
				ad.setTitle(getString(R.string.company) + " " + getString(R.string.error));
			}
			ad.show();
		}
	}

	private void updatePinStatus(PinnedService.PinState pinState) {
		// The settings prompt appears only on Android Q or later when overlay permission is
		// missing. On older versions it is always hidden.
		final boolean showSettingsButton = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this);
		if (showSettingsButton) {
			settingsButton.setVisibility(View.VISIBLE);
			settingsNote.setVisibility(View.VISIBLE);
		} else {
			settingsButton.setVisibility(View.GONE);
			settingsNote.setVisibility(View.GONE);
		}
		// Re-reads the flag on every state change; if the value differs, the checkbox listener
		// fires.
		disableGlobalCheckBox.setChecked(prefs.getBoolean("DISABLE_GLOBAL", false));
		// Every state except UNPINNED takes the pinned branch, including DISABLED and
		// RECONNECTING.
		if (!pinState.isState(PinnedService.PinState.UNPINNED)) {
			// Show pinned to message
			String connectionState = getString(R.string.pinned_to) + "\n" + prefs.getString("PIN_HOST_PREF", "");
			pinStatusMessage.setText(connectionState);
			pinStatusIcon.setImageResource(R.drawable.ic_pin_black_48dp);

			// Show pin controls and state
			connectionStatusMessage.setVisibility(View.VISIBLE);
			connectionStatusTime.setVisibility(View.VISIBLE);
			reconnectingStatusMessage.setVisibility(View.GONE);

			disableGlobalCheckBox.setEnabled(true);
			disableOnBatteryCheckBox.setEnabled(true);
			disableOnMobileCheckBox.setEnabled(true);
			unpinButton.setVisibility(View.VISIBLE);
			// Visible but greyed out when the service reports that unpinning isn't allowed.
			unpinButton.setEnabled(pinControl.canUnpin());

			enableButton.setVisibility(View.VISIBLE);
			// The label names the action a tap would perform: Enable while disabled, Disable
			// otherwise.
			enableButton.setText(pinControl.isDisabledState() ? R.string.enable : R.string.disable);
			enableButton.setEnabled(true);

			// If LAST_CONNECTION_CHANGE has never been stored, the current time is shown instead.
			final String connectionChangeTime = DateFormat.getDateTimeInstance().format(
				new Date(prefs.getLong("LAST_CONNECTION_CHANGE", System.currentTimeMillis())));

			// Determine pin service's current state [UI]
			switch (pinState.getState()) {
				case PinnedService.PinState.CONNECTED:
					connectionStatusMessage.setText(R.string.connected_since); break;
				case PinnedService.PinState.OFFLINE:
					connectionStatusMessage.setText(R.string.disconnected_since); break;
				// RECONNECTING shows the extra reconnecting line and reuses the disconnected text.
				// A state with no case keeps the previous message text.
				case PinnedService.PinState.RECONNECTING:
					reconnectingStatusMessage.setVisibility(View.VISIBLE);
					connectionStatusMessage.setText(R.string.disconnected_since);
					break;
				case PinnedService.PinState.DISABLED:
					connectionStatusMessage.setText(R.string.disabled_since); break;
			}
			connectionStatusTime.setText(connectionChangeTime);
		} else {
			// Hide pin controls and state
			pinStatusIcon.setImageResource(R.drawable.ic_pin_off_black_48dp);
			pinStatusMessage.setText(R.string.not_pinned);
			// This branch hides the status rows and both buttons, but leaves the checkboxes'
			// visibility and enabled state as they were.
			connectionStatusMessage.setVisibility(View.GONE);
			connectionStatusTime.setVisibility(View.GONE);
			reconnectingStatusMessage.setVisibility(View.GONE);
			unpinButton.setVisibility(View.GONE);
			enableButton.setVisibility(View.GONE);
		}
	}
}
