/*
 * Records changes to this app's device-admin state. When the system enables or disables the admin,
 * the matching callback stores true or false in the private SETTINGS preferences under the
 * deviceadmin string key. It then sends an app-local broadcast so listeners in the same process
 * can react.
 */
package com.dorlabex.sleeptimer.permissions;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorlabex.sleeptimer.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AdminReceiver extends DeviceAdminReceiver{

	private  SharedPreferences prefs;
	private  SharedPreferences.Editor editor;
	
	@Override
	public void onDisabled(Context _context,Intent _intent)
	{
		super.onDisabled(_context, _intent);
		prefs = _context.getSharedPreferences("SETTINGS",Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putBoolean((_context.getString(R.string.deviceadmin)), false);
		editor.apply();
		// The broadcast is sent after apply(), which updates the in-memory preferences at once, so
		// a listener that reads the flag sees the new value.
		LocalBroadcastManager.getInstance(_context).sendBroadcast(new Intent("device_admin_action_disabled"));
	}
	
	@Override
	public void onEnabled(Context _context,Intent _intent)
	{
		super.onEnabled(_context, _intent);
		prefs = _context.getSharedPreferences("SETTINGS",Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putBoolean((_context.getString(R.string.deviceadmin)), true);
		editor.apply();
		LocalBroadcastManager.getInstance(_context).sendBroadcast(new Intent("device_admin_action_enabled"));
	}


}
