package com.syverix.simplepiechart;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	public static final class attr {
		public static final int chart_depth = 0x7f010077;
		public static final int chart_gap_bottom = 0x7f010079;
		public static final int chart_gap_left = 0x7f01007a;
		public static final int chart_gap_right = 0x7f01007b;
		public static final int chart_gap_top = 0x7f010078;
		public static final int chart_height = 0x7f010076;
		public static final int chart_shadow_radius = 0x7f01007c;
		public static final int chart_type = 0x7f010000;
		public static final int chart_width = 0x7f010075;
	}
	public static final class id {
		public static final int donut = 0x7f10000d;
		public static final int pie = 0x7f10000e;
	}
	public static final class string {
		public static final int app_name = 0x7f0800a5;
	}
	public static final class styleable {
		public static final int[] PieChartView = {
					0x7f010000, 0x7f010075, 0x7f010076, 0x7f010077,
			0x7f010078, 0x7f010079, 0x7f01007a, 0x7f01007b,
			0x7f01007c
		};
		public static final int PieChartView_chart_depth = 3;
		public static final int PieChartView_chart_gap_bottom = 5;
		public static final int PieChartView_chart_gap_left = 6;
		public static final int PieChartView_chart_gap_right = 7;
		public static final int PieChartView_chart_gap_top = 4;
		public static final int PieChartView_chart_height = 2;
		public static final int PieChartView_chart_shadow_radius = 8;
		public static final int PieChartView_chart_type = 0;
		public static final int PieChartView_chart_width = 1;
	}
}
