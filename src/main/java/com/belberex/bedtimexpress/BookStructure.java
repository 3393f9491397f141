/*
 * Holds a book's page, narration sound and subtitle names as parallel lists indexed by page.
 */
package com.belberex.bedtimexpress;

import java.util.ArrayList;

public class BookStructure {
	public ArrayList<String> pages = new ArrayList<String>();
	public ArrayList<String> sounds = new ArrayList<String>();
	public ArrayList<String> subtitles = new ArrayList<String>();
}
