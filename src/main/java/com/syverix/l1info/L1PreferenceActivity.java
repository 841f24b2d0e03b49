/*
 * Builds the settings screen in one of two ways, chosen by platform level. Below Ice Cream
 * Sandwich, buildLegacyPreferences inflates a single preference XML into the activity and wires
 * its listeners directly. On newer builds, headers open the nested fragments, and each fragment
 * inflates its own XML. Both paths offer the same behaviours: a clearDB item that empties the
 * database and deletes the app's data directories, a dark-theme toggle that writes a colour
 * palette plus the useTheme flag, and a feeds group holding one checkbox per feedsNames entry.
 * Lifecycle callbacks add a toolbar, register the change listener and start or stop the tracker,
 * in matched pairs.
 */
package com.syverix.l1info;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syverix.l1info.helpers.DataBase;
import com.syverix.l1info.helpers.L1Tracker;

import java.io.File;
import java.util.List;

public class L1PreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Set in onCreate from the app name and the runtime class name; being static, it holds the
	 * value from the most recently created instance.
	 */
	private static String TAG;
	
	protected Context context;
	/**
	 * Reassigned in onResume, so onPause unregisters from the same object that was registered.
	 */
	protected SharedPreferences prefs;
	/**
	 * Assigned only on Honeycomb and later; it stays null on older builds.
	 */
	private Toolbar mToolBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		context = this;
		TAG = context.getString(R.string.app_name) + "/" + getClass().getSimpleName();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// prepareLayout must run after super.onCreate, because it moves the view that
		// PreferenceActivity has already placed in the content root.
		prepareLayout();
		buildLegacyPreferences();
	}
	
	private void buildLegacyPreferences(){
		// Below API 14 these preferences have no fragments to host them, so everything goes into
		// the activity itself; newer builds get their content through onBuildHeaders instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			final Context context = this;
			addPreferencesFromResource(R.xml.preference);
			
			// Empties the database, then disables the item so it cannot be pressed again on this
			// screen, then deletes the data beside the cache directory. Returning false lets
			// default click handling continue.
			Preference.OnPreferenceClickListener mOnClearDB = new Preference.OnPreferenceClickListener() {
	        	@Override
	            public boolean onPreferenceClick(Preference preference) {
	        		DataBase DB;
	        		DB = new DataBase(context);
	        		
	        		DB.clearDB();
	        		
	        		DB.close();
	            	preference.setEnabled(false);
	            	clearApplicationData(getCacheDir());  	
	                return false;
	            }
	        };
	        
	        // Reads the stored value of the clicked key, which the checkbox writes before this
	        // listener runs. If it is true, the dark palette is written and useTheme is turned on;
	        // if false, only useTheme is turned off.
	        Preference.OnPreferenceClickListener mOnUseDarkTheme = new Preference.OnPreferenceClickListener() {
	            @Override
	            public boolean onPreferenceClick(Preference preference) {
					SharedPreferences.Editor editor = preference.getEditor();
					if (editor != null){
						final String key = preference.getKey();
						Preference p = findPreference("useTheme");
						
						Resources res = getResources();
						// Keeps the visible useTheme box in step with darkTheme; for example,
						// ticking darkTheme ticks useTheme as well.
						if (p instanceof CheckBoxPreference){
							CheckBoxPreference checkBoxPref = (CheckBoxPreference) p;
							checkBoxPref.setChecked(prefs.getBoolean(key, false));
						}
						
						if (prefs.getBoolean(key, false)) {
							editor.putInt("custom_bg_color", res.getColor(R.color.darkbackground));
							editor.putInt("custom_fg_color", res.getColor(R.color.darkforeground));
							editor.putInt("custom_fg2_color", res.getColor(R.color.lightgrey));
							editor.putInt("custom_fg_bold_color", res.getColor(R.color.strong));
							editor.putInt("custom_fg_accent_color", res.getColor(R.color.accent));
							editor.putBoolean("useTheme", true);	
						} else editor.putBoolean("useTheme", false);
						
						// commit writes synchronously, so the palette is stored before the click
						// returns.
						editor.commit();
					}
	        		return false;
	            }
	        };
		    
	        Preference p = findPreference("clearDB");
	        // Java assertions are off unless enabled, so a missing key surfaces as a
	        // NullPointerException on the next line.
	        assert p != null;
			p.setOnPreferenceClickListener(mOnClearDB);
			
			Preference dt = findPreference("darkTheme");
	        assert dt != null;
			dt.setOnPreferenceClickListener(mOnUseDarkTheme);
			
			PreferenceGroup pg = (PreferenceGroup) findPreference("feeds");
	        assert pg != null;
			// Keeps the feed checkboxes in array order instead of sorting them.
			pg.setOrderingAsAdded(true);
			
			String[] feedsNames = getResources().getStringArray(R.array.feedsNames); 
			for (String feedsName : feedsNames) {
				CheckBoxPreference cp = new CheckBoxPreference(this);
				cp.setTitle(feedsName);
				cp.setKey(feedsName);
				// Each feed's key is its display name, and a feed that has never been toggled
				// defaults to ticked.
				cp.setChecked(prefs.getBoolean(feedsName, true));
				pg.addPreference(cp);
			}
		}
	}
	
	// Wraps the preference content in a layout with a toolbar
	private void prepareLayout() {
        // If it's older than HONEYCOMB, there's no need for a custom layout
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	        // Moves the existing preference list from the content root into the inflated toolbar
	        // layout, so the toolbar sits above it.
	        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
	        View content = root.getChildAt(0);

	        LinearLayout toolbarContainer = (LinearLayout) View.inflate(this, R.layout.activity_preferences, null);

	        // A view can have only one parent, so the content must be detached from root before it
	        // is added to the container.
	        root.removeAllViews();
	        toolbarContainer.addView(content);
	        root.addView(toolbarContainer);

	        mToolBar = (Toolbar) toolbarContainer.findViewById(R.id.toolbar);
	        mToolBar.setTitle(getTitle());
	        mToolBar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
	        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // The toolbar's back arrow closes this screen.
	                finish();
	            }
	        });
		}
    }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_headers, target);
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected boolean isValidFragment(String fragmentName) {
	    // Accepts a header's fragment name only when it equals one of the four nested fragment
	    // classes; any other name is rejected.
	    return MoreFragment.class.getName().equals(fragmentName)
	    		|| ThemeFragment.class.getName().equals(fragmentName)
	    		|| FeedsFragment.class.getName().equals(fragmentName)
	    		|| UpdatesFragment.class.getName().equals(fragmentName);
	}

	/**
	 * Given the cache directory, deletes every entry in its parent data directory except lib; the
	 * cache directory is one of those entries, so it is deleted too. A null argument does nothing.
	 */
	public static void clearApplicationData(File cache) {
	    if (cache != null) {
	    	File appDir = new File(cache.getParent());
	    	if (appDir.exists()) {
	    		String[] children = appDir.list();
	    		for (String s : children) {
	    			if (!s.equals("lib")) {
	    				deleteDir(new File(appDir, s));
	    			}
	    		}
	    	}
	    }
	}

    /**
     * Deletes depth-first, removing children before their directory. The first child that fails
     * stops the walk and returns false, leaving the remaining entries in place. A plain file skips
     * the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                boolean success = deleteDir(new File(dir, aChildren));
                if (!success) {
                    return false;
                }
            }
        }
        return dir != null && dir.delete();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// On pre-ICS builds, releasing Back brings L1InfoActivity forward, clears the activities
		// above it and closes this one. Any failure is sent to the tracker.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {			
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Intent i = new Intent(context, L1InfoActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				
				try {
					startActivity(i);
					finish();
				} catch (Exception e) {
					L1Tracker.trackException(context, e);
					e.printStackTrace();
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On pre-ICS builds, the Back key-down is consumed here so the default back handling is
		// skipped and onKeyUp performs the navigation instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return (keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event));		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
        super.onResume();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

		// Before Honeycomb, paints every view in the window with the light material background
		// colour.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ViewGroup view =(ViewGroup) getWindow().getDecorView();
			setBackgroundColorForViewTree (view, getResources().getColor(R.color.background_material_light));
		}
	}
	
	/**
	 * Recursive: nested groups are painted first, then each child, and the group itself last.
	 */
	private static void setBackgroundColorForViewTree(ViewGroup aViewGroup, int aColor) {
		for (int i = 0; i < aViewGroup.getChildCount(); i++) {
			View child = aViewGroup.getChildAt(i);
			if (child instanceof ViewGroup) {
				setBackgroundColorForViewTree ((ViewGroup) child, aColor);
			}
			child.setBackgroundColor(aColor);
		}
		aViewGroup.setBackgroundColor(aColor);
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);
		
		// Before Honeycomb a nested PreferenceScreen opens in its own dialog, so its window gets a
		// copy of this window's background to match the painted tree.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if(preference!=null) {
				if(preference instanceof PreferenceScreen) {
					if(((PreferenceScreen)preference).getDialog() != null) {
						((PreferenceScreen)preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
					}
				}
			}
		}
		
		return false;
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    // Pairs with the registration in onResume.
	    prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	 /**
	  * Registered in onResume, but changes lead to no action here.
	  */
	 @Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Skips the tracker on releases whose version string starts with 1.5; onStop uses the same
	    // test, so start and stop stay paired.
	    if (!Build.VERSION.RELEASE.startsWith("1.5")) { L1Tracker.startTracker(context, this); }
	}
	 
	@Override
	public void onStop() {
	    super.onStop();  
	    if (!Build.VERSION.RELEASE.startsWith("1.5")) { L1Tracker.stopTracker(context, this); }
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class MoreFragment extends PreferenceFragment {
		/**
		 * Same clear action as the legacy listener, but it uses the host activity for the context
		 * and the cache directory.
		 */
		final Preference.OnPreferenceClickListener mOnClearDB = new Preference.OnPreferenceClickListener() {
        	@Override
            public boolean onPreferenceClick(Preference preference) {
        		DataBase DB;
        		DB = new DataBase(getActivity());
        		
        		DB.clearDB();
        		
        		DB.close();
            	preference.setEnabled(false);
            	clearApplicationData(getActivity().getCacheDir());  	
                return false;
            }
        };
		
		 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // With false, the XML defaults are written only the first time, and values the user
	        // has already set stay untouched.
	        PreferenceManager.setDefaultValues(getActivity(), R.xml.preference_more_fragment, false);
	        addPreferencesFromResource(R.xml.preference_more_fragment);
	        
	        Preference p = findPreference("clearDB");
	        assert p != null;
			p.setOnPreferenceClickListener(mOnClearDB);
	    }
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static class ThemeFragment extends PreferenceFragment {
		/**
		 * Runs before the new value is saved, so isChecked() still gives the old state. Turning
		 * darkTheme on from off ticks useTheme and writes the palette. Turning it off from on
		 * unticks useTheme. Returning true lets the switch store newValue.
		 */
		final Preference.OnPreferenceChangeListener mOnUseDarkTheme = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences.Editor editor = preference.getEditor();
				if (editor != null){
					final boolean state = ((SwitchPreference) preference).isChecked();
					Preference p = findPreference("useTheme");
					
					Resources res = getResources();
					if ((Boolean) newValue) {
						if (!state) {
							if (p instanceof SwitchPreference){
								SwitchPreference switchPref = (SwitchPreference) p;
								switchPref.setChecked(true);
							}
							editor.putInt("custom_bg_color", res.getColor(R.color.darkbackground));
							editor.putInt("custom_fg_color", res.getColor(R.color.darkforeground));
							editor.putInt("custom_fg2_color", res.getColor(R.color.lightgrey));
							editor.putInt("custom_fg_bold_color", res.getColor(R.color.strong));
							editor.putInt("custom_fg_accent_color", res.getColor(R.color.accent));
							editor.putBoolean("useTheme", true);
						}
					} else {
						if (state) {
							if (p instanceof SwitchPreference){
								SwitchPreference switchPref = (SwitchPreference) p;
								switchPref.setChecked(false);
							}
							editor.putBoolean("useTheme", false);
						}
					}
					
					editor.commit();
				}
        		return true;
            }
        };
		
		/**
		 * Turning useTheme off while it was on also switches darkTheme off and stores that, so
		 * darkTheme never stays on without useTheme. Turning useTheme on changes nothing else.
		 */
		final Preference.OnPreferenceChangeListener mOnUseCustomTheme = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences.Editor editor = preference.getEditor();
				if (editor != null) {
					final boolean state = ((SwitchPreference) preference).isChecked();
	
					if (!(Boolean) newValue) {
						if (state) {
							Preference p = findPreference("darkTheme");
								if (p instanceof SwitchPreference){
									SwitchPreference switchPref = (SwitchPreference) p;
									switchPref.setChecked(false);
								}						
							editor.putBoolean("darkTheme", false);
						}
					}
					editor.commit();
				}
        		return true;
            }
        };
		
		 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        PreferenceManager.setDefaultValues(getActivity(), R.xml.preference_theme_fragment, false);
	        addPreferencesFromResource(R.xml.preference_theme_fragment);
	        
	        Preference dt = findPreference("darkTheme");
	        assert dt != null;
			dt.setOnPreferenceChangeListener(mOnUseDarkTheme);
			
	        Preference ut = findPreference("useTheme");
	        assert ut != null;
			ut.setOnPreferenceChangeListener(mOnUseCustomTheme);
	    }
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class FeedsFragment extends PreferenceFragment {
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Same feed checkbox construction as the legacy path, but with the host activity as
	        // the context.
	        PreferenceManager.setDefaultValues(getActivity(), R.xml.preference_feeds_fragment, false);
	        addPreferencesFromResource(R.xml.preference_feeds_fragment);
	        
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	        
			PreferenceGroup pg = (PreferenceGroup) findPreference("feeds");
	        assert pg != null;
			pg.setOrderingAsAdded(true);
			
			String[] feedsNames = getResources().getStringArray(R.array.feedsNames); 
			for (String feedsName : feedsNames) {
				CheckBoxPreference cp = new CheckBoxPreference(getActivity());
				cp.setTitle(feedsName);
				cp.setKey(feedsName);
				cp.setChecked(prefs.getBoolean(feedsName, true));
				pg.addPreference(cp);
			}
	    }
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class UpdatesFragment extends PreferenceFragment {
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        PreferenceManager.setDefaultValues(getActivity(), R.xml.preference_updates_fragment, false);
	        addPreferencesFromResource(R.xml.preference_updates_fragment);
	    }
	}
}
