/*
 * Loads one book's assets through MyApp.bookReader's AssetManager: sounds from Sounds/, page and
 * subtitle images from Pages/ and Subtitles/, and the ordered lists of pages, sounds and subtitles
 * from book.json. Every loader swallows its errors and returns null, so callers must handle null
 * results.
 */
package com.belberex.bedtimexpress.core;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belberex.bedtimexpress.BookStructure;
import com.belberex.bedtimexpress.MyApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BooksUtils {

	/**
	 * Returns null when the asset cannot be opened as a file descriptor, because the IOException
	 * is swallowed.
	 */
	public static AssetFileDescriptor getSoundPath(String currentPage)
	{
		AssetFileDescriptor afd = null;
		try {
			afd = MyApp.bookReader
					.getAssets().openFd(
							"Sounds/" + currentPage);
		} catch (IOException e1) {
		}
		
		return afd;
	}
	
	/**
	 * Decodes the image at Pages/<currentPage>; any exception, including a missing file, yields
	 * null.
	 */
	public static Bitmap getBookPage(String currentPage, int ws, int hs)
	{
		Bitmap bmp = null;
		
		String path = "Pages/" + currentPage;
		
        try {

    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.outHeight = hs;
    		options.outWidth = ws;
    		InputStream in = MyApp.bookReader.getAssets().open(path);
    		bmp = BitmapFactory.decodeStream(in, null, options);
    		in.close();
            
        }catch (Exception e){
        	
        }

        return bmp;
	}

    /**
     * Same as getBookPage but reads from Subtitles/.
     */
    public static Bitmap getBookSub(String currentPage, int ws, int hs)
    {
        Bitmap bmp = null;

        String path = "Subtitles/" + currentPage;

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outHeight = hs;
            options.outWidth = ws;
            InputStream in = MyApp.bookReader.getAssets().open(path);
            bmp = BitmapFactory.decodeStream(in, null, options);
            in.close();

        }catch (Exception e){

        }

        return bmp;
    }
	
	/**
	 * Reads book.json line by line into one string. If reading fails, the empty text makes parsing
	 * throw, so the result is null.
	 */
	public static BookStructure getBookStructure()
	{
		StringBuilder sb = new StringBuilder(50);
		BufferedReader br;
		try {
			br = new BufferedReader(new InputStreamReader(MyApp.bookReader.getAssets().open("book.json")));
            String temp;
            while ((temp = br.readLine()) != null)
               sb.append(temp);
            br.close();
		} catch (IOException e) {
		}
		
		JSONObject jsonObject;
		JSONArray imageArray;
		JSONArray soundsArray;
        JSONArray subtitlesArray;

		BookStructure structure = null;
		
		try {
			jsonObject = new JSONObject(new JSONTokener(sb.toString()));
            // All three arrays are required: if any one is missing, a JSONException makes the
            // whole structure null.
            imageArray = jsonObject.getJSONArray("images");
            soundsArray = jsonObject.getJSONArray("sounds");
            subtitlesArray = jsonObject.getJSONArray("subtitles");
			structure = new BookStructure();
            // Entries keep their JSON order, so index i refers to the same position in each list.
            for(int i=0;i<imageArray.length();i++)
            {
            	structure.pages.add(imageArray.getString(i));
            }

            for(int i=0;i<soundsArray.length();i++)
            {
                structure.sounds.add(soundsArray.getString(i));
            }

            for(int i=0;i<subtitlesArray.length();i++)
            {
                structure.subtitles.add(subtitlesArray.getString(i));
            }

		} catch (JSONException e) {
			structure = null;
		}
		
		return structure;
	}
	
    /**
     * Returns a power-of-two sample size. For example, with minRes 512 and largest side 2048:
     * log(0.25)/log(0.5) = 2, so 2^2 = 4. Images no larger than minRes on either side get 1.
     */
    private static int loadPrescaledBitmapSize(InputStream inputStream, int minRes) {
        BitmapFactory.Options onlySize = new BitmapFactory.Options();
        // Only bounds are decoded, so outHeight and outWidth are filled without allocating pixels.
        onlySize.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, onlySize);
        int bitmapSize = 1;
        if (onlySize.outHeight > minRes || onlySize.outWidth > minRes) {
            double largestSide = Math.max(onlySize.outHeight, onlySize.outWidth);
            bitmapSize = (int) Math.pow(2.0, Math.round(Math.log(minRes/largestSide)/Math.log(0.5)));
        }
        return bitmapSize;
    }
}
