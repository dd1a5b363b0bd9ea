/*
 * Drives the welcome screen's join buttons from the client's connection state, whose values 1 to 4
 * are handled in onStateChanged. subscribeToState listens for changes and also replays the current
 * value, and onResume replays it again, so the screen catches up after a pause. onStateChanged
 * dereferences the buttons built in onLayoutReady, so it needs that layout pass to have run first.
 * A join click connects or disconnects, requesting Bluetooth scan permission first when it is
 * missing, while timed prompts in state 2 show a Wi-Fi hint and an enable-Bluetooth dialog. Otto
 * lobby and table messages then either wait for a table or open the lobby or player fragment.
 */
package app.lobby;

import android.Manifest;
import android.content.pm.PackageManager;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dralerix.client.protocol.AddedTable;
import com.dralerix.client.protocol.JoinTable;
import com.dralerix.client.protocol.JoinedLobby;
import com.dralerix.client.protocol.JoinedTable;
import com.galvaro.R;
import com.galvaro.views.InterceptTouchRelativeLayout;

import com.squareup.otto.Subscribe;
import app.client.BotClient;
import app.client.PokerClient;
import app.client.TableClient;
import bluetooth.scan.DeviceScanner;
import observable.ValueObserver;
import subscription.Subscription;
import ui.Animations;

import java.util.Objects;

public class WelcomeFragment extends PlayerFragment {

  /**
   * Returned by getClient as this fragment's table client; onLayoutReady deals its first hand.
   */
  public final BotClient botClient = new BotClient();
  public JoinButton connectingButton;
  public JoinButton searchingButton;
  /**
   * True from state 1 until state 4; while set, taps on the screen disconnect instead of passing
   * through.
   */
  public boolean inMove;
  /**
   * Negative offset derived in onLayoutReady from the join button's height; JoinButton
   * constructors read it, so it must be set before they are built.
   */
  public float slideDistance;
  public JoinButton joinButton;
  public ObjectAnimator shakeAnimator;
  /**
   * Set when the lobby arrived empty; the next AddedTable joins that table and clears the flag, so
   * only one join is sent.
   */
  public boolean awaitingTable;
  public AlertDialog bluetoothDialog = null;
  /**
   * Holds the delayed prompts posted in state 2; they are removed in onPause() and when state 4
   * arrives.
   */
  public final Handler promptHandler = new Handler();
  /**
   * Posted 5 s into state 2; chooses the hint by Bluetooth LE support and whether Bluetooth is on,
   * then fades in the text that onCreateView made transparent.
   */
  public final Runnable wifiInfoRunnable = new Runnable() {
    @Override
    public void run() {
      TextView textView = getView().findViewById(R.id.same_wifi_info_message_text_view);
      if (!DeviceScanner.getInstance().hasBluetoothLe()) {
        textView.setText(R.string.connection_info_on_background_enable_wifi_no_bluetooth);
      } else {
        if (DeviceScanner.getInstance().isBluetoothEnabled()) {
          textView.setText(R.string.connection_info_on_background_enable_bluetooth_on_board);
        } else {
          textView.setText(R.string.connection_info_on_background_enable_wifi);
        }
      }

      textView.animate().alpha(1.0f);
    }
  };

  /**
   * Posted 10 s into state 2; shows the enable dialog only when none is already showing and the
   * device has Bluetooth LE that is switched off.
   */
  public final Runnable bluetoothPromptRunnable = new Runnable() {
    @Override
    public void run() {
      if (bluetoothDialog == null || !bluetoothDialog.isShowing()) {
        if (DeviceScanner.getInstance().hasBluetoothLe() && !DeviceScanner.getInstance().isBluetoothEnabled()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
          builder.setTitle(R.string.enable_bluetooth_title);
          builder.setMessage(getString(R.string.enable_bluetooth_message));
          builder.setNegativeButton(R.string.enable_bluetooth_button_no_thanks, null);
          builder.setPositiveButton(R.string.enable_bluetooth_button_do_enable,
                  new BluetoothPermissionClickListener(WelcomeFragment.this));
          bluetoothDialog = builder.show();
        }
      }
    }
  };

  /**
   * Always false before Android 12 (API S), whatever was granted, so on older releases the join
   * click always goes through requestBluetoothScanPermission.
   */
  public static boolean hasBluetoothScanPermission(WelcomeFragment fragment) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * The outcome arrives in onRequestPermissionsResult with the same request code.
   */
  public static void requestBluetoothScanPermission(WelcomeFragment fragment, int requestCode) {
    String[] permissions = {Manifest.permission.BLUETOOTH_SCAN};
    fragment.requestPermissions(permissions, requestCode);
  }

  /**
   * The subscription joins subscriptionGroup, and the current value is applied at once so the
   * screen matches the state without waiting for a change.
   */
  private void subscribeToState() {
    Subscription sub = getGameController().connectionState.subscribe(new ValueObserver() {
      @Override
      public void onChanged(Object o) {
        Integer arg = (Integer) o;
        onStateChanged(arg);
      }
    });
    subscriptionGroup.add(sub);
    onStateChanged(getGameController().connectionState.value);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    InterceptTouchRelativeLayout layout =
            (InterceptTouchRelativeLayout) inflater.inflate(R.layout.welcome, container, false);
    // Starts fully transparent; wifiInfoRunnable fades it in and state 4 fades it out.
    TextView message_text_view = layout.findViewById(R.id.same_wifi_info_message_text_view);
    message_text_view.setAlpha(0.0f);
    return layout;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pending prompts are dropped so they cannot run while paused; onResume replays the state,
    // which posts them again if still in state 2.
    promptHandler.removeCallbacks(wifiInfoRunnable);
    promptHandler.removeCallbacks(bluetoothPromptRunnable);
    hideBluetoothDialog();
  }

  /**
   * Callers in onResume and onViewCreated check this for null before using it.
   */
  public PokerClient getGameController() {
    return getMainActivity().client;
  }

  /**
   * Empty override, so the welcome screen never enters immersive mode.
   */
  @Override
  public void enterImmersiveMode() {
  }

  @Override
  public void setKeepScreenOn(boolean keepScreenOn) {
  }

  /**
   * Code 48239 comes from the join button and connects whatever the result; code 48238 comes from
   * the Bluetooth dialog and requests enabling only if the permission is now granted.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == 48239) {
      getGameController().connect();
    } else if (requestCode == 48238) {
      if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
        DeviceScanner.getInstance().requestEnable(true);
      }
    }
  }

  /**
   * Also cancels a pending prompt so it cannot reopen the dialog. The reference is cleared only
   * when the dialog was showing; a stale one is tolerated because bluetoothPromptRunnable checks
   * isShowing.
   */
  public void hideBluetoothDialog() {
    promptHandler.removeCallbacks(bluetoothPromptRunnable);
    if (bluetoothDialog != null) {
      if (bluetoothDialog.isShowing()) {
        bluetoothDialog.dismiss();
        bluetoothDialog = null;
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Shows the action bar, sets the title and locks portrait orientation for the welcome screen.
    getMainActivity().getSupportActionBar().show();
    getMainActivity().getSupportActionBar().setTitle("Card Room");
    getMainActivity().getSupportActionBar().setSubtitle(null);
    getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    exitImmersiveMode();
    if (getGameController() != null) {
      // Replaying the state restarts the shake and reposts the prompts that onPause removed.
      onStateChanged(getGameController().connectionState.value);
    }
  }

  public void onStateChanged(Integer state) {
    // Values other than 1 to 4 change nothing.
    switch (state) {
      // Case 1 disables join, plays the move sound, shakes the connecting button and slides join
      // up to its slideY.
      case 1:
        inMove = true;
        getView().setSoundEffectsEnabled(true);
        joinButton.view.setEnabled(false);
        getMainActivity().soundPlayer.play("ButtonMove");
        setShaking(connectingButton.view);
        joinButton.view.animate().y(joinButton.slideY);

        break;
      // Case 2 slides the connecting button up, re-enables join, shakes the searching button and
      // schedules the Wi-Fi hint at 5 s and the Bluetooth prompt at 10 s.
      case 2:
        connectingButton.view.animate().y(connectingButton.slideY);
        joinButton.view.setEnabled(true);
        setShaking(searchingButton.view);
        promptHandler.postDelayed(wifiInfoRunnable, 5000);
        promptHandler.postDelayed(bluetoothPromptRunnable, 10000);

        break;
      // Case 3 returns the connecting button to rest, disables join and turns off view sound
      // effects while join shakes.
      case 3:
        connectingButton.view.animate().y(connectingButton.restY);
        joinButton.view.setEnabled(false);

        getView().setSoundEffectsEnabled(false);
        setShaking(joinButton.view);
        break;
      // Case 4 undoes the others: it cancels the hint and Bluetooth prompt, fades the hint,
      // re-enables join, returns both buttons to rest and winds the shake down.
      case 4:
        promptHandler.removeCallbacks(wifiInfoRunnable);
        getView().findViewById(R.id.same_wifi_info_message_text_view).animate().alpha(0);

        hideBluetoothDialog();
        inMove = false;
        joinButton.view.setEnabled(true);
        joinButton.view.animate().y(joinButton.restY);
        connectingButton.view.animate().y(connectingButton.restY);
        setShaking(null);
        break;
    }
  }

  /**
   * A single animator is reused for every target; null does not cancel it, but setting the repeat
   * count to 0 lets it stop instead of repeating.
   */
  public void setShaking(View view) {
    if (view != null) {
      if (this.shakeAnimator == null) {
        // Rocks rotation between -6 and 6 degrees, 500 ms per swing, reversing direction on each
        // repeat.
        this.shakeAnimator = ObjectAnimator.ofFloat(view, "rotation", new float[]{-6.0F, 6.0F});
        this.shakeAnimator.setDuration(500L);
        this.shakeAnimator.setRepeatMode(ValueAnimator.REVERSE);
      }
      this.shakeAnimator.setTarget(view);
      this.shakeAnimator.setRepeatCount(ValueAnimator.INFINITE);
      this.shakeAnimator.start();
    } else {
      if (this.shakeAnimator != null) {
        this.shakeAnimator.setRepeatCount(0);
      }
    }
  }

  @Override
  public void syncCards() {

  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (getGameController() != null) {
      subscribeToState();
    }
  }

  @Override
  public TableClient getClient() {
    return botClient;
  }

  /**
   * Acts only while a table is awaited: it joins the new table by its id and stops the Bluetooth
   * scan.
   */
  @Subscribe
  public void addedTable(AddedTable message) {
    if (awaitingTable) {
      awaitingTable = false;
      PokerClient client = getGameController();
      String id = message.getTable().getId();
      Objects.requireNonNull(client).send(new JoinTable(id));
      DeviceScanner.getInstance().stopScanning();
    }
  }

  @Override
  public boolean onTap(MotionEvent event) {
    // While a connection is in motion, any tap cancels it and the event is consumed; otherwise
    // false lets the tap be handled elsewhere.
    if (inMove) {
      getGameController().disconnect();
      return true;
    }
    return false;
  }

  @Override
  public boolean onSecondaryTap(MotionEvent event) {
    // Same rule as onTap for the secondary tap.
    if (inMove) {
      getGameController().disconnect();
      return true;
    }

    return false;
  }

  @Override
  public boolean isFourColorDeck() {
    return false;
  }

  @Override
  public void onServiceBound(ComponentName className, IBinder service) {
    // Subscribes once the service is bound, covering the case where the client was null at
    // onViewCreated.
    subscribeToState();
  }

  @Override
  public boolean onBackPressed() {
    return false;
  }

  @Override
  public void onLayoutReady() {
    // Positions are read here rather than in onCreateView because restY needs the laid-out y of
    // each button.
    super.onLayoutReady();

    RelativeLayout layout = (InterceptTouchRelativeLayout) getView();

    // For example a 190 px tall button gives 190 / -1.9 = -100, so each slideY sits 100 px above
    // its restY.
    slideDistance = getView().findViewById(R.id.button_join).getHeight() / -1.9F;

    joinButton = new JoinButton(getView().findViewById(R.id.button_join));
    connectingButton = new JoinButton(getView().findViewById(R.id.button_join_connecting));
    searchingButton = new JoinButton(getView().findViewById(R.id.button_join_searching));

    joinButton.view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A click in state 1 or 2 disconnects; in any other state it connects, asking for scan
        // permission first under code 48239 when it is missing.
        if (getGameController().connectionState.get() == 1 || getGameController().connectionState.get() == 2) {
          getGameController().disconnect();
        } else {
          if (hasBluetoothScanPermission(WelcomeFragment.this)) {
            getGameController().connect();
          } else {
            requestBluetoothScanPermission(WelcomeFragment.this, 48239);
          }
        }
      }
    });
    searchingButton.view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Unlike the join button, this connects without checking the scan permission.
        if (getGameController().connectionState.get() == 1 || getGameController().connectionState.get() == 2) {
          getGameController().disconnect();
        } else {
          getGameController().connect();
        }
      }
    });

    layout.setSoundEffectsEnabled(false);
    botClient.dealNextHand();
  }

  @Subscribe
  public void joinedLobby(JoinedLobby message) {
    // An empty lobby waits for AddedTable to join the first table; otherwise the lobby list
    // replaces this screen.
    if (message.getTables().length == 0) {
      awaitingTable = true;
    } else {
      FragmentManager fragmentManager = getMainActivity().getSupportFragmentManager();
      Objects.requireNonNull(fragmentManager);
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.replace(android.R.id.content, new LobbyFragment());
      // add to the back stack without a name
      transaction.addToBackStack(null);
      transaction.commit();
    }
  }

  @Subscribe
  public void joinedTable(JoinedTable message) {
    // Any joined table opens a new player screen in place of this one, with the same back stack
    // behaviour as joinedLobby.
    PlayerFragment fragment = new PlayerFragment();
    FragmentManager fragmentManager = getMainActivity().getSupportFragmentManager();
    Objects.requireNonNull(fragmentManager);
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.replace(android.R.id.content, fragment);
    // add to the back stack without a name
    transaction.addToBackStack(null);
    transaction.commit();
  }

  /**
   * Snapshots a button's laid-out y as restY and restY plus slideDistance as slideY;
   * onStateChanged animates between the two.
   */
  public final class JoinButton {
    public final View view;
    public final float restY;
    public final float slideY;

    public JoinButton(View view) {
      float slide = WelcomeFragment.this.slideDistance;
      this.view = view;
      this.restY = view.getY();
      this.slideY = this.restY + slide;
    }
  }

  {
    // Runs as each instance is constructed, before any lifecycle callback.
    Animations.init();
  }
}
