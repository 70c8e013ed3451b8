/*
 * Chooses which output carries call audio on Android (speaker, earpiece, wired headset or
 * Bluetooth headset) and keeps that choice current as devices come and go. The wired-plug
 * receiver, the Bluetooth connection receiver and the Bluetooth profile listener feed
 * updateAudioDeviceState. That method rebuilds the set of available devices, picks one by priority
 * and passes it to setAudioDevice, which toggles the speakerphone and Bluetooth SCO and notifies
 * the observer. A nested proximity manager switches between earpiece and speaker when those are
 * the only routes; it is driven by the proximity sensor or a proximity wake lock, by accelerometer
 * orientation and by display state. The constructor saves the audio mode, speakerphone and mute
 * state, and close() restores them once the started flag is set.
 */
package com.netease.nrtc.engine;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;

import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.PermissionUtils;
import com.netease.nrtc.util.Preconditions;
import com.netease.nrtc.util.SdkVersion;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every routing decision goes through setAudioDevice. currentDevice and audioDevices hold the
 * outcome of the latest pass, and the proximity callback reads them.
 */
public final class AudioDeviceManager {

    /**
     * Fallback route when no headset is available. It starts as EARPIECE and changes only through
     * setDefaultSpeaker. It also decides whether moving away from the proximity sensor returns
     * audio to the speaker.
     */
    AudioDevice defaultDevice = AudioDevice.EARPIECE;
    /**
     * Becomes true on the first setDefaultSpeaker call and is not reset anywhere in this class.
     */
    AtomicBoolean defaultDeviceSet = new AtomicBoolean(false);
    /**
     * Null until the first successful setAudioDevice. A failed Bluetooth switch falls back to it,
     * or to defaultDevice while it is still null.
     */
    AudioDevice currentDevice;
    AudioManager audioManager;
    final Context context;
    /**
     * Set while the manager is active; close() only restores the saved audio state when set.
     */
    boolean started = false;

    private final AudioDeviceObserver observer;
    private int savedMode = AudioManager.MODE_INVALID;
    private boolean savedSpeakerphoneOn = false;
    private boolean savedMicrophoneMute = false;
    /**
     * Cleared at the start of every updateAudioDeviceState call, so a pass that defers with a 5000
     * ms retry leaves it empty until the retry runs. A completed pass always adds SPEAKER_PHONE.
     */
    final Set audioDevices = new HashSet();
    private CallProximityManager proximityManager;
    boolean callActive = true; // the call is treated as active

    /* Wired headset */
    BroadcastReceiver wiredHeadsetReceiver;
    /**
     * close() unregisters the wired receiver only when this is set, then clears it.
     */
    boolean wiredHeadsetRegistered = false;

    /* Bluetooth */
    BroadcastReceiver bluetoothHeadsetReceiver;
    /**
     * close() unregisters the Bluetooth receiver only when this is set, then clears it.
     */
    boolean bluetoothReceiverRegistered = false;
    private BluetoothAdapter bluetoothAdapter;
    BluetoothHeadset bluetoothHeadset;
    private BluetoothDevice bluetoothDevice;
    private BluetoothProfile.ServiceListener profileListener;
    /**
     * Resolved by reflection in the constructor on API 18 and above, and null when the hidden
     * method is missing, in which case turnOnOffBluetooth starts standard SCO instead. The field
     * is static, so each new manager re-resolves and overwrites it.
     */
    private static Method startScoVirtualCallMethod; //API 18
    private static Method stopScoVirtualCallMethod; //API 18
    /**
     * Records which start path the last SCO start used, so that turnOnOffBluetooth stops SCO
     * through the matching call.
     */
    private boolean useStandardSco;

    /**
     * Bound to the main looper. It carries the 5000 ms device retries and the 6000 ms Bluetooth
     * timeout, and close() removes everything queued on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /* device-specific audio mode override */
    AudioDeviceCompatibility compatibility;

    /**
     * The audio state is captured before any routing call can change it, so close() can put it
     * back. The two broadcast receivers are only created here, while the headset profile proxy is
     * requested immediately.
     */
    AudioDeviceManager(final Context appContext, AudioDeviceObserver observer) {
        OrcTrace.logDebug("RtcAudioDeviceManager", "RtcAudioDeviceManager ctor");
        Preconditions.checkNotNull(appContext, "RtcAudioDeviceManager ctor error, context is null");
        Preconditions.checkNotNull(observer, "RtcAudioDeviceManager ctor error, observer is null");
        context = appContext;
        this.observer = observer;
        audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        compatibility = new AudioDeviceCompatibility();

        savedMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        OrcTrace.logInfo("RtcAudioDeviceManager", "save media state[Mode:" + audioModeName(savedMode) +
                ", MicrophoneMute:" + savedMicrophoneMute +
                ", SpeakerphoneOn:" + savedSpeakerphoneOn + "]");

        // The callback reads callActive, audioDevices, currentDevice and defaultDevice of this
        // manager, so proximity decisions follow the latest device pass.
        proximityManager = new CallProximityManager(context, new CallProximityManager.ProximityCallback() {

            @Override
            public boolean isCallActive() {
                return callActive;
            }

            @Override
            public void onProximityChanged(boolean isNear) {
                // Acts only when the available set is exactly earpiece plus speaker; with a
                // headset present, or with the earpiece dropped, proximity is ignored. Example:
                // devices {EARPIECE, SPEAKER_PHONE}, default SPEAKER_PHONE, current SPEAKER_PHONE.
                // A near reading switches to EARPIECE and a far reading switches back.
                if ((audioDevices.size() == 2) && audioDevices.contains(AudioDevice.EARPIECE) && audioDevices.contains(AudioDevice.SPEAKER_PHONE)) {
                    OrcTrace.logInfo("RtcAudioDeviceManager", "onProximitySensorChangedState -> near: " + isNear);
                    // Moving away restores the speaker only when the speaker is the default. With
                    // the earpiece as default, audio stays on the earpiece after a near reading.
                    if (isNear) {
                        if (currentDevice != AudioDevice.EARPIECE) {
                            setAudioDevice(AudioDevice.EARPIECE);
                        }
                    } else if (defaultDevice == AudioDevice.SPEAKER_PHONE && currentDevice != AudioDevice.SPEAKER_PHONE) {
                        setAudioDevice(AudioDevice.SPEAKER_PHONE);
                    }
                } else {
                    OrcTrace.logInfo("RtcAudioDeviceManager", "onProximitySensorChangedState -> ignore");
                }
            }

        });

        // Reflection lookup of the hidden virtual-voice-call SCO methods. If either lookup fails,
        // both are cleared so that start and stop stay paired.
        if (SdkVersion.isAtLeast(18)) {
            try {
                startScoVirtualCallMethod = BluetoothHeadset.class.getDeclaredMethod("startScoUsingVirtualVoiceCall", BluetoothDevice.class);
                startScoVirtualCallMethod.setAccessible(true);
                stopScoVirtualCallMethod = BluetoothHeadset.class.getDeclaredMethod("stopScoUsingVirtualVoiceCall", BluetoothDevice.class);
                stopScoVirtualCallMethod.setAccessible(true);
            } catch (NoSuchMethodException nsmEx) {
                OrcTrace.logInfo("RtcAudioDeviceManager", "Impossible to get ScoUsingVirtualVoiceCall method!");
                startScoVirtualCallMethod = null;
                stopScoVirtualCallMethod = null;
            }
        }

        // Bluetooth is set up only when the permission is held, off-call SCO is available and an
        // adapter exists. Otherwise bluetoothHeadset stays null, isBluetoothAvailable reports
        // false and routing never picks Bluetooth.
        if (PermissionUtils.hasBluetoothPermission(appContext)) {
            if (audioManager.isBluetoothScoAvailableOffCall()) {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    profileListener = new BluetoothProfile.ServiceListener() {

                        // Re-evaluates routes with event 3, which neither defers nor forces
                        // Bluetooth off, so a headset listed by the new proxy becomes selectable.
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            bluetoothHeadset = (BluetoothHeadset) proxy;
                            OrcTrace.logInfo("BluetoothProfile", "onServiceConnected - Got BluetoothHeadset: " + bluetoothHeadset);
                            if (started) {
                                updateAudioDeviceState(3, false);
                            }
                        }

                        // With the proxy gone, isBluetoothAvailable reports false, so the
                        // re-evaluation moves audio off Bluetooth. The pending SCO timeout is then
                        // cancelled.
                        public void onServiceDisconnected(int profile) {
                            bluetoothHeadset = null;
                            OrcTrace.logInfo("BluetoothProfile", "onServiceDisconnected");
                            if (started) {
                                updateAudioDeviceState(3, false);
                                removeBluetoothTimer();
                            }
                        }
                    };

                    // The proxy arrives asynchronously through
                    // profileListener.
                    bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);

                    // Handles headset profile connection changes, headset audio changes and SCO
                    // state updates. Only connection changes trigger rerouting.
                    bluetoothHeadsetReceiver = new BroadcastReceiver() {
                        private String stateName(int state) {
                            switch (state) {
                                case BluetoothProfile.STATE_CONNECTED:
                                    return "connected";
                                case BluetoothProfile.STATE_CONNECTING:
                                    return "connecting";
                                case BluetoothProfile.STATE_DISCONNECTING:
                                    return "disconnecting";
                                case BluetoothProfile.STATE_DISCONNECTED:
                                    return "disconnected";
                                default:
                                    return "unknown" + state;
                            }
                        }

                        private String audioStateName(int state) {
                            switch (state) {
                                case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                                    return "connected";
                                case BluetoothHeadset.STATE_AUDIO_CONNECTING:
                                    return "connecting";
                                case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                                    return "disconnected";
                                default:
                                    return "unknown:" + state;
                            }
                        }

                        private String scoStateName(int state) {
                            switch (state) {
                                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                                    return "connected";
                                case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                                    return "connecting";
                                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                                    return "disconnected";
                                case AudioManager.SCO_AUDIO_STATE_ERROR:
                                    return "error";
                                default:
                                    return "unknown:" + state;
                            }
                        }

                        public void onReceive(Context context, Intent intent) {
                            String action = intent.getAction();
                            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                                int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
                                int lastState = intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", 0);
                                BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                                String deviceName = device == null ? "null" : device.getName();
                                boolean sticky = isInitialStickyBroadcast();
                                OrcTrace.logInfo("BluetoothHeadsetReceiver", "onReceive: a=" + intent.getAction() + ", s=" + stateName(state) + ", ps="
                                        + stateName(lastState) + ", n=" + deviceName + ", sb=" + sticky);
                                // A new connection is passed with doDelay set, so if the proxy
                                // does not yet list the headset, the pass is retried after 5000
                                // ms. A disconnect cancels the SCO timeout and forces Bluetooth
                                // off for the pass. Connecting and disconnecting states are only
                                // logged.
                                if (state == BluetoothProfile.STATE_CONNECTED) {
                                    updateAudioDeviceState(1, true);
                                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                                    removeBluetoothTimer();
                                    updateAudioDeviceState(1, false);
                                }
                            } else if (action.equals("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED")) {
                                int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                                int lastState = intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                                BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                                boolean sticky = isInitialStickyBroadcast();
                                String deviceName = device == null ? "null" : device.getName();
                                OrcTrace.logInfo("BluetoothHeadsetReceiver", "onReceive: a=" + intent.getAction() + ", s=" + audioStateName(state) + ", ps="
                                        + audioStateName(lastState) + ", n=" + deviceName + ", sb=" + sticky);
                                // STATE_AUDIO_DISCONNECTED is also the default when
                                // the extra is missing. The initial sticky broadcast does not
                                // cancel the timer.
                                if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && !isInitialStickyBroadcast()) {
                                    removeBluetoothTimer();
                                    return;
                                }

                                // Once audio is up the connect
                                // timeout is no longer needed.
                                if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                                    // Once audio is up the timeout is cancelled; nothing is
                                    // rerouted here.
                                    removeBluetoothTimer();
                                }
                            } else if (action.equals("android.media.ACTION_SCO_AUDIO_STATE_UPDATED")) {
                                // SCO state updates are only logged and never change routing or
                                // the timer.
                                int state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", 0);
                                int lastState = intent.getIntExtra("android.media.extra.SCO_AUDIO_PREVIOUS_STATE", 0);
                                boolean sticky = isInitialStickyBroadcast();
                                OrcTrace.logInfo("BluetoothHeadsetReceiver", "onReceive: a=" + intent.getAction() + ", s=" + scoStateName(state) + ", ps="
                                        + scoStateName(lastState) + ", sb=" + sticky);
                            }
                        }
                    };
                } else {
                    OrcTrace.logError("RtcAudioDeviceManager", "Bluetooth is not supported  on this hardware platform");
                }
            } else {
                OrcTrace.logError("RtcAudioDeviceManager", "Bluetooth is not available off call");
            }
        } else {
            OrcTrace.logError("RtcAudioDeviceManager", "Missing permission android.permission.BLUETOOTH");
        }

        // Handles the wired headset plug broadcast. Extras default to 0, so a missing state counts
        // as unplugged and a missing microphone extra logs as no mic.
        wiredHeadsetReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra("state", 0);
                int microphone = intent.getIntExtra("microphone", 0);
                String name = intent.getStringExtra("name");
                boolean sticky = isInitialStickyBroadcast();
                OrcTrace.logInfo("WiredHeadsetReceiver", "onReceive: a=" + intent.getAction() + ", s=" +
                    (state == 0 ? "unplugged" : "plugged") + ", m=" +
                    (microphone == 1 ? "mic" : "no mic") + ", n=" + name + ", sb=" + sticky);

                // The initial sticky broadcast reflects the state at registration and is ignored
                // here; device passes read isWiredHeadsetOn directly.
                if (sticky) {
                    return;
                }

                switch (state) {
                case 0:
                    updateAudioDeviceState(2, false);
                    break;
                case 1:
                    // A repeated plug event while the wired headset is already selected does
                    // nothing. Otherwise the pass runs with doDelay, so a late isWiredHeadsetOn
                    // report is retried.
                    if (currentDevice != AudioDevice.WIRED_HEADSET) {
                        updateAudioDeviceState(2, true);
                    }
                    break;
                default:
                    OrcTrace.logError("WiredHeadsetReceiver", "Invalid state");
                }
            }
        };
    }

    /**
     * event 1: bluetooth headset, 2: wired headset, with doDelay set when it became available;
     * other events only re-evaluate the devices (4 is the delayed retry).
     */
    final void updateAudioDeviceState(int event, final boolean doDelay) {
        // Works in three steps. It probes wired, Bluetooth and earpiece availability, adjusts them
        // for the event, then rebuilds audioDevices and selects by priority.
        OrcTrace.logInfo("RtcAudioDeviceManager", "updateAudioDeviceState -> " + event + "#" + doDelay);
        audioDevices.clear();

        boolean wiredHeadsetAvailable = audioManager.isWiredHeadsetOn();
        boolean bluetoothHeadsetAvailable = isBluetoothAvailable();
        // The earpiece is assumed present exactly when the device reports the telephony feature.
        boolean earpieceAvailable = context.getPackageManager().hasSystemFeature("android.hardware.telephony");
        if (event == 1) {
            // Bluetooth connect event: when the profile does not yet list the headset, the whole
            // pass is deferred by 5000 ms and retried as event 4 without delay. Example: the
            // connect broadcast arrives before getConnectedDevices includes the headset, so
            // routing is decided 5 s later from fresh state.
            if (doDelay) {
                if (!bluetoothHeadsetAvailable) {
                    OrcTrace.logInfo("RtcAudioDeviceManager", "isBluetoothAvailable not equal event, delay do action");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateAudioDeviceState(4, false);
                        }
                    }, 5000);
                    return;
                }
            } else {
                // Event 1 without delay means a disconnect or a timeout. Bluetooth is treated as
                // absent even if the proxy still lists the device, so routing leaves it.
                bluetoothHeadsetAvailable = false;
            }
        }

        // For a wired plug event this returns early and retries after 5000 ms when the headset is
        // not yet reported on. Otherwise the earpiece is dropped from the list for this pass.
        if (event == 2 && doDelay) {
            if (!wiredHeadsetAvailable) {
                OrcTrace.logInfo("RtcAudioDeviceManager", "isWiredHeadsetOn not equal event, delay do action");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateAudioDeviceState(4, false);
                    }
                }, 5000);
                return;
            }
            // After a confirmed plug the earpiece is left out of this pass, so the set is wired
            // plus speaker, with Bluetooth if connected.
            earpieceAvailable = false;
        }

        if (wiredHeadsetAvailable) {
            audioDevices.add(AudioDevice.WIRED_HEADSET);
        }

        if (bluetoothHeadsetAvailable) {
            audioDevices.add(AudioDevice.BLUETOOTH_HEADSET);
        }

        if (earpieceAvailable) {
            audioDevices.add(AudioDevice.EARPIECE);
        }

        // The speaker is always added, so the set is never empty and the fallback below always has
        // a target.
        audioDevices.add(AudioDevice.SPEAKER_PHONE);
        OrcTrace.logInfo("RtcAudioDeviceManager", "audioDevices: " + audioDevices);
        // Priority is wired, then Bluetooth, then defaultDevice. Example: wired and Bluetooth both
        // present with default EARPIECE gives WIRED_HEADSET. Only earpiece and speaker present
        // with default EARPIECE gives EARPIECE.
        AudioDevice newAudioDevice = defaultDevice;
        if (wiredHeadsetAvailable) {
            newAudioDevice = AudioDevice.WIRED_HEADSET;
        } else if (bluetoothHeadsetAvailable) {
            newAudioDevice = AudioDevice.BLUETOOTH_HEADSET;
        }

        // Covers a default of EARPIECE on hardware without telephony, or when the earpiece was
        // left out for this pass; the choice then becomes SPEAKER_PHONE.
        if (!audioDevices.contains(newAudioDevice)) {
            newAudioDevice = AudioDevice.SPEAKER_PHONE;
        }

        // setAudioDevice runs even when the choice is unchanged, so speakerphone and SCO state are
        // reapplied. The observer fires only when currentDevice changes.
        setAudioDevice(newAudioDevice);
    }

    /**
     * Applies a route by toggling the speakerphone and Bluetooth SCO. currentDevice and the
     * observer are updated only when the switch succeeded and the device differs from the current
     * one.
     */
    final void setAudioDevice(AudioDevice audioDevice) {
        OrcTrace.logInfo("RtcAudioDeviceManager", "setAudioDevice(device=" + audioDevice + ")");
        boolean result = true;
        switch (audioDevice) {
            case SPEAKER_PHONE:
                // Non-Bluetooth routes first stop SCO, then set the speakerphone: on for
                // SPEAKER_PHONE, off for EARPIECE and WIRED_HEADSET.
                turnOnOffBluetooth(false);
                setSpeakerphoneOn(audioDevice == AudioDevice.SPEAKER_PHONE);
                break;
            case EARPIECE:
                turnOnOffBluetooth(false);
                setSpeakerphoneOn(audioDevice == AudioDevice.SPEAKER_PHONE);
                break;
            case WIRED_HEADSET:
                turnOnOffBluetooth(false);
                setSpeakerphoneOn(false);
                break;
            case BLUETOOTH_HEADSET:
                setSpeakerphoneOn(false);
                // turnOnOffBluetooth(true) returns false only when the standard SCO start throws.
                // On failure this method recurses onto the previous route, or onto the default
                // when none was set. result stays false, so BLUETOOTH_HEADSET is not recorded.
                result = turnOnOffBluetooth(true);
                if (!result) {
                    AudioDevice device = (currentDevice != null) ? currentDevice : defaultDevice;
                    setAudioDevice(device);
                }
                break;
            default:
                Log.e("RtcAudioDeviceManager", "Invalid audio device selection");
        }

        // The new device is recorded before notifying, so the proximity logic and the observer
        // read the updated currentDevice.
        if (result && currentDevice != audioDevice) {
            currentDevice = audioDevice;
            onAudioManagerChangedState();
        }

    }

    void onAudioManagerChangedState() {
        OrcTrace.logDebug("RtcAudioDeviceManager", "onAudioManagerChangedState: devices=" + audioDevices + ", selected=" + currentDevice);
        // Tracking runs only when there is exactly one device besides the always-present speaker.
        // After close() there is no proximity manager.
        if (proximityManager != null) {
            if (audioDevices.size() == 2) {
                proximityManager.startTracking();
            } else {
                proximityManager.stopTracking();
            }
        }

        // The observer is told after proximity tracking has been adjusted. The constructor
        // guarantees it is non-null.
        if (observer != null) {
            observer.onAudioDeviceChanged();
        }

    }

    /**
     * Cancels only the pending SCO connect timeout; queued device retries stay.
     */
    final void removeBluetoothTimer() {
        OrcTrace.logInfo("RtcAudioDeviceManager", "remove bluetooth timer");
        handler.removeCallbacks(bluetoothTimeout);
    }

    /**
     * Posted 6000 ms after an SCO start. If headset audio is still not connected when it fires,
     * SCO is switched off and a pass with event 1 and no delay treats Bluetooth as absent. Audio
     * then moves to wired, the default or the speaker.
     */
    private Runnable bluetoothTimeout = new Runnable() {
        @Override
        public void run() {
            if (!isBluetoothAudioConnected()) {
                OrcTrace.logError("RtcAudioDeviceManager", "Bluetooth connect timeout");
                turnOnOffBluetooth(false);
                updateAudioDeviceState(1, false);
            }
        }
    };

    /**
     * Does nothing unless started is set. Otherwise it tears down in this order: queued callbacks,
     * registered receivers, SCO and the headset proxy, proximity tracking, then the saved mute,
     * speakerphone and mode, and finally audio focus. Clearing started makes a second call return
     * at once.
     */
    public void close() {
        OrcTrace.logInfo("RtcAudioDeviceManager", "close");
        if (!started) {
            return;
        }

        // The timer and any delayed device retry are removed first so neither can reroute audio
        // during or after teardown.
        removeBluetoothTimer();
        handler.removeCallbacksAndMessages(null);
        if (wiredHeadsetRegistered) {
            OrcTrace.logInfo("RtcAudioDeviceManager", "unregister wired headset receiver");
            context.unregisterReceiver(wiredHeadsetReceiver);
            wiredHeadsetRegistered = false;
        }

        wiredHeadsetReceiver = null;
        if (bluetoothReceiverRegistered) {
            OrcTrace.logInfo("RtcAudioDeviceManager", "unregister bluetooth headset  receiver");
            context.unregisterReceiver(bluetoothHeadsetReceiver);
            bluetoothReceiverRegistered = false;
        }

        bluetoothHeadsetReceiver = null;
        // SCO is stopped while the proxy is still held, because turnOnOffBluetooth needs the proxy
        // to see the headset. The proxy is closed afterwards.
        if (bluetoothHeadset != null) {
            turnOnOffBluetooth(false);
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
            bluetoothHeadset = null;
        }

        // Nulling the proximity manager also stops onAudioManagerChangedState from restarting
        // tracking after close.
        if (proximityManager != null) {
            proximityManager.stopTracking();
            proximityManager = null;
        }

        // Restores the values captured in the constructor. The mute and speakerphone setters skip
        // the call when the current value already matches.
        setMicrophoneMute(savedMicrophoneMute);
        setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMode(savedMode);
        OrcTrace.logInfo("RtcAudioDeviceManager", "restore media state[Mode:" + audioModeName(savedMode) +
                ", MicrophoneMute:" + savedMicrophoneMute +
                ", SpeakerphoneOn:" + savedSpeakerphoneOn + "]");
        audioManager.abandonAudioFocus(null);
        started = false;
    }

    /**
     * Switches the fallback between speaker and earpiece and immediately re-evaluates with event
     * 3, so a connected headset still keeps priority over the new default.
     */
    public void setDefaultSpeaker(boolean defaultSpeaker) {
        OrcTrace.logInfo("RtcAudioDeviceManager", "set default audio device speaker :" + defaultSpeaker);
        defaultDeviceSet.set(true);
        if (defaultSpeaker) {
            defaultDevice = AudioDevice.SPEAKER_PHONE;
        } else {
            defaultDevice = AudioDevice.EARPIECE;
        }
        updateAudioDeviceState(3, false);
    }

    /**
     * Compares with the current state first, so an unchanged request makes no AudioManager call.
     * The logged result reads the state back after the change.
     */
    private void setSpeakerphoneOn(boolean on) {
        if (audioManager.isSpeakerphoneOn() == on) {
            OrcTrace.logInfo("RtcAudioDeviceManager", "setSpeakerphoneOn, Speaker is already " + on);
            return;
        }
        audioManager.setSpeakerphoneOn(on);
        OrcTrace.logInfo("RtcAudioDeviceManager", "setSpeakerphoneOn " + on + " ,result -> " + audioManager.isSpeakerphoneOn());
    }

    final void setMicrophoneMute(boolean mute) {
        if(this.audioManager.isMicrophoneMute() == mute) {
            return;
        }
        this.audioManager.setMicrophoneMute(mute);
    }

    /**
     * Checks only the first device the headset proxy lists and caches it in bluetoothDevice.
     * Returns false when there is no proxy or no connected device.
     */
    final boolean isBluetoothAudioConnected() {
        if (bluetoothHeadset == null) {
            OrcTrace.logInfo("RtcAudioDeviceManager", "isBluetoothAudioConnected: -> false (BluetoothHeadset is null)");
            return false;
        } else {
            List deviceList = bluetoothHeadset.getConnectedDevices();
            if (deviceList.isEmpty()) {
                OrcTrace.logInfo("RtcAudioDeviceManager", "isBluetoothAudioConnected: -> false (ConnectedDevices is empty)");
                return false;
            } else {
                bluetoothDevice = (BluetoothDevice) deviceList.get(0);
                boolean isAudioOn = bluetoothHeadset.isAudioConnected(bluetoothDevice);
                OrcTrace.logInfo("RtcAudioDeviceManager", "isBluetoothAudioConnected: " + bluetoothDevice.getName() + " -> isAudioOn = " + isAudioOn);
                return isAudioOn;
            }
        }
    }

    /**
     * Available means the profile proxy exists and lists at least one connected device; SCO audio
     * is not required. The first listed device is cached in bluetoothDevice for the SCO calls.
     */
    private boolean isBluetoothAvailable() {
        boolean isConnected = false;
        if (bluetoothHeadset != null) {
            List deviceList = bluetoothHeadset.getConnectedDevices();
            if (deviceList.size() > 0) {
                bluetoothDevice = (BluetoothDevice) deviceList.get(0);
                isConnected = true;
                OrcTrace.logDebug("RtcAudioDeviceManager", "isBluetoothAvailable  - headset state = " + bluetoothHeadset.getConnectionState(bluetoothDevice));
                OrcTrace.logDebug("RtcAudioDeviceManager", "isBluetoothAvailable  - headset address: " + bluetoothDevice);
                OrcTrace.logDebug("RtcAudioDeviceManager", "isBluetoothAvailable  - isConnected: true");
            } else {
                OrcTrace.logDebug("RtcAudioDeviceManager", "isBluetoothAvailable  - connected devices is empty");
            }
        }

        OrcTrace.logInfo("RtcAudioDeviceManager", "isBluetoothAvailable  -> " + isConnected);
        return isConnected;
    }

    /**
     * Starts or stops Bluetooth SCO for the cached headset. Enable with headset audio down starts
     * SCO and arms the 6000 ms timeout, and enable with audio already up does nothing. Disable
     * with audio up cancels the timeout and stops SCO, and disable with audio down does nothing.
     * With no connected headset, enable only logs and returns true, while disable returns false.
     */
    final boolean turnOnOffBluetooth(boolean enable) {
        boolean result = true;
        if (isBluetoothAvailable()) {
            boolean bluetoothAudioConnected = isBluetoothAudioConnected();
            if (enable) {
                if (!bluetoothAudioConnected) {
                    // Reset on each start, so the stop path later matches whichever start
                    // succeeded here.
                    useStandardSco = false;

                    // prefer the virtual voice call API, fall back to standard SCO
                    if (startScoVirtualCallMethod != null) {
                        try {
                            // Invoked on the bluetoothDevice that isBluetoothAvailable has just
                            // cached.
                            startScoVirtualCallMethod.invoke(bluetoothHeadset, bluetoothDevice);
                            OrcTrace.logInfo("RtcAudioDeviceManager", "start BluetoothSco using virtual voice call");
                        } catch (Exception ex) {
                            OrcTrace.logError("RtcAudioDeviceManager", "start sco using virtual voice call error, fallback!");
                            useStandardSco = true;
                        }
                    } else {
                        useStandardSco = true;
                    }

                    // Standard SCO is used when the hidden method is missing or its call threw.
                    // Only an exception from startBluetoothSco marks the switch as failed.
                    if (useStandardSco) {
                        OrcTrace.logInfo("RtcAudioDeviceManager", "start BluetoothSco");

                        try {
                            audioManager.startBluetoothSco();
                        } catch (Exception ex) {
                            OrcTrace.logInfo("RtcAudioDeviceManager", "start BluetoothSco exception:" + ex.getMessage());
                            result = false;
                        }
                    }

                    // The timer is armed only after a start that did not throw. The audio-state
                    // receiver cancels it once audio connects.
                    if (result) {
                        OrcTrace.logInfo("RtcAudioDeviceManager", "add bluetooth timer");
                        handler.postDelayed(bluetoothTimeout, 6000);
                    }
                }
            } else if (bluetoothAudioConnected) {
                // Cancelling the timer first keeps it from firing a re-evaluation after SCO has
                // been deliberately stopped.
                removeBluetoothTimer();
                if (!useStandardSco) {
                    try {
                        stopScoVirtualCallMethod.invoke(bluetoothHeadset, bluetoothDevice);
                        OrcTrace.logInfo("RtcAudioDeviceManager", "stop BluetoothSco using virtual voice call");
                    } catch (Exception ex) {
                        OrcTrace.logError("RtcAudioDeviceManager", "stop sco using virtual voice call error");
                    }
                } else {
                    OrcTrace.logInfo("RtcAudioDeviceManager", "stop BluetoothSco");

                    try {
                        audioManager.stopBluetoothSco();
                    } catch (Exception ex) {
                        OrcTrace.logInfo("RtcAudioDeviceManager", "stop BluetoothSco exception:" + ex.getMessage());
                        result = false;
                    }
                }
            }
        } else if (enable) {
            OrcTrace.logError("RtcAudioDeviceManager", "Asking to turn on bluetooth, but there is no bluetooth available.");
        } else {
            result = false;
        }

        OrcTrace.logInfo("RtcAudioDeviceManager", "turnOnOffBluetooth " + enable + " result: " + result);
        return result;
    }

    /**
     * audioMode starts at MODE_IN_COMMUNICATION. The listed manufacturer and model pairs get
     * MODE_IN_CALL instead.
     */
    final static class AudioDeviceCompatibility {

        int audioMode = AudioManager.MODE_IN_COMMUNICATION;

        AudioDeviceCompatibility() {
            setParameters();
        }

        /**
         * Decided once at construction from Build.MODEL and Build.MANUFACTURER. Two model strings
         * are compared with equals and the rest ignore case.
         */
        private void setParameters() {
            OrcTrace.logDebug("AudioDeviceCompatibility", "AudioDeviceCompatibility ctor");
            if (Build.MODEL.equalsIgnoreCase("MI 3C") || (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && (Build.MODEL.equalsIgnoreCase("HUAWEI G510-0010") || Build.MODEL.equalsIgnoreCase("HUAWEI A199")) || (Build.MANUFACTURER.equalsIgnoreCase("HTC") && Build.MODEL.equalsIgnoreCase("HTC_D820u")) ||
                    (Build.MANUFACTURER.equalsIgnoreCase("LENOVO") && (Build.MODEL.equalsIgnoreCase("Lenovo S860e") || Build.MODEL.equalsIgnoreCase("Lenovo A750e"))) || (Build.MANUFACTURER.equalsIgnoreCase("YuLong") && Build.MODEL.equals("9070")) ||
                    Build.MODEL.equals("SM701")
                    || Build.MODEL.equalsIgnoreCase("A0001") || Build.MODEL.equalsIgnoreCase("XT1058") || Build.MODEL.equalsIgnoreCase("XT1053") || Build.MODEL.equalsIgnoreCase("XT1060"))) {
                audioMode = AudioManager.MODE_IN_CALL;
            }
        }
    }

    /**
     * Called once per change of currentDevice, from onAudioManagerChangedState.
     */
    public interface AudioDeviceObserver {

        void onAudioDeviceChanged();
    }

    public static enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH_HEADSET;
    }

    /**
     * Drives proximity behaviour in one of two ways. When a proximity screen-off wake lock is
     * supported, it is held while the phone is not flat during a call, and on API 21+ the display
     * turning off or on reports nearness. Otherwise the raw proximity sensor is read and each
     * reading is reported. Orientation changes arrive from OrientationListener.
     */
    private static final class CallProximityManager implements SensorEventListener, OrientationListener.OrientationCallback {
        private PowerManager powerManager;
        private PowerManager.WakeLock proximityWakeLock;
        /**
         * Tracks whether this object holds the wake lock, so that each acquire and release happens
         * once per state change.
         */
        private boolean wakeLockHeld = false;
        SensorManager sensorManager;
        Sensor proximitySensor;
        boolean sensorRegistered = false;
        private int orientation;
        OrientationListener orientationListener;
        boolean orientationTracking = false;
        /**
         * Set on each sensor registration, so the first reading after it is discarded.
         */
        boolean firstSample = true;
        ProximityCallback callback = null;
        /**
         * Passed to release(int) when the phone lies flat. With this flag the screen stays off
         * until the proximity sensor clears.
         */
        private int wakeLockReleaseFlag = PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY;
        /**
         * Hidden PowerManager.WakeLock.release(int), found by reflection. releaseWakeLock falls
         * back to plain release() without it.
         */
        private static Method releaseWakeLockMethod;
        ProximityDisplayListener displayListener;
        /**
         * True on API 21 and above. The display listener then reports proximity, and the wake lock
         * paths stop reporting it themselves.
         */
        private boolean displayListenerEnabled = false;

        CallProximityManager(final Context context, ProximityCallback callback) {
            OrcTrace.logDebug("CallProximityManager", "CallProximityManager ctor");
            this.callback = callback;
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            orientationListener = new OrientationListener(context, this);

            if (SdkVersion.isAtLeast(21)) {
                displayListener =
                    new ProximityDisplayListener((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE));
                displayListenerEnabled = true;
            }

            if (powerManager != null) {
                try {
                    // Reads the hidden proximity screen-off level constant by reflection, then
                    // asks whether this device supports it: isWakeLockLevelSupported on API 17+, a
                    // flag bitmask from getSupportedWakeLockFlags before that. Any reflection
                    // failure leaves proximityWakeLock null.
                    Field proximityField =
                        PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                    int proximityScreenOffWakeLock = (Integer) proximityField.get(null);
                    boolean levelSupported = false;
                    if (SdkVersion.isAtLeast(17)) {
                        Method isWakeLockLevelSupportedMethod =
                            powerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported",
                                new Class[] { Integer.TYPE });
                        levelSupported =
                            ((Boolean) isWakeLockLevelSupportedMethod.invoke(powerManager, new Object[]{
                                proximityScreenOffWakeLock
                            })).booleanValue();
                        OrcTrace.logDebug("CallProximityManager",
                            "Use 4.2 detection way for proximity sensor detection. Result is "
                                + levelSupported);
                    } else {
                        Method getSupportedFlagsMethod =
                            powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags",
                                new Class[0]);
                        int supportedFlags =
                            ((Integer) getSupportedFlagsMethod.invoke(powerManager, new Object[0])).intValue();
                        OrcTrace.logDebug("CallProximityManager", "Proximity flags supported : "
                            + supportedFlags);
                        // A nonzero AND means the level's bit is among the supported flags, so the
                        // lock is created. A zero result leaves the sensor path in use.
                        levelSupported = (supportedFlags & proximityScreenOffWakeLock) != 0;
                    }

                    if (levelSupported) {
                        OrcTrace.logDebug("CallProximityManager", "We can use native screen locker !!");
                        proximityWakeLock =
                            powerManager.newWakeLock(proximityScreenOffWakeLock,
                                "com.netease.nrtc.CallProximity");
                        // The lock is not reference counted, so a single release drops it however
                        // many acquires came before.
                        proximityWakeLock.setReferenceCounted(false);
                    }
                } catch (Exception lExc) {
                    OrcTrace.logInfo("CallProximityManager",
                        "Impossible to get power manager supported wake lock flags ");
                }

                // Looked up once and kept in a static field for all later instances.
                if (releaseWakeLockMethod == null) {
                    try {
                        releaseWakeLockMethod =
                            proximityWakeLock.getClass().getDeclaredMethod("release", new Class[] { Integer.TYPE });
                    } catch (Exception releaseLookupError) {
                        OrcTrace.logInfo("CallProximityManager",
                            "Impossible to get power manager release with it");
                    }
                }
            }

            // The raw sensor is used only without the wake lock.
            if (proximityWakeLock == null) {
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }
        }

        /**
         * Near means a reading in [0, 5) that is also below the sensor's maximum range. Example:
         * with max range 5.0, a reading of 0.0 is near and 5.0 is far. With max range 1.0, a
         * reading of 3.0 is far.
         */
        private static boolean inRange(float distanceFromProximitySensor, float maxDistance) {
            if (distanceFromProximitySensor >= 0.0F && distanceFromProximitySensor < 5.0F) {
                if (distanceFromProximitySensor < maxDistance) {
                    return true;
                }
            }

            return false;
        }

        /**
         * The sensor and the orientation listener register only when they are not already active,
         * so repeated calls from onAudioManagerChangedState add no duplicate registrations.
         */
        void startTracking() {
            OrcTrace.logInfo("CallProximityManager", "start tracking");
            if (proximitySensor != null && !sensorRegistered) {
                firstSample = true;
                Log.d("CallProximityManager", "Register sensor");
                sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                sensorRegistered = true;
            }

            if (!orientationTracking) {
                orientationListener.setListening(true);
                orientationTracking = true;
            }

            if (displayListener != null) {
                displayListener.start();
            }
        }

        /**
         * Undoes startTracking and releases the wake lock with flags 0, so the screen can come
         * back immediately instead of waiting for the proximity sensor to clear.
         */
        void stopTracking() {
            OrcTrace.logInfo("CallProximityManager", "stop tracking");
            if (proximitySensor != null && sensorRegistered) {
                sensorRegistered = false;
                sensorManager.unregisterListener(this);
                OrcTrace.logDebug("CallProximityManager", "Unregister to sensor is done !!!");
            }

            if (orientationTracking) {
                orientationListener.setListening(false);
                orientationTracking = false;
            }

            releaseWakeLock(0);
            if (displayListener != null) {
                displayListener.stop();
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * Readings are reported only while registered and after the first sample. Near is reported
         * only during an active call; every other reading reports far.
         */
        public void onSensorChanged(SensorEvent event) {
            if (sensorRegistered && !firstSample) {
                float distanceFromProximitySensor = event.values[0];
                boolean isNear = inRange(distanceFromProximitySensor, event.sensor.getMaximumRange());
                OrcTrace.logDebug("CallProximityManager", "Distance is now " + distanceFromProximitySensor);
                boolean isCallActive = false;
                if (callback != null) {
                    isCallActive = callback.isCallActive();
                }

                if (isCallActive && isNear) {
                    if (callback != null) {
                        callback.onProximityChanged(true);
                    }
                } else {
                    if (callback != null) {
                        callback.onProximityChanged(false);
                    }
                }
            }

            // The first event after registration only clears firstSample and is never reported.
            if (firstSample) {
                firstSample = false;
            }
        }

        /**
         * Releases a held wake lock, preferring release(flags) through reflection and falling back
         * to release(), which ignores the flags. Below API 21 it then reports far to the callback,
         * whether or not a lock was held.
         */
        private void releaseWakeLock(int flags) {
            if (proximityWakeLock != null && wakeLockHeld) {
                boolean released = false;
                if (releaseWakeLockMethod != null) {
                    try {
                        releaseWakeLockMethod.invoke(proximityWakeLock, flags);
                        released = true;
                    } catch (Exception releaseNewError) {
                        OrcTrace.logInfo("CallProximityManager",
                            "Error calling new release method " + releaseNewError);
                    }
                }

                if (!released) {
                    proximityWakeLock.release();
                }

                wakeLockHeld = false;
            }

            if (callback != null && !displayListenerEnabled) {
                callback.onProximityChanged(false);
            }
        }

        @Override
        public void onOrientationChanged(int orientation) {
            this.orientation = orientation;
            // 2 is the flat value from OrientationListener, 1 is upright, and 0 means nothing
            // committed yet.
            boolean isHorizontal = this.orientation == 2;
            boolean isCallActive = false;
            if (callback != null) {
                isCallActive = callback.isCallActive();
            }
            OrcTrace.logDebug("CallProximityManager", "Horizontal : " + isHorizontal
                + " and activate for calls " + isCallActive);
            // During a call with the phone not flat, the wake lock is acquired so the hardware
            // turns the screen off when near; below API 21 this also reports near directly.
            // Example: with the call active, orientation 1 acquires the lock. Orientation 2
            // releases it with the wait flag.
            if (isCallActive && !isHorizontal) {
                if (proximityWakeLock != null && !wakeLockHeld) {
                    proximityWakeLock.acquire();
                    wakeLockHeld = true;
                }
                if (callback != null && !displayListenerEnabled) {
                    callback.onProximityChanged(true);
                }
            } else {
                // The release flag is passed only when the device is flat; otherwise 0 is passed.
                releaseWakeLock(
                        isHorizontal ? wakeLockReleaseFlag : 0);
            }
        }

        /**
         * Reports nearness from the default display turning off or on, which the proximity wake
         * lock causes. Orientation listening is paused while the screen is off.
         */
        @TargetApi(21)
        final class ProximityDisplayListener
                implements DisplayManager.DisplayListener {
            DisplayManager displayManager;
            private boolean displayOn = true;

            ProximityDisplayListener(DisplayManager displayManager) {
                OrcTrace.logDebug("CallProximityManager", "ProximityDisplayListener ctor");
                this.displayManager = displayManager;
            }

            /**
             * A null handler makes the callbacks arrive on the calling thread's looper.
             */
            public void start() {
                displayManager.registerDisplayListener(this, null);
            }

            public void stop() {
                displayManager.unregisterDisplayListener(this);
            }

            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                if (displayId == Display.DEFAULT_DISPLAY) {
                    Display display = this.displayManager.getDisplay(displayId);
                    // Any state other than STATE_OFF counts as on. Only a change from the last
                    // value seen is acted on.
                    boolean isDisplayOn = display.getState() != Display.STATE_OFF;
                    if (isDisplayOn != this.displayOn) {
                        this.displayOn = isDisplayOn;

                        OrcTrace.logInfo("CallProximityManager", "isDisplayOn: " + isDisplayOn);

                        // Orientation listening stops while the screen is off and resumes, with
                        // its state reset, when the screen turns back on.
                        orientationListener.setListening(isDisplayOn);

                        // Screen off is reported as near and screen on as far.
                        if (callback != null) {
                            callback.onProximityChanged(!isDisplayOn);
                        }
                    }
                }
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }
        }

        interface ProximityCallback {

            boolean isCallActive();

            void onProximityChanged(boolean isNear);
        }
    }

    /**
     * Turns accelerometer samples into a debounced orientation: 2 when the phone lies roughly
     * flat, 1 when tilted past 50 degrees. A candidate becomes current only after it persists for
     * 100 ms (to 1) or 500 ms (to 2), and then the callback is told.
     */
    private static final class OrientationListener {
        /**
         * orientation is the committed value and pendingOrientation the candidate waiting on the
         * handler; 0 in either means none.
         */
        int orientation;
        int pendingOrientation;
        private Sensor accelerometer;
        private SensorManager sensorManager;
        OrientationCallback callback;

        SensorEventListener sensorListener = new SensorEventListener() {

            public void onSensorChanged(SensorEvent event) {
                double x = event.values[0];
                double y = event.values[1];
                double z = event.values[2];
                // The tilt is the angle between gravity and the screen normal: atan2 of the
                // in-plane magnitude over z. Example: x=0.5, y=0.5, z=9.8 gives about 4 degrees,
                // so 2 (flat). x=0.3, y=9.7, z=1.0 gives about 84 degrees, so 1 (upright).
                double magnitude = Math.sqrt(x * x + y * y);
                // Samples with any axis exactly zero are dropped.
                if (x != 0.0D && y != 0.0D && z != 0.0D) {
                    double angle = Math.atan2(magnitude, z);
                    final int ROTATION_THRESHOLD = 50;
                    double angleDeg = angle * 180.0D / Math.PI;
                    int newOrientation = angleDeg > ROTATION_THRESHOLD ? 1 : 2;
                    synchronized (OrientationListener.this) {
                        // A repeat of the pending candidate keeps its timer running; only a
                        // different value restarts the debounce.
                        if (pendingOrientation == newOrientation) {
                            return;
                        }

                        handler.removeMessages(1234);
                        // If the candidate differs from the committed orientation, a new delayed
                        // message is queued. If it matches, the pending change is cancelled and
                        // pendingOrientation is cleared.
                        if (orientation != newOrientation) {
                            pendingOrientation = newOrientation;
                            Message message = handler.obtainMessage(1234);
                            // delayMS is divided by 1000 before sending: 100000 / 1000 = 100 ms
                            // for upright, 500000 / 1000 = 500 ms for flat.
                            long delayMS =
                                    pendingOrientation == 1 ? 100000L : 500000L;
                            handler.sendMessageDelayed(message, delayMS / 1000L);
                        } else {
                            pendingOrientation = 0;
                        }

                    }
                }
            }

            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        /**
         * The no-argument Handler constructor that OrientationHandler relies on binds to the
         * looper of the thread constructing this listener.
         */
        Handler handler = new OrientationHandler(this);

        OrientationListener(Context context, OrientationCallback callback) {
            OrcTrace.logDebug("AccelerometerListener", "AccelerometerListener ctor");
            this.callback = callback;
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        /**
         * Enabling resets both orientations to 0, so the next stable reading is always delivered.
         * Disabling also drops any queued commit.
         */
        final public void setListening(boolean enable) {
            OrcTrace.logDebug("AccelerometerListener", "enable(" + enable + ")");
            synchronized (this) {
                if (enable) {
                    orientation = 0;
                    pendingOrientation = 0;
                    sensorManager.registerListener(sensorListener, accelerometer,
                            SensorManager.SENSOR_DELAY_NORMAL);
                } else {
                    sensorManager.unregisterListener(sensorListener);
                    handler.removeMessages(1234);
                }
            }
        }

        /**
         * Holds its owner weakly, so a queued message does not keep the listener reachable. A
         * message that arrives after the owner is collected is ignored.
         */
        private static final class OrientationHandler extends Handler {
            WeakReference ownerRef;

            final Object lock = new Object();

            OrientationHandler(OrientationListener owner) {
                ownerRef = new WeakReference(owner);
            }

            @Override
            public void handleMessage(Message msg) {
                OrientationListener owner = (OrientationListener) ownerRef.get();
                if (owner == null) {
                    return;
                }

                switch (msg.what) {
                case 1234:
                    synchronized (lock) {
                        // Commits the candidate and reports it to the callback given to the
                        // listener's constructor.
                        owner.orientation = owner.pendingOrientation;
                        OrcTrace.logDebug("AccelerometerListener", "orientation: " +
                            (owner.orientation == 2 ? "horizontal" : (owner.orientation ==
                                1 ? "vertical" : "unknown")));
                        owner.callback.onOrientationChanged(owner.orientation);
                    }
                    break;
                default:
                }
            }
        }

        interface OrientationCallback {

            void onOrientationChanged(int orientation);
        }
    }

    /**
     * Label for logging AudioManager modes; any other value logs as Unknown followed by its
     * number.
     */
    static String audioModeName(int audioMode) {
        switch (audioMode) {
            case AudioManager.MODE_INVALID: return "MODE_INVALID";
            case AudioManager.MODE_NORMAL: return "MODE_NORMAL";
            case AudioManager.MODE_RINGTONE: return "MODE_RINGTONE";
            case AudioManager.MODE_IN_CALL: return "MODE_IN_CALL";
            case AudioManager.MODE_IN_COMMUNICATION: return "MODE_IN_COMMUNICATION";
            case AudioManager.MODE_CURRENT: return "MODE_CURRENT";
        }
        return "Unknown:" + audioMode;
    }
}
