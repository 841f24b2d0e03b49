package com.syverix.simplepiechart;

/**
 * Used by the pie type of charts
 * 
 */
public class PieItem {
	/**
	 * The label to be displayed on the chart view.
	 */
	public String Label;
	
	public float Count;
	
	/**
	 * The color to be used for filling out the pie piece.
	 */
	public int Color;
	
	public int Texture;
}
