package com.talsatec.fleetinthedark;

import android.os.Bundle;

import com.selmedor.common.glesView;
import com.selmedor.gvm.gvmxActivity;

/**
 * The game's start: hosts the engine view, which runs the entry script from the app's assets.
 */
public class MainActivity extends gvmxActivity
{
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		glesView view = new glesView(this);
		initializeGvm(view, "file:///android_asset/", "main.js", 16);
		setContentView(view);
	}
}
