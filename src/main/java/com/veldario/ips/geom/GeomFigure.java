/*
 * Describes a shape (rectangle or ellipse), the region it selects (inside, outside or outline) and
 * a line thickness, all in public mutable fields that start as an inside rectangle with thickness
 * 1.
 */
package com.veldario.ips.geom;

public class GeomFigure {
	public static int PX_GEOM_RECTANGLE = 1;
	public static int PX_GEOM_ELLIPSE = 2;

	public static int PX_GEOM_INSIDE = 1;
	public static int PX_GEOM_OUTSIDE = 2;
	public static int PX_GEOM_OUTLINE = 3;

	public int m_geomFigureType = PX_GEOM_RECTANGLE;
	public int m_geomFigureRegion = PX_GEOM_INSIDE;
	public float m_thickness = 1;

	public GeomFigure() {
	}

	public float getThickness() {
		return m_thickness;
	}

	public boolean setThickness(float _thickness) {
		m_thickness = _thickness;
		return true;
	}

	public int getRegion() {
		return m_geomFigureRegion;
	}

	/**
	 * Stores any int without checking it against the PX_GEOM region codes, so the true result
	 * never reports a bad value.
	 */
	public boolean setRegion(int _region) {
		m_geomFigureRegion = _region;
		return true;
	}
}
