/*
 * Full-screen options panel over a background image, with two checkbox-style toggles, subtitles
 * and narration, stored as 0/1 ints in the private "options" preferences, and a back control that
 * closes the screen. onCreate resolves resources by name, picks an image set and pixel coordinates
 * by MyApp.PLATFORM, then scales every control from the background image's native size to the
 * screen height. Toggling subtitles also calls refreshCurlView on MyApp.bookReader, while toggling
 * narration only writes the preference. onDestroy clears the three click listeners.
 */
package com.belberex.bedtimexpress;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class BookOptions extends Activity 
{
	private ImageView subtitles;
	private ImageView narration;
	private ImageView back;
	private ImageView base;
	private Drawable mark;
	
	/**
	 * These four lookups resolve a resource by name at run time through getIdentifier in this
	 * app's package; a name with no match yields 0.
	 */
	public int getIDDrawable(String id)
   	{
   		return getResources().getIdentifier(id, "drawable", this.getPackageName());
   	}
   	
   	public int getIDString(String id)
   	{
   		return getResources().getIdentifier(id, "string", this.getPackageName());
   	}
   	
   	public int getID(String id)
   	{
   		return getResources().getIdentifier(id, "id", this.getPackageName());
   	}
   	
   	public int getIDLayout(String id)
   	{
   		return getResources().getIdentifier(id, "layout", this.getPackageName());
   	}
   
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getIDLayout("bookoptions"));
        
        Display display = getWindowManager().getDefaultDisplay();
        int newheight, newwidth;
        // Display.getSize exists only from API 13, so older devices fall back to the deprecated
        // getHeight and getWidth.
        if(Build.VERSION.SDK_INT < 13 ) 
        {
            newheight = display.getHeight();
            newwidth = display.getWidth();
        } 
        else 
        {
            Point size = new Point();
            display.getSize(size);
            newheight = size.y;
            newwidth =  size.x;
        }
        
        subtitles = this.findViewById(getID("subtitles"));
		narration = this.findViewById(getID("narration"));
		back = this.findViewById(getID("back"));
        base = this.findViewById(getID("base"));
		
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource builds no bitmap and only fills outWidth and
        // outHeight of the base image, which are the reference size for all the scaling below.
        options.inJustDecodeBounds = true;
        
        int subtitlesX, subtitlesY;
        int narrationX, narrationY;
        int backX, backY, backWidth, backHeight;
        // Coordinates are pixels on the base image of the chosen set; compareTo returning 0 means
        // the two platform strings are equal.
        if(MyApp.PLATFORM.compareTo(MyApp.PLATFORM_LARGE) == 0)
        {
	        // The mark is shown in a checked toggle, and its intrinsic size also sets both
	        // toggles' size.
	        mark = getResources().getDrawable(getIDDrawable("xl_marcadorcheck"));
	        BitmapFactory.decodeResource(getResources(), getIDDrawable("xl_marcador"), options);
        	narrationX = 364;
        	narrationY = 514;
        	backX = 130;
        	backY = 598;
        	backWidth = 320;
        	backHeight = 230;
        	subtitlesX = 336;
        	subtitlesY = 334;
        }
        else
        {
        	mark = getResources().getDrawable(getIDDrawable("marcadorcheck"));
        	BitmapFactory.decodeResource(getResources(), getIDDrawable("marcador"), options);
        	narrationX = 280;
        	narrationY = 395;
        	backX = 114;
        	backY = 464;
        	backWidth = 233;
        	backHeight = 166;
        	subtitlesX = 259;
        	subtitlesY = 254;
        }
        
        SharedPreferences mPrefs = getSharedPreferences("options", MODE_PRIVATE);
		// The default of 1 makes both options start checked when nothing has been stored yet.
		if(mPrefs.getInt("subtitles", 1) == 1)
			subtitles.setImageDrawable(mark);
		else
			subtitles.setImageDrawable(null);
		if(mPrefs.getInt("narration", 1) == 1)
			narration.setImageDrawable(mark);
		else
			narration.setImageDrawable(null);
		subtitles.setOnClickListener(new View.OnClickListener()
		{	public void onClick(View v)
			{	
		        SharedPreferences mPrefs = getSharedPreferences("options", MODE_PRIVATE);
		        SharedPreferences.Editor ed = mPrefs.edit();
		        // The stored value, not the view's image, decides the new state, so each click
		        // flips the preference and the image together.
		        if(mPrefs.getInt("subtitles", 1) == 1)
				{
					ed.putInt("subtitles", 0);
					subtitles.setImageDrawable(null);
				}
				else
				{
					ed.putInt("subtitles", 1);
					subtitles.setImageDrawable(mark);
				}
				// commit writes synchronously, so the new value is stored before refreshCurlView
				// is called.
				ed.commit();
				MyApp.bookReader.refreshCurlView();
			}
		});
		narration.setOnClickListener(new View.OnClickListener()
		{	public void onClick(View v)
			{	
		        SharedPreferences mPrefs = getSharedPreferences("options", MODE_PRIVATE);
		        SharedPreferences.Editor ed = mPrefs.edit();
		        if(mPrefs.getInt("narration", 1) == 1)
				{
					ed.putInt("narration", 0);
					narration.setImageDrawable(null);
				}
				else
				{
					ed.putInt("narration", 1);
					narration.setImageDrawable(mark);
				}
				ed.commit();
			}
		});
		back.setOnClickListener(new View.OnClickListener()
		{	public void onClick(View v)
			{	
		        BookOptions.this.finish();
			}
		});
	
        FrameLayout.LayoutParams lp_base = (FrameLayout.LayoutParams)base.getLayoutParams();
        
			// Fit the base image to the screen height and scale the controls to match
			int baseWidth = (options.outWidth * newheight)/options.outHeight;
			
			lp_base.height = newheight;
			lp_base.width = baseWidth;
			base.setLayoutParams(lp_base);
			
			FrameLayout.LayoutParams lp_sub = (FrameLayout.LayoutParams)subtitles.getLayoutParams();
			// Toggles scale by newheight/outHeight; in the example above a 60-pixel mark becomes
			// 60*480/600 = 48 pixels.
			lp_sub.height = (mark.getIntrinsicHeight()*newheight)/options.outHeight;
			lp_sub.width = (mark.getIntrinsicWidth()*newheight)/options.outHeight;
			// Horizontal positions scale by baseWidth/outWidth, which equals newheight/outHeight
			// up to rounding, since the base keeps its aspect ratio.
			lp_sub.leftMargin = (subtitlesX*baseWidth)/options.outWidth;
			lp_sub.topMargin = (subtitlesY*newheight)/options.outHeight;
			subtitles.setLayoutParams(lp_sub);
			
			FrameLayout.LayoutParams lp_nar = (FrameLayout.LayoutParams)narration.getLayoutParams();
			lp_nar.height = (mark.getIntrinsicHeight()*newheight)/options.outHeight;
			lp_nar.width = (mark.getIntrinsicWidth()*newheight)/options.outHeight;
			lp_nar.leftMargin = (narrationX*baseWidth)/options.outWidth;
			lp_nar.topMargin = (narrationY*newheight)/options.outHeight;
			narration.setLayoutParams(lp_nar);
			
			FrameLayout.LayoutParams lp_back = (FrameLayout.LayoutParams)back.getLayoutParams();
			// The back area is scaled on each axis separately, height by the height ratio and
			// width by the width ratio.
			lp_back.height = (backHeight*newheight)/options.outHeight;
			lp_back.width = (backWidth*baseWidth)/options.outWidth;
			lp_back.leftMargin = (backX*baseWidth)/options.outWidth;
			lp_back.topMargin = (backY*newheight)/options.outHeight;
			back.setLayoutParams(lp_back);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Each listener is an inner class holding a reference to this activity, so all three are
		// detached when it is destroyed.
		narration.setOnClickListener(null);
		subtitles.setOnClickListener(null);
		back.setOnClickListener(null);
	}
}
