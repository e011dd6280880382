/*
 * Holds one detected face box as position, size, detection count and orientation, and exposes them
 * only through getters; no Java setter exists, so a fresh instance reads all zeros.
 */
package com.veldario.ips.geom;

/**
 * Plain holder of a detected face box; the face-detection natives write its fields.
 */
public class Face {
	private float _height = 0f;
	private float _width = 0f;
	private float _x = 0f;
	private float _y = 0f;
	private int _detectionCount = 0;
	private int _orientation = 0;

	/**
	 * Repeats the zero defaults that the field initializers already set.
	 */
	public Face() {
		this._height = 0f;
		this._width = 0f;
		this._x = 0f;
		this._y = 0f;
		this._detectionCount = 0;
		this._orientation = 0;
	};

	public float getWidth() {
		return _width;
	}

	public float getHeight() {
		return _height;
	}

	public float getX() {
		return _x;
	}

	public float getY() {
		return _y;
	}

	public int getDetectionCount() {
		return _detectionCount;
	}

	public int getOrientation() {
		return _orientation;
	}

}
