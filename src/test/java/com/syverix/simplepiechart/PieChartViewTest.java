/*
 * Renders a PieChartView into a 100 by 100 bitmap and samples pixels to check slice size, order
 * and position. Counts 2, 1 and 1 must give green over the right half, then blue at the lower left
 * and red at the upper left, clockwise from the top.
 */
package com.syverix.simplepiechart;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PieChartViewTest {

	@Test
	public void drawsSlicesInProportionClockwiseFromTheTop() {
		PieChartView chart = new PieChartView(RuntimeEnvironment.getApplication());
		chart.setChartType(1);
		chart.setGeometry(100, 100, 2, 2, 2, 2, 10);
		chart.setData(Arrays.asList(item(2, Color.GREEN), item(1, Color.BLUE), item(1, Color.RED)));
		chart.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// With an unspecified spec the view sizes itself, and the width must come to the 100 px
		// passed to setGeometry.
		assertEquals(100, chart.getMeasuredWidth());
		chart.layout(0, 0, 100, 100);

		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(bitmap));
		// the top face is centred on (50, 45): half green on the right, then a quarter each
		assertEquals(Color.GREEN, bitmap.getPixel(70, 25));
		assertEquals(Color.GREEN, bitmap.getPixel(70, 65));
		assertEquals(Color.BLUE, bitmap.getPixel(30, 65));
		assertEquals(Color.RED, bitmap.getPixel(30, 25));
		// A corner pixel outside the pie stays fully transparent (0).
		assertEquals(0, bitmap.getPixel(1, 1));
	}

	private static PieItem item(int count, int color) {
		PieItem item = new PieItem();
		item.Count = count;
		item.Color = color;
		return item;
	}
}
