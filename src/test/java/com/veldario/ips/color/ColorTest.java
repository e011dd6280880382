/*
 * Checks colour conversions: pxColor's HSL getters on pure red, grey and black, and setHSL
 * restoring a colour to within 1 per channel. It also checks that ColorSpaceFloat turns RGB into
 * LAB and back to within 1.5, and that white has L near 100.
 */
package com.veldario.ips.color;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class ColorTest {

	@Test
	public void hslFromRgbAndBack() {
		pxColor c = new pxColor(255, 0, 0);
		// On this scale pure red has hue 1.0, not 0.
		assertEquals(1.0f, c.getHue(), 1e-6);
		assertEquals(1.0f, c.getSaturation(), 1e-6);
		assertEquals(0.5f, c.getLightness(), 1e-6);

		pxColor g = new pxColor(51, 153, 102);
		pxColor back = new pxColor();
		back.setHSL(g.getHue(), g.getSaturation(), g.getLightness());
		assertEquals(51, back.getRed(), 1);
		assertEquals(153, back.getGreen(), 1);
		assertEquals(102, back.getBlue(), 1);
		// hue 1.0, which red itself gives, turns back into red and is kept as set
		back.setHSL(1.0f, 1.0f, 0.5f);
		assertArrayEquals(new int[] {255, 0, 0}, new int[] {back.getRed(), back.getGreen(), back.getBlue()});
		assertEquals(1.0f, back.getHue());

		// grey has no saturation, black stays all zero
		assertEquals(0f, new pxColor(128, 128, 128).getSaturation());
		assertEquals(0f, new pxColor(0, 0, 0).getLightness());
	}

	@Test
	public void labRoundTrip() {
		ColorSpaceFloat cs = new ColorSpaceFloat();
		int[][] colours = {{40, 180, 60}, {200, 120, 90}, {255, 255, 255}, {10, 20, 30}};
		for (int[] rgb : colours) {
			// initialize runs before every conversion, so each colour starts from a fresh state.
			cs.initialize();
			cs.toLAB(rgb[0], rgb[1], rgb[2]);
			float l = cs.getLlab();
			cs.toRGB(l, cs.getAlab(), cs.getBlab());
			assertEquals(rgb[0], cs.getRrgb(), 1.5f);
			assertEquals(rgb[1], cs.getGrgb(), 1.5f);
			assertEquals(rgb[2], cs.getBrgb(), 1.5f);
		}
		cs.initialize();
		cs.toLAB(255, 255, 255);
		assertEquals(100f, cs.getLlab(), 1f);
	}
}
