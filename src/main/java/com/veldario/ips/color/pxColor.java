package com.veldario.ips.color;

public class pxColor	{
	public static final int PX_CM_RGB			= 1;
	public static final int PX_CM_GRAY			= 2;
	public static final int PX_CM_LAB			= 3;
	public static final int PX_CM_RGBA			= 4;
	public static final int PX_CM_ALPHA			= 5;
	// indices
	public static final int PX_RE				= 2;
	public static final int PX_GR				= 1;
	public static final int PX_BL				= 0;
	public static final int PX_AL				= 3;
	public static final int PX_L				= 0;
	public static final int PX_A				= 1;
	public static final int PX_B				= 2;
	public static final int PX_HU				= 0;
	public static final int PX_SA				= 1;
	public static final int PX_LI				= 2;
	// predefined color objects
	public static final int PX_CLR_BLACK	= 0;
	public static final int PX_CLR_WHITE	= 1;


	private int		_model;
	// rgb color
	public int[]	_rgb	= {0, 0, 0, 0};
	// gray value - bytes are signed in java! Use conversion function!
	public int		_gray	= 0;
	// lab/float color
	public float[]	_lab	={0f, 0f, 0f};
	// HSL
	public float[]	_hsl	= null;

	/**
	 * Creates an rgb color object with the color black.
	 *
	 */
	public pxColor() {
		_model = PX_CM_RGB;
		_rgb[PX_BL] = 0;
		_rgb[PX_GR] = 0;
		_rgb[PX_RE] = 0;
	}

	/**
	 * Creates object of predefined color.
	 *
	 */
	public pxColor(int color) {
		switch (color) {
			case PX_CLR_BLACK:
				_model = PX_CM_RGB;
				_rgb[PX_BL] = 0;
				_rgb[PX_GR] = 0;
				_rgb[PX_RE] = 0;
				break;
			case PX_CLR_WHITE:
				_model = PX_CM_RGB;
				_rgb[PX_BL] = 255;
				_rgb[PX_GR] = 255;
				_rgb[PX_RE] = 255;
				break;
		}
	}

	/**
	 * Creates an RGB color object.
	 *
	 * @param	red		red component
	 * @param	green	green component
	 * @param	blue	blue component
	 */
	public pxColor(int red, int green, int blue) {
		_model = PX_CM_RGB;
		_rgb[PX_RE] = red;
		_rgb[PX_GR] = green;
		_rgb[PX_BL] = blue;
	}

	/**
	 * Creates an RGB color object.
	 *
	 * @param	red		red component
	 * @param	green	green component
	 * @param	blue	blue component
	 * @param	alpha	alpha component
	 */
	public pxColor(int red, int green, int blue, int alpha) {
		_model = PX_CM_RGBA;
		_rgb[PX_RE] = red;
		_rgb[PX_GR] = green;
		_rgb[PX_BL] = blue;
		_rgb[PX_AL] = alpha;
	}

	/**
	 * Creates a LAB color object.
	 *
	 * @param	l	lightness component
	 * @param	a	green-red component
	 * @param	b	blue-yellow component
	 */
	public pxColor(float l, float a, float b) {
		_model = PX_CM_LAB;
		_lab[PX_L] = l;
		_lab[PX_A] = a;
		_lab[PX_B] = b;
	}

	/**
	 * Creates a GRAY value color object.
	 *
	 * @param	gray gray component
	 */
	public pxColor(byte gray) {
		_model = PX_CM_GRAY;
		// Java bytes are signed, so negative values map back to 128..255, e.g. -1 becomes 255.
		_gray = (gray >= 0) ? gray : 256 + gray;
	}

	/**
	 * Creates a GRAY value color object.
	 *
	 * @param	gray gray component
	 * @param	colorModel color model
	 */
	public pxColor(int gray, int colorModel) {
		if (colorModel == PX_CM_ALPHA) {
			_model = PX_CM_ALPHA;
			_rgb[PX_AL] = gray;
		}
		else {
			_model = PX_CM_GRAY;
			_gray = gray;
		}
	}

	boolean setRGB(int[] rgb) {
		_model = PX_CM_RGB;
		_rgb[PX_RE] = rgb[PX_RE];
		_rgb[PX_GR] = rgb[PX_GR];
		_rgb[PX_BL] = rgb[PX_BL];
		_hsl = null;

		return true;
	}

	boolean setRgba(int red, int green, int blue, int alpha) {
		_model = PX_CM_RGBA;
		_rgb[PX_RE] = red;
		_rgb[PX_GR] = green;
		_rgb[PX_BL] = blue;
		_rgb[PX_AL] = alpha;
		_hsl = null;

		return true;
	}


	boolean setGray(int gray) {
		_model = PX_CM_GRAY;

		_gray = gray;

		return true;
	}

	boolean setAlpha(int alpha) {
		_model = PX_CM_ALPHA;

		_rgb[PX_AL] = alpha;

		return true;
	}

	boolean setFloat(float[] lab) {
		_model = PX_CM_LAB;
		_lab[PX_L] = lab[PX_L];
		_lab[PX_A] = lab[PX_A];
		_lab[PX_B] = lab[PX_B];

		return true;
	}

	public int getRed() {
		return _rgb[PX_RE];
	}

	public int getGreen() {
		return _rgb[PX_GR];
	}

	public int getBlue() {
		return _rgb[PX_BL];
	}

	public int getAlpha() {
		return (_rgb[PX_AL]);
	}

	boolean setHSL(float hue, float saturation, float lightness) {
		// The model is reported as RGB because the result is stored back into the RGB channels.
		_model = PX_CM_RGB;
		if (_hsl == null) {
			_hsl = new float[3];
		}
		_hsl[PX_HU] = hue;
		_hsl[PX_SA] = saturation;
		_hsl[PX_LI] = lightness;

		float red = _hsl[PX_LI];
		float green = _hsl[PX_LI];
		float blue = _hsl[PX_LI];
		// Expects hue, saturation and lightness in 0..1; q is the larger of the two channel
		// bounds.
		float q = (_hsl[PX_LI] <= 0.5f) ?
			(_hsl[PX_LI] * (1.0f + _hsl[PX_SA]))
				: (_hsl[PX_LI] + _hsl[PX_SA] - (_hsl[PX_LI] * _hsl[PX_SA]));

		// With q at zero (black), all channels stay at the lightness value.
		if (q > 0.0f) {
			float p = _hsl[PX_LI] + _hsl[PX_LI] - q;
			float sat = (q - p) / q;

			// Scales a copy of the hue to 0..6 so its integer part picks one of six sectors; a hue
			// of exactly 1.0 is the same angle as 0.
			float hue6 = (_hsl[PX_HU] % 1.0f) * 6.0f;
			int sector = (int) hue6;
			float delta = q * sat * (hue6 - sector);
			float t1 = p + delta;
			float t2 = q - delta;

			switch (sector) {
				case 0:
					red = q;
					green = t1;
					blue = p;
					break;
				case 1:
					red = t2;
					green = q;
					blue = p;
					break;
				case 2:
					red = p;
					green = q;
					blue = t1;
					break;
				case 3:
					red = p;
					green = t2;
					blue = q;
					break;
				case 4:
					red = t1;
					green = p;
					blue = q;
					break;
				case 5:
					red = q;
					green = p;
					blue = t2;
					break;
			}
		}

		// Truncates rather than rounds, so 0.999 gives 254.
		_rgb[PX_RE] = (int) (red * 255.0f);
		_rgb[PX_GR] = (int) (green * 255.0f);
		_rgb[PX_BL] = (int) (blue * 255.0f);

		return true;
	}

	/**
	 * HSL is computed lazily from the RGB channels on first access and cached; the RGB setters
	 * clear the cache.
	 */
	public float getHue() {
		if (_hsl == null) {
			computeHSL();
		}

		return _hsl[PX_HU];
	}

	public float getSaturation() {
		if (_hsl == null) {
			computeHSL();
		}

		return _hsl[PX_SA];
	}

	public float getLightness() {
		if (_hsl == null) {
			computeHSL();
		}

		return _hsl[PX_LI];
	}

	private void computeHSL() {
		_hsl = new float[] {0.0F, 0.0F, 0.0F};
		float r = _rgb[PX_RE] / 255.0F;
		float g = _rgb[PX_GR] / 255.0F;
		float b = _rgb[PX_BL] / 255.0F;
		float max = Math.max(Math.max(r, g), b);
		float min = Math.min(Math.min(r, g), b);

		_hsl[PX_LI] = (min + max) / 2.0F;

		// Black keeps hue and saturation at zero and avoids dividing by zero below.
		if (_hsl[PX_LI] <= 0.0F) {
			return;
		}

		float delta = max - min;

		_hsl[PX_SA] = delta;

		// A zero delta means gray; hue stays zero rather than dividing by delta.
		if (_hsl[PX_SA] > 0.0F) {
			_hsl[PX_SA] /= (_hsl[PX_LI] <= 0.5F) ?
				(max + min) : (2 - max - min);

			float rc = (max - r) / delta;
			float gc = (max - g) / delta;
			float bc = (max - b) / delta;

			if (r == max) {
				// Hue is built in sixths of the circle and then scaled to 0..1 below; e.g. pure
				// red gives 5 + 1 = 6, i.e. 1.0.
				_hsl[PX_HU] = (g == min) ? (5.0F + bc) : (1.0F - gc);
			} else if (g == max) {
				_hsl[PX_HU] = (b == min) ? (1.0F + rc) : (3.0F - bc);
			} else {
				_hsl[PX_HU] = (r == min) ? (3.0F + gc) : (5.0F - rc);
			}

			_hsl[PX_HU] /= 6.0F;
		}
	}

	int getColorModel() {
		return this._model;
	}

}
