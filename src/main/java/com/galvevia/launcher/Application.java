/*
 * Asks the package manager for every activity that answers ACTION_MAIN with CATEGORY_LAUNCHER,
 * turns each into a label, an icon and an explicit launch intent, and wraps the list in an
 * ApplicationArrayAdapter. bindApplicationArray then puts that adapter on a grid and starts an
 * entry's intent when it is tapped.
 */
package com.galvevia.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * One installed app that has a MAIN/LAUNCHER activity, as the Apps tab shows it.
 */
class Application {
	CharSequence mTitle;
	Drawable mIcon;
	Intent mIntent;

	static ApplicationArrayAdapter loadApplicationArray(Activity activity) {
		PackageManager pm = activity.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);

		ArrayList<Application> appArray = new ArrayList<Application>();
		for (ResolveInfo info : apps) {
			Application app = new Application();
			app.mTitle = info.loadLabel(pm);
			app.mIcon = info.loadIcon(pm);
			app.mIntent = new Intent(Intent.ACTION_MAIN);
			app.mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// setClassName makes the intent explicit, so a tap starts exactly this activity and
			// not another app that also answers MAIN/LAUNCHER.
			app.mIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			// NEW_TASK is needed because the intent is started from the launcher but should open
			// the app in a task of its own.
			app.mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appArray.add(app);
		}
		return new ApplicationArrayAdapter(activity, appArray);
	}

	static GridView bindApplicationArray(final Activity activity, GridView gdv, ArrayAdapter<Application> adapter) {
		if (gdv == null) {
			// A null grid falls back to gridView1, so the activity's current layout must hold that
			// view.
			gdv = (GridView) activity.findViewById(R.id.gridView1);
		}
		gdv.setColumnWidth(200);
		gdv.setAdapter(adapter);
		gdv.setSelection(0);
		gdv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// The cast holds only while the grid's adapter holds Application items.
				Application app = (Application) parent.getItemAtPosition(pos);
				activity.startActivity(app.mIntent);
			}
		});
		return gdv;
	}
}
