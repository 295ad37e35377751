/*
 * Holds app-wide state for the running Android application: Structure objects, tab names, titles
 * and a JSONArray of values. Other code reaches it through the static instance set at startup,
 * when a BugSense crash-reporting session also starts.
 */
package main;

import android.app.Application;

import classes.Structure;

import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;

import org.json.JSONArray;

public class Global extends Application
{
	private ArrayList<Structure> structures;
	private ArrayList<String> tabs;
	private ArrayList<String> titles;
	private JSONArray values;
	
	/**
	 * Null until onCreate runs.
	 */
	public static Global mInstance;

	public static synchronized Global getInstance() 
	{
        return mInstance;
    }
	@Override
    public void onCreate() 
	{
        super.onCreate();
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        mInstance = this;
    }

	/**
	 * Setting every field here means the getters return empty containers rather than null before
	 * anything else is stored.
	 */
	public Global()
	{
		setStructures(new ArrayList<Structure>());
		setTabs(new ArrayList<String>());
		setValues(new JSONArray());
		setTitles(new ArrayList<String>());
	}

	public ArrayList<Structure> getStructures() {
		return structures;
	}

	public void setStructures(ArrayList<Structure> structures) {
		this.structures = structures;
	}

	public ArrayList<String> getTabs() {
		return tabs;
	}

	public void setTabs(ArrayList<String> tabs) {
		this.tabs = tabs;
	}
	public JSONArray getValues() {
		return values;
	}

	public void setValues(JSONArray values) {
		this.values = values;
	}
	public ArrayList<String> getTitles() {
		return titles;
	}

	public void setTitles(ArrayList<String> titles) {
		this.titles = titles;
	}
	
	/**
	 * Swaps in new empty containers; callers still holding the old lists or array keep their old
	 * contents.
	 */
	public void Reset()
	{
		setStructures(new ArrayList<Structure>());
		setTabs(new ArrayList<String>());
		setValues(new JSONArray());
		setTitles(new ArrayList<String>());
	}
}
