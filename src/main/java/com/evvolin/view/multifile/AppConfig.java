package com.evvolin.view.multifile;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AppConfig {

	public static List<Activity> activities = new ArrayList<Activity>();
	/**
	 * Most images one pick may hold.
	 */
	public static int maxCount = 15;
}
