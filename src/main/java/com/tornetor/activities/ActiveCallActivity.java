/*
 * Runs the in-call screen for a call held by the telephony service. onCreate reads speaker, mute
 * and ended flags from the launching intent, finds the views and sensors, and places the main
 * fragment. Once the service connects, its timer base and a listener are installed; the listener
 * updates the flags, rebinds the toggles, and finishes the screen on end states. Buttons swap the
 * single fragment in mFragment among main, keypad and transfer views, and the proximity sensor
 * blanks the screen and detaches the button handlers while near. Leaving before the call ends
 * posts an ongoing notification that reopens this screen with the same state.
 */
package com.tornetor.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentTransaction;

import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.fragments.ActiveCallCallTransferFragment;
import com.tornetor.fragments.ActiveCallKeypadFragment;
import com.tornetor.fragments.ActiveCallMainFragment;
import com.tornetor.fragments.BaseActiveCallFragment;
import com.tornetor.telephony.TelephonyService;
import com.tornetor.telephony.TelephonyServiceListener;
import com.tornetor.telephony.TelephonyUtils;
import com.tornetor.util.AndroidUtils;
import com.tornetor.util.Format;
import com.tornetor.util.PhoneNumberUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ActiveCallActivity extends BaseCallActivity implements
    SensorEventListener {

  public static final String TAG = "ActiveCallActivity";

  public static final String NUMBER = "ActiveCallActivityNumber";

  public static final String TARGET_NUMBER = "TargetNumber";

  /**
   * Grows with every sendDigits call and is only set back to empty when a new instance is created,
   * so it holds all digits sent during this screen's life.
   */
  private String mEnteredDigits = "";

  /**
   * Set true once the call is known to be over; onPause reads it to decide whether to post the
   * ongoing-call notification.
   */
  private boolean mCallEnded = false;

  private boolean mUseSpeakerphone = false;

  private boolean mIsMuted = false;

  private Set mRecorderNumbers;

  /**
   * The fragment currently placed in R.id.fragment. It is replaced by each show method, and
   * bindData and the proximity callbacks read it, so showMain in onCreate must run before any of
   * them.
   */
  private BaseActiveCallFragment mFragment;

  private CallStateListener mCallStateListener;

  private View mDialerButton;

  private View mSpeakerButton;

  private View mMuteButton;

  private View mCallTransferButton;

  private View mBlackout;

  private SensorManager mSensorManager;

  private Sensor mProximity;

  private Intent mIntent;

  /**
   * Target number from the launching intent; it stays null when TARGET_NUMBER is absent. onPause
   * puts it into the notification and its reopen intent.
   */
  public String mLastNumber;

  private TelephonyManager mTelephonyManager;

  private AudioManager mAudioManager;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // These extras match the ones onPause puts on the notification intent, so a screen reopened
    // from the notification resumes the same speaker, mute and ended flags; missing extras read as
    // false.
    mIntent = this.getIntent();
    if (mIntent.hasExtra(TARGET_NUMBER)) {
      mLastNumber = mIntent.getStringExtra(TARGET_NUMBER);
    }
    mUseSpeakerphone = mIntent.getBooleanExtra("useSpeakerphone", false);
    mIsMuted = mIntent.getBooleanExtra("isMuted", false);
    mCallEnded = mIntent.getBooleanExtra("callEnded", false);

    mRecorderNumbers = new HashSet();
    mRecorderNumbers.add(PhoneNumberUtils.normalize(userProfile
        .getTorneTorNumber()));
    mRecorderNumbers.add(appInfo.getAutoAttendantNumber());

    this.mCallStateListener = new CallStateListener();

    // The call-state listener is registered only with READ_PHONE_STATE granted; otherwise
    // mTelephonyManager stays null and onDestroy skips unregistering.
    if (AndroidUtils.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
      this.mTelephonyManager = (TelephonyManager) this
          .getSystemService(Context.TELEPHONY_SERVICE);
      this.mTelephonyManager.listen(this.mCallStateListener,
          PhoneStateListener.LISTEN_CALL_STATE);
    }

    this.mAudioManager = (AudioManager) this
        .getSystemService(Context.AUDIO_SERVICE);

    // Lets the call screen show over the lock screen.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

    setContentView(R.layout.activity_active_call);
    logger.logE(TAG, "ActiveCallActivity onCreate called");

    mDialerButton = findViewById(R.id.dialer);
    mSpeakerButton = findViewById(R.id.speaker);
    mMuteButton = findViewById(R.id.mute);
    mCallTransferButton = findViewById(R.id.call_transfer);
    mBlackout = findViewById(R.id.blackout);

    mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    // Sets mFragment before anything that dereferences it can run.
    showMain();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The service may not be bound yet when resuming; onTelephonyServiceConnected repeats the same
    // ended check once it is.
    if (telephonyService != null) {
      if (!telephonyService.hasActiveCall()) {
        mCallEnded = true;
        finish();
      }
    }
    if (this.getResources().getBoolean(R.bool.isDualPaneLayout))
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    // Subscribed on each resume and removed in onPause, so only one receiver is active while
    // visible.
    on("UserProfile.UPDATE", new Events.Receiver() {
      @Override
      public void onReceive(JSONObject data) {
        refresh();
      }
    });
    // Paired with unregisterListener in onPause, so the sensor only reports while the screen is in
    // front.
    mSensorManager.registerListener(this, mProximity,
        SensorManager.SENSOR_DELAY_NORMAL);
    // Clears the ongoing-call notification that onPause posted, since the screen is visible again.
    TelephonyUtils.cancelNotification(TelephonyUtils.NOTIFICATION_ACTIVE);
    refresh();
  }

  @Override
  protected void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // Read back by onRestoreInstanceState under the same keys.
    bundle.putBoolean("callEnded", mCallEnded);
    bundle.putBoolean("useSpeakerphone", mUseSpeakerphone);
    bundle.putBoolean("isMuted", mIsMuted);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    mCallEnded = savedInstanceState.getBoolean("callEnded");
    mUseSpeakerphone = savedInstanceState.getBoolean("useSpeakerphone");
    mIsMuted = savedInstanceState.getBoolean("isMuted");
  }

  @Override
  protected void onTelephonyServiceConnected() {
    // finish only schedules closing; the timer and listener setup below still run.
    if (!telephonyService.hasActiveCall()) {
      mCallEnded = true;

      finish();
    }

    // Rebasing on the service's start time makes the timer count from when the call began rather
    // than from when this screen was created.
    if (mFragment.mTimer != null) {
      mFragment.mTimer.stop();
      mFragment.mTimer.setBase(telephonyService.getStartTime());

      mFragment.mTimer.start();
    }

    telephonyService.addListener(new TelephonyServiceListener() {
      @Override
      public void onMuteToggle(boolean isMuted) {
        mIsMuted = isMuted;
        bindData();
      }

      @Override
      public void onSpeakerphoneToggled(boolean onSpeakerphone) {
        mUseSpeakerphone = onSpeakerphone;
        bindData();
      }

      @Override
      public void onConversationStateChanged(int state) {
        // States 0 and 1060 mark the call ended before finishing, so onPause posts no
        // notification; every other state is ignored.
        switch (state) {
        case 0:
        case 1060:
          mCallEnded = true;
          finish();
          break;
        default:
          break;
        }
      }

      @Override
      public void onTelephonyError(String message) {
        // The entitlements error opens the upgrade prompt; any other message is shown as a short
        // toast.
        if (message.equals("TelephonyUtils.ENTITLEMENTS_ERROR")) {
          showUpgrade(getString(R.string.upgrade_over_minutes));
        } else {
          Toast.makeText(ActiveCallActivity.this, message, Toast.LENGTH_SHORT)
              .show();
        }
      }

      @Override
      public void onCallDetailsUpdated(Map details) {
      }

      @Override
      public void onConversationStatisticsUpdated(Map statistics) {
      }

      @Override
      public void onAccountRegistrationChanged(boolean isRegistered) {
      }
    });
    // Attaches the button click handlers; onCreate attaches none, so the buttons respond only
    // after the service connects or the proximity sensor reports far.
    this.enableButtons();
    telephonyService.refreshCallStats();
  }

  @SuppressLint("NewApi")
  @Override
  protected void onPause() {
    off("UserProfile.UPDATE");
    off("WebSocketService.VOIP_ACTIVITY");

    mSensorManager.unregisterListener(this);

    // Only a finishing screen gives up its listener: one that comes back keeps seeing the call.
    if (telephonyService != null && isFinishing()) {
      // Reached only when the screen is finishing and a service is bound.
      telephonyService.removeListener();
    }

    if (this.getResources().getBoolean(R.bool.isDualPaneLayout))
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    // Reached when the screen leaves while the call is still live, for example when the user
    // switches apps.
    if (false == mCallEnded) {
      // REORDER_TO_FRONT brings an existing instance forward instead of stacking another; the
      // extras restore the flags in onCreate if a new one is made.
      Intent intent = new Intent(this, ActiveCallActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      intent.putExtra(TARGET_NUMBER, PhoneNumberUtils.normalize(mLastNumber));
      intent.putExtra("useSpeakerphone", mUseSpeakerphone);
      intent.putExtra("isMuted", mIsMuted);
      intent.putExtra("callEnded", mCallEnded);
      // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the extras carry the latest
      // speaker and mute state.
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
          PendingIntent.FLAG_CANCEL_CURRENT);
      NotificationManager notificationManager = (NotificationManager) Application
          .getContext().getSystemService(Context.NOTIFICATION_SERVICE);
      Notification notification;

      NotificationCompat.Builder builder = new NotificationCompat.Builder(
          application, "default_channel");
      builder.setContentTitle(Format.phoneNumber(Format.phoneNumber(mLastNumber)))
        .setContentText("Ongoing Call")
          .setSmallIcon(R.drawable.ic_ongoing_call_notification)
          .setOngoing(true)
          .setContentIntent(pendingIntent);

      notification = builder.build();

      // From Android O a notification needs its channel to exist; creating a channel that already
      // exists leaves it as it is.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        NotificationChannel channel;

        channel = new NotificationChannel(
            "default_channel", "Ongoing call",
            NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);
      }

      TelephonyUtils.notifyActive(notification);
    }

    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Stops call-state callbacks, but only if the listener was registered in onCreate.
    if (this.mTelephonyManager != null) {
      this.mTelephonyManager.listen(this.mCallStateListener,
          PhoneStateListener.LISTEN_NONE);
    }
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Volume keys adjust the voice-call stream and show the system volume UI; other keys are
    // reported as unhandled.
    switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_UP:
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
            AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        return true;

      case KeyEvent.KEYCODE_VOLUME_DOWN:
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
            AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        return true;

      default:
        return false;
    }
  }

  public void refresh() {
    bindData();
  }

  /**
   * Posted with runOnUiThread so that service listener callbacks, whatever thread they run on, can
   * call it. Each toggle is highlighted from the current fragment type or flag, then the fragment
   * rebinds itself.
   */
  public void bindData() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mDialerButton
            .setBackgroundResource((mFragment instanceof ActiveCallKeypadFragment) ? R.drawable.bg_toggle_on
                : R.drawable.bg_toggle_off);
        mSpeakerButton
            .setBackgroundResource(mUseSpeakerphone ? R.drawable.bg_toggle_on
                : R.drawable.bg_toggle_off);
        mMuteButton
            .setBackgroundResource(mIsMuted ? R.drawable.bg_toggle_on
                : R.drawable.bg_toggle_off);
        mCallTransferButton
            .setBackgroundResource((mFragment instanceof ActiveCallCallTransferFragment) ? R.drawable.bg_toggle_on
                : R.drawable.bg_toggle_off);
        mFragment.bindData();
      }
    });
  }

  /**
   * Toggles between keypad and main: from the transfer or main view a tap opens the keypad, and
   * from the keypad it returns to main.
   */
  public void onClickDialer() {
    if (mFragment instanceof ActiveCallKeypadFragment) {
      showMain();
    } else {
      showKeypad();
    }
    bindData();
  }

  /**
   * Only asks the service to flip the speaker; mUseSpeakerphone changes when onSpeakerphoneToggled
   * calls back, so this bindData still shows the previous state.
   */
  public void onClickSpeaker() {
    if (telephonyService != null)
      telephonyService.setSpeakerphone(!mUseSpeakerphone);
    bindData();
  }

  /**
   * Same pattern as the speaker: mIsMuted is updated by onMuteToggle, not here.
   */
  public void onClickMute() {
    if (telephonyService != null)
      telephonyService.setMicMute(!mIsMuted);
    bindData();
  }

  public void onClickCallTransfer() {
    if (mFragment instanceof ActiveCallCallTransferFragment) {
      showMain();
    } else {
      showCallTransfer();
    }
    bindData();
  }

  /**
   * mCallEnded is set before asking the service, so the following onPause posts no notification.
   * Without a bound service nothing happens.
   */
  public void endCall() {
    logger.logD(TAG, "Trying to end call");
    if (null != telephonyService) {
      logger.logD(TAG, "Found TelephonyService to end call");
      mCallEnded = true;
      telephonyService.endCall();
    }
  }

  public String getEnteredDigits() {
    return mEnteredDigits;
  }

  public AudioManager getAudioManager() {
    return mAudioManager;
  }

  /**
   * The tone played is looked up from the digits passed in this call, not from the whole
   * accumulated string.
   */
  public void sendDigits(String digits) {
    mEnteredDigits += digits;

    if (telephonyService != null) {
      telephonyService.playDTMFTone(TelephonyUtils.dtmfToneLookup(digits));
    }
    bindData();
  }

  /**
   * Each show method builds a fresh fragment and replaces the one in R.id.fragment without
   * animation.
   */
  public void showMain() {
    mFragment = new ActiveCallMainFragment();
    getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE)
        .replace(R.id.fragment, mFragment).commit();
  }

  public void showKeypad() {
    mFragment = new ActiveCallKeypadFragment();
    getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE)
        .replace(R.id.fragment, mFragment).commit();
  }

  public void showCallTransfer() {
    // With a loaded profile that has no enterprise id, an error is shown and mFragment is left
    // unchanged; with no profile, the transfer view opens.
    if (userProfile != null && userProfile.getEnterpriseId() == null) {
      showError(getString(R.string.active_call_transfer_error_title),
          getString(R.string.active_call_transfer_error_content), userSettings);
      return;
    }

    mFragment = new ActiveCallCallTransferFragment();
    getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE)
        .replace(R.id.fragment, mFragment).commit();
  }

  public void transferCall(String number) {
    // The loading indicator is shown here but not dismissed by this method.
    showLoading("Transferring");
    if (telephonyService != null) {
      telephonyService.transferTo(number);
    } else {
      logger.logW(TAG, "telephonyService null on transfer");
    }
  }

  // Puts the app call on hold while a regular phone call is off-hook.
  private class CallStateListener extends PhoneStateListener {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      // IDLE releases the hold and OFFHOOK applies it; RINGING leaves the call as it is.
      switch (state) {
      case TelephonyManager.CALL_STATE_IDLE:
        if (telephonyService != null)
          telephonyService.setHold(false);
        break;
      case TelephonyManager.CALL_STATE_OFFHOOK:
        if (telephonyService != null)
          telephonyService.setHold(true);
        break;
      }
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // values[0] is the proximity distance in centimetres.
    float distance = event.values[0];
    logger.logD(TAG, "Sensor Distance is: " + distance + "cm");

    // Anything below the sensor's maximum range counts as near. For example, with a 5 cm maximum a
    // reading of 0 blanks the screen, and a reading of 5 restores it.
    if (distance < mProximity.getMaximumRange()) {
      // Buttons lose their handlers while near, so face contact cannot press them.
      disableButtons();
      mFragment.proximityNear();
      // Keeps the screen on but fullscreen, ignores cheek presses, shows the blackout view and
      // forces the backlight off.
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
      lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
      lp.flags |= WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        mBlackout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
      }
      mBlackout.setVisibility(View.VISIBLE);
      lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
      getWindow().setAttributes(lp);
    } else {
      enableButtons();
      mFragment.proximityFar();
      // Undoes each near-state change: flags cleared, blackout hidden, brightness handed back to
      // the system.
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      lp.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
      lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
      lp.flags &= ~WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        mBlackout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      }
      mBlackout.setVisibility(View.INVISIBLE);
      lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
      getWindow().setAttributes(lp);
    }
  }

  public TelephonyService getTelephonyService() {
    return telephonyService;
  }

  /**
   * A tap runs the matching onClick method and a long press shows the button's name as a toast.
   */
  private void enableButtons() {
    mDialerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickDialer();
      }
    });
    mDialerButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Toast.makeText(ActiveCallActivity.this, "Keypad",
            Toast.LENGTH_SHORT).show();
        return true;
      }
    });

    mSpeakerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickSpeaker();
      }
    });
    mSpeakerButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Toast.makeText(ActiveCallActivity.this, "Speaker",
            Toast.LENGTH_SHORT).show();
        return true;
      }
    });

    mMuteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickMute();
      }
    });
    mMuteButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Toast.makeText(ActiveCallActivity.this, "Mute Myself",
            Toast.LENGTH_SHORT).show();
        return true;
      }
    });

    mCallTransferButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickCallTransfer();
      }
    });
    mCallTransferButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Toast.makeText(ActiveCallActivity.this, "Call Transfer",
            Toast.LENGTH_SHORT).show();
        return true;
      }
    });
  }

  /**
   * Removes both tap and long-press handlers from all four buttons; enableButtons puts them back.
   */
  private void disableButtons() {
    mDialerButton.setOnClickListener(null);
    mDialerButton.setOnLongClickListener(null);

    mSpeakerButton.setOnClickListener(null);
    mSpeakerButton.setOnLongClickListener(null);

    mMuteButton.setOnClickListener(null);
    mMuteButton.setOnLongClickListener(null);

    mCallTransferButton.setOnClickListener(null);
    mCallTransferButton.setOnLongClickListener(null);
  }
}
