package com.ur.monitor.model;

import com.ur.lang.EqualsBuilder;
import com.ur.lang.HashCodeBuilder;
import com.ur.util.logging.Log;

import java.io.DataInput;
import java.io.IOException;

import javax.inject.Inject;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public class Pose6d {
	
	private Vector3d pos;

	private Vector3d rot;

	/**
	 * Required by dependency injector.
	 */
	@Inject
	public Pose6d() {
		pos = new Vector3d();
        rot = new Vector3d();
	}
	
	/**
	 * Constructor taking 2 Tuple3d instances.
	 * @param pos position
	 * @param rot rotation
	 */
	public Pose6d( Tuple3d pos, Tuple3d rot ) {
        this.pos = new Vector3d(pos);
        this.rot = new Vector3d(rot);
	}
	
	/**
	 * Copy constructor.
	 * @param pose the pose to copy
	 */
	public Pose6d( Pose6d pose ) {
        this.pos = new Vector3d(pose.pos);
        this.rot = new Vector3d(pose.rot);
	}
	
	/**
	 * Constructor that instantiates from a vector of 6 doubles.
	 * @param vec 6-element array of doubles
	 */
	public Pose6d( double vec[] ) {
		if(vec.length == 6) {
			pos = new Vector3d(vec[0], vec[1], vec[2]);
		    rot = new Vector3d(vec[3], vec[4], vec[5]);
		} else {
			Log.error("Tried to instantiate Pose6d with vector that was of length 6: " + vec);			
			pos = new Vector3d();
			rot = new Vector3d();
		}
	}
	
    public Pose6d(double x, double y, double z, double rx, double ry, double rz) {
        pos = new Vector3d(x, y, z);
        rot = new Vector3d(rx, ry, rz);
    }
	
	/**
	 * This pose is thought of as an offset from the origin. The returned pose 
	 * is this offset transformed by the given Transform3D.
	 * 
	 * @param transformation a Transform3D representing a transformation from 
	 *                       the origin
	 * @return the pose equivalent of the given transformation multiplied by
	 *         the transformation of this pose
	 */
	public Pose6d getTransformed(Transform3D transformation) {
		// The order is transformation * this: the given transform is applied after this pose's
		// offset.
		Transform3D t3d = new Transform3D(transformation);	
		t3d.mul(getTransform3D());
		return getPose6dEquivalentOfTransform3D(t3d);		
	}
	
	/**
	 * This pose is thought of as an offset from the origin. The returned pose 
	 * is this offset inverse transformed by the given Transform3D. In other words,
	 * this offset transformed according to the inverse of the Transform3D.
	 * 
	 * "inverse transformed" in this context means:
	 * 
	 * <code>this.getInverseTransformed(space)</code> 
	 * 
	 * is equivalent to inverting a copy of <code>space</code> and multiplying it
	 * by <code>getTransform3D()</code>. If the inversion fails, the identity is used.
	 * 
	 * @param transformation a Transform3D representing a transformation from 
	 * 	                     the origin
	 * @return the pose equivalent of the inverse of the given transformation
	 *         multiplied by the transformation of this pose
	 */
	public Pose6d getInverseTransformed(Transform3D transformation) {
		Transform3D t3d = new Transform3D(transformation);
		try {
			t3d.invert();
		} catch (Exception e) {
			Log.error("Inversion of transform failed: " + transformation, e);
			t3d.setIdentity();
		}
		t3d.mul(getTransform3D());
		return getPose6dEquivalentOfTransform3D(t3d);
	}
	
	/**
	 * Takes a pose computed with the old offset and returns the corresponding
	 * pose for the new offset.
	 * 
	 * Let this pose be <code>P</code>; the old offset be <code>offsetOld</code>; 
	 * the new offset be <code>offsetNew</code>. The returned pose is the pose
	 * equivalent of <code>P * inverse(offsetOld) * offsetNew</code>.
	 * 
	 * @param oldOffset the old offset that was used to compute this pose
	 * @param newOffset the new offset that we want to compute a new corresponding
	 *                  pose for
	 * @return the pose corresponding to this pose with oldOffset replaced by newOffset
	 */
	public Pose6d getPoseWithModifiedOffset(Pose6d oldOffset, Pose6d newOffset) {
		return newOffset.getInverseTransformed(oldOffset.getTransform3D()).getTransformed(this.getTransform3D());
	}

	/**
	 * The rotation vector's length is used as the angle, and its direction is the axis.
	 */
	public Transform3D getTransform3D() {
		Transform3D t3d = new Transform3D();
		double angle = getRot().length();
		AxisAngle4d aa4d = new AxisAngle4d(getRot(), angle);
		t3d.set(aa4d);
		t3d.setTranslation(getPos());
		return t3d;
	}

	public static Pose6d getPose6dEquivalentOfTransform3D(Transform3D t3d) {
		Pose6d p6d = new Pose6d();
		t3d.get(p6d.getPos());
		Matrix3d m3d = new Matrix3d();
		t3d.get(m3d);
		p6d.setRot(getRotationVector(m3d));
		return p6d;
	}

	/**
	 * Computes a rotation vector (exponential coordinates) from an orthonormal
	 * rotation matrix.
	 * @param rot the matrix to extract the rotation from
	 * @return rotation vector whose direction is the axis and whose length is
	 *         the angle in radians
	 */
	private static Vector3d getRotationVector(Matrix3d rot) {

		// Below eps1 the angle counts as near zero and the axis is rescaled rather than
		// normalized; below eps2 the result is the zero vector.
		final double eps1 = 0.000001;
		final double eps2 = 0.00000000000001;
		double angleLocal;
		Vector3d axisLocal = new Vector3d();
		double  cos_theta,trace;

		trace = rot.m00 + rot.m11 + rot.m22;

		// For a rotation by angle theta the trace is 1 + 2cos(theta), so cos(theta) = (trace - 1)
		// / 2. For the identity the trace is 3, giving cos 1 and angle 0.
		cos_theta = (trace - 1.0)*0.5;

		// Rounding can push the value slightly outside [-1, 1], and Math.acos would then return
		// NaN.
		if(cos_theta>1.0) cos_theta=1.0;
		else if(cos_theta<-1.0) cos_theta=-1.0;

		angleLocal = Math.acos(cos_theta);
		
		// The skew-symmetric part of the matrix gives axis * 2sin(theta). Its direction is the
		// axis, but it vanishes as theta nears 0 or PI.
		axisLocal.x = rot.m21-rot.m12;
		axisLocal.y = rot.m02-rot.m20;
		axisLocal.z = rot.m10-rot.m01;

		if(Math.abs(angleLocal)<eps1){
			if(Math.abs(angleLocal)<eps2){
				axisLocal = new Vector3d(0.0, 0.0, 0.0);
			} else {
				// Near zero sin(theta) is close to theta, so the skew vector is about 2 * theta *
				// axis. Halving it gives the rotation vector without dividing by a tiny sine.
				axisLocal.scale(0.5);
			}

		} else {

			// Near PI the skew vector carries almost no information, so the axis is taken from the
			// diagonal instead.
			if(Math.abs(angleLocal-Math.PI)<eps1){

				if(cos_theta + 1.0 < eps2){

					double x,y,z;

					double xx, yy, zz, xy, xz, yz;

					// At theta = PI the matrix equals 2*axis*axis^T - I, so (m00 + 1) / 2 = x*x,
					// and the off-diagonal sums give 4*x*y and so on.
					xx = (rot.m00 + 1.0)*0.5;
					yy = (rot.m11+ 1.0)*0.5;
					zz = (rot.m22 + 1.0)*0.5;

					xy = (rot.m01 + rot.m10)*0.25;
					xz = (rot.m02 + rot.m20)*0.25;
					yz = (rot.m12 + rot.m21)*0.25;

					// Taking the square root of the largest diagonal term keeps the division below
					// well away from zero. The sign of the axis is free, because a rotation by PI
					// about either direction is the same rotation.
					if(xx>yy && xx>zz){ // rot.m00 is the largest diagonal term
						if(xx< eps2){   
							x = 0.0;
							y = 0.70710678118654752440;
							z = 0.70710678118654752440;
						} else {
							x = Math.sqrt(xx);
							y = xy/x;
							z = xz/x;
						}  
					} else if(yy>zz){ // rot.m11 is the largest diagonal term
						if(yy< eps2){   
							x = 0.70710678118654752440;
							y = 0.0;
							z = 0.70710678118654752440;
						} else {
							y = Math.sqrt(yy);
							x = xy/y;
							z = yz/y;
						}
					} else { // rot.m22 is the largest diagonal term so base result on this
						if(zz< eps2) {  
							x = 0.70710678118654752440;
							y = 0.70710678118654752440;
							z = 0.0;
						} else {
							z = Math.sqrt(zz);
							x = xz/z;
							y = yz/z;
						}
					}

					axisLocal.x = x;
					axisLocal.y = y;
					axisLocal.z = z;
					// Normalizing removes rounding in the component estimates before the axis is
					// scaled to length PI.
					axisLocal.normalize();
					axisLocal.scale(Math.PI);
				} else {

					double norm = axisLocal.length();
					axisLocal.scale(Math.PI/(norm*(1.0+norm)));
				}

			} else {
				// This is the general case: a unit axis times the angle, giving a vector whose
				// length lies in (0, PI).
				axisLocal.normalize();
				axisLocal.scale(angleLocal);
			}
		}
		
		return axisLocal;	
	}

	/**
	 * Appends the script representation of this pose to the given buffer.
	 * @param sb the buffer to append to
	 */
	public void appendAsScriptCode(StringBuffer sb) {
		sb.append(this.toString());
	}

	/**
	 * This method calculates a distance metric which can be used to determine the distance
	 * between two poses.
	 * @param otherPose the pose to calculate the distance to
	 * @return the distance to another pose
	 */
	public double aggregatedDistanceTo( Pose6d otherPose ) {
		return this.aggregatedDistanceTo( otherPose.pos, otherPose.rot );
	}

	/**
	 * This method calculates the difference between another pose (passed as a pair of Vector3d) and
	 * this pose, and returns a metric accounting for both translation and rotation.
	 * @param p the position vector of the other pose
	 * @param r the rotation vector of the other pose
	 * @return <code>lengthOfVectorOfPos + 0.1 * radiansOfRotation</code>
	 */
	private double aggregatedDistanceTo( Vector3d p, Vector3d r ) {
		// Both rotation vectors are turned into unit-axis quaternions. A zero angle gets an
		// arbitrary axis, because normalizing a zero vector would produce NaN.
		Vector3d dp = new Vector3d( p );
		dp.sub( pos );
		Vector3d axis1 = new Vector3d( r );
		double angle1 = axis1.length();
		if( angle1 == 0.0 ){
			axis1.set( 0, 0, 1 );
		}else{
			axis1.normalize();            	
		}
		AxisAngle4d aa4d1 = new AxisAngle4d( axis1, angle1 );
		Vector3d axis2 = new Vector3d( rot );
		double angle2 = axis2.length();
		if( angle2 == 0.0 ){
			axis2.set( 0, 0, 1 );
		}else{
			axis2.normalize();            	
		}
		AxisAngle4d aa4d2 = new AxisAngle4d( axis2, angle2 );
		Quat4d q4d1 = new Quat4d();
		q4d1.set( aa4d1 );
		Quat4d q4d2 = new Quat4d();
		q4d2.set( aa4d2 );
		// q1 * inverse(q2) is the relative rotation, and its angle is the rotational difference
		// between the poses.
		q4d1.mulInverse( q4d2 );
		aa4d1.set( q4d1 );

		// Rotation is weighted by 0.1 per radian. For example, an offset of 0.5 with a difference
		// of 0.2 rad gives 0.5 + 0.02 = 0.52.
		return dp.length() + 0.1 * Math.abs( calculateAngleWithAbsoluteValueNoMoreThanPi( aa4d1.angle ) );	
	}

	/**
	 * @return the pos
	 */
	public Vector3d getPos() {
		// This returns the live vector, so changes made by the caller alter this pose.
		return pos;
	}

	/**
	 * @param pos the pos to set
	 */
	public void setPos(Vector3d pos) {
		this.pos = pos;
	}

	/**
	 * @return the rot
	 */
	public Vector3d getRot() {
		return rot;
	}

	/**
	 * @param rot the rot to set
	 */
	public void setRot(Vector3d rot) {
		this.rot = rot;
	}

	public void set(Pose6d pose) {
		// The values are copied into the existing vectors, so references taken earlier through
		// getPos or getRot see the new values.
		this.pos.set(pose.pos);
		this.rot.set(pose.rot);
	}

	public double getX() {
		return pos.x;
	}
		
	public double getY() {
		return pos.y;
	}
	
	public double getZ() {
		return pos.z;
	}
	
	public double getRX() {
		return rot.x;
	}
	
	public double getRY() {
		return rot.y;
	}
	
	public double getRZ() {
		return rot.z;
	}

	/**
	 * Calculates an angle which has absolute value between PI and -PI such that:
	 * <ul>
	 * <li> Its sin() is the same as for a given angle.</li>
	 * </ul> 
	 * @param angleInRadians the angle in radians
	 * @return the modified angle
	 */
	private static double calculateAngleWithAbsoluteValueNoMoreThanPi( double angleInRadians ){
		double result = angleInRadians;
		// The angle is shifted by whole turns into [-PI, PI]. For example, 3*PI/2 becomes -PI/2.
		while( result > Math.PI ){
			result -= 2 * Math.PI;
		}
		while( result < -Math.PI ){
			result += 2 * Math.PI;
		}
		return result;
	}

	public double[] toArray() {
		return new double[] {
				getX(),
				getY(),
				getZ(),
				getRX(),
				getRY(),
				getRZ()
		};
	}
	
	/**
	 * Calculates a Pose6d from a DataInput stream.
	 * 
	 * @param in the stream from which to extract the Pose6d
	 * @return the Pose6d
	 * @throws IOException if an I/O error occurs
	 */
	public static Pose6d from(DataInput in) throws IOException {
		// Java evaluates the arguments left to right, so the stream must hold x, y, z, rx, ry, rz
		// in that order as big-endian doubles.
		return new Pose6d(in.readDouble(), in.readDouble(), in.readDouble(), 
				in.readDouble(), in.readDouble(), in.readDouble());
	}
	
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this, new String[0]);
	}
	
	/**
	 * The tolerance applies to each component separately. Rotation vectors describing the same
	 * rotation but with different values can still compare unequal.
	 */
	public boolean epsilonEquals(Pose6d other, double epsilon) {
		return this.pos.epsilonEquals(other.pos, epsilon) && this.rot.epsilonEquals(other.rot, epsilon);
	}
	
	@Override
	public boolean equals(Object obj) {
		// Only an exact Pose6d is equal; a subclass instance never compares equal. Fields are
		// compared by reflection, so equality is exact, with no tolerance.
		if (obj == null || !obj.getClass().equals(Pose6d.class)) {
			return false;
		}
		return EqualsBuilder.reflectionEquals(this, obj, new String[0]);
	}
	
	@Override
	public String toString() {
		// The output takes the form "p[x,y,z,rx,ry,rz]", which appendAsScriptCode writes out
		// unchanged.
		return "p[" + pos.x + "," + pos.y + "," + pos.z + "," + 
		              rot.x + "," + rot.y + "," + rot.z + "]";
	}
	

	public Vector3 getPosition() {
		return new Vector3(getX(), getY(), getZ());
	}
	
	public Vector3 getRotation() {
		return new Vector3(getRX(), getRY(), getRZ());
	}
}
