package com.ur.monitor.model;

import javax.vecmath.Vector3d;

/**
 * A vector of three doubles, as given by Pose6d for its position and rotation.
 */
public class Vector3 extends Vector3d {

	/**
	 * @param x the x component
	 * @param y the y component
	 * @param z the z component
	 */
	public Vector3(double x, double y, double z) {
		// The components are public fields from Vector3d, so callers can change them.
		super(x, y, z);
	}
}
