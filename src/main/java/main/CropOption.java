/*
 * Groups a display title, an icon and an Intent as public fields.
 */
package main;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
