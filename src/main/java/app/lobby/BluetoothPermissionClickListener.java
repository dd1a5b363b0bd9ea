/*
 * Handles the positive button of the enable-Bluetooth dialog. Without scan permission it asks for
 * it under code 48238, which WelcomeFragment.onRequestPermissionsResult answers by requesting
 * enable; otherwise it requests enable at once.
 */
package app.lobby;

import android.content.DialogInterface;

import bluetooth.scan.DeviceScanner;

public class BluetoothPermissionClickListener implements DialogInterface.OnClickListener {

  public final WelcomeFragment fragment;

  public BluetoothPermissionClickListener(WelcomeFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (!WelcomeFragment.hasBluetoothScanPermission(fragment)) {
      WelcomeFragment.requestBluetoothScanPermission(fragment, 48238);
    } else {
      DeviceScanner.getInstance().requestEnable(true);
    }
  }
}
