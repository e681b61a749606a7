/*
 * Tests Pose6d, a pose of six doubles (position, then rotation vector), through construction,
 * conversion to and from Transform3D, transforming, offsets, distance, script text, stream
 * reading, equality and component access. A handler hooked onto the logger used by Log before each
 * test and removed after it collects log records, so tests can assert that an error was logged or
 * that none was. Most checks compare toArray against expected values within a tolerance.
 */
package com.ur.monitor.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Pose6dTest {

	private static final double EPS = 1e-9;

	/**
	 * The name matches Log.class.getName() in Log, so getLogger returns that same logger and this
	 * handler receives every Log.error record.
	 */
	private final Logger logger = Logger.getLogger("com.ur.util.logging.Log");

	/**
	 * JUnit 4 builds a fresh test instance per test method, so this list starts empty in each
	 * test.
	 */
	private final List<LogRecord> logged = new ArrayList<LogRecord>();

	private final Handler handler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			logged.add(record);
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	@Before
	public void captureLog() {
		logger.addHandler(handler);
	}

	/**
	 * The logger is global and shared by name; without removal, handlers from earlier instances
	 * would pile up and keep collecting records.
	 */
	@After
	public void releaseLog() {
		logger.removeHandler(handler);
	}

	/**
	 * Passing actual.toString() as the message shows the pose on failure; an eps of 0 demands
	 * exact equality.
	 */
	private static void assertPose(double[] expected, Pose6d actual, double eps) {
		assertArrayEquals(actual.toString(), expected, actual.toArray(), eps);
	}

	private static Transform3D rotation(double x, double y, double z, double angle) {
		Vector3d axis = new Vector3d(x, y, z);
		// Normalizing lets callers pass unscaled axes such as (8, 4, 1) while the angle alone sets
		// the rotation size.
		axis.normalize();
		Transform3D t = new Transform3D();
		t.set(new AxisAngle4d(axis, angle));
		return t;
	}

	@Test
	public void makesPoses() {
		double[] six = {0.1, 0.2, 0.3, 0.4, 0.5, 0.6};
		assertPose(six, new Pose6d(0.1, 0.2, 0.3, 0.4, 0.5, 0.6), 0);
		assertPose(six, new Pose6d(six), 0);
		Pose6d fromTuples = new Pose6d(new Point3d(0.1, 0.2, 0.3), new Vector3d(0.4, 0.5, 0.6));
		assertPose(six, fromTuples, 0);
		Pose6d copy = new Pose6d(fromTuples);
		// Changing the source after copying proves the copy does not share its position vector.
		fromTuples.getPos().x = 9;
		assertPose(six, copy, 0);
		assertPose(new double[6], new Pose6d(), 0);
		assertTrue(logged.isEmpty());
	}

	@Test
	public void wrongLengthArrayLogsError() {
		// Three values instead of six must log one severe error rather than throw.
		new Pose6d(new double[] {1, 2, 3});
		assertEquals(1, logged.size());
		assertEquals(Level.SEVERE, logged.get(0).getLevel());
		assertTrue(logged.get(0).getMessage().startsWith("Tried to instantiate Pose6d"));
	}

	@Test
	public void convertsBetweenPoseAndTransform() {
		Pose6d pose = new Pose6d(1, 2, 3, 0, 0, Math.PI / 2);
		Point3d point = new Point3d(1, 0, 0);
		// A quarter turn about z maps (1, 0, 0) to (0, 1, 0), and the translation (1, 2, 3) then
		// gives (1, 3, 3).
		pose.getTransform3D().transform(point);
		assertTrue(point.toString(), point.epsilonEquals(new Point3d(1, 3, 3), EPS));

		// General case: an angle well away from 0 and PI about an axis of three components.
		Pose6d general = new Pose6d(0.1, -0.2, 0.3, 0.4, -0.5, 0.6);
		assertPose(general.toArray(), Pose6d.getPose6dEquivalentOfTransform3D(general.getTransform3D()), EPS);
	}

	@Test
	public void extractsRotationVectorNearZero() {
		Transform3D t = new Transform3D();
		t.rotZ(1e-7);
		assertPose(new double[] {0, 0, 0, 0, 0, 1e-7}, Pose6d.getPose6dEquivalentOfTransform3D(t), 1e-12);
		// An angle of 1e-15 is expected to come back as exactly zero, while 1e-7 above must
		// survive.
		t.rotX(1e-15);
		assertPose(new double[6], Pose6d.getPose6dEquivalentOfTransform3D(t), 0);
	}

	@Test
	public void extractsRotationVectorAtPiForEachLargestDiagonal() {
		// At PI the trace for (1, 2, 3) rounds just above -1, which acos turns into PI - 2e-8.
		double[][] axes = {{8, 4, 1}, {1, 8, 4}, {4, 1, 8}, {1, 2, 3}};
		// The first three axes make x, y and z in turn the largest diagonal entry. Each expected
		// vector is the axis scaled to length PI: for (8, 4, 1) the length is 9, so s = PI / 9.
		for (double[] a : axes) {
			double s = Math.PI / Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
			assertPose(new double[] {0, 0, 0, a[0] * s, a[1] * s, a[2] * s},
					Pose6d.getPose6dEquivalentOfTransform3D(rotation(a[0], a[1], a[2], Math.PI)), EPS);
		}
	}

	@Test
	public void extractsRotationVectorNearPi() {
		double angle = Math.PI - 5e-7;
		// The axis (8, 4, 1) has length 9, so s scales it to length angle; the tolerance is looser
		// than EPS this close to PI.
		double s = angle / 9;
		assertPose(new double[] {0, 0, 0, 8 * s, 4 * s, s},
				Pose6d.getPose6dEquivalentOfTransform3D(rotation(8, 4, 1, angle)), 1e-5);
	}

	@Test
	public void transformsPose() {
		Transform3D quarterTurn = rotation(0, 0, 1, Math.PI / 2);
		Pose6d moved = new Pose6d(1, 0, 0, 0, 0, 0).getTransformed(quarterTurn);
		assertPose(new double[] {0, 1, 0, 0, 0, Math.PI / 2}, moved, EPS);
	}

	@Test
	public void inverseTransformsPose() {
		Transform3D t = rotation(0, 0, 1, Math.PI / 2);
		// Undoing t first removes the z shift, giving (0, 1, 0), then turns back a quarter, giving
		// (1, 0, 0) and rotation -PI/2.
		t.setTranslation(new Vector3d(0, 0, 1));
		Pose6d back = new Pose6d(0, 1, 1, 0, 0, 0).getInverseTransformed(t);
		assertPose(new double[] {1, 0, 0, 0, 0, -Math.PI / 2}, back, EPS);
		assertTrue(logged.isEmpty());
	}

	@Test
	public void singularTransformLogsErrorAndUsesIdentity() {
		Pose6d pose = new Pose6d(0.1, 0.2, 0.3, 0, 0, 1);
		// An all-zero matrix has no inverse; the pose must come back unchanged with one severe
		// record carrying the exception.
		Pose6d result = pose.getInverseTransformed(new Transform3D(new Matrix4d()));
		assertPose(pose.toArray(), result, EPS);
		assertEquals(1, logged.size());
		assertEquals(Level.SEVERE, logged.get(0).getLevel());
		assertNotNull(logged.get(0).getThrown());
	}

	@Test
	public void modifiesOffset() {
		// P * inverse(old) * new, with P a move along x, old a move along z and new a quarter turn.
		Pose6d pose = new Pose6d(1, 0, 0, 0, 0, 0);
		Pose6d oldOffset = new Pose6d(0, 0, 1, 0, 0, 0);
		Pose6d newOffset = new Pose6d(0, 0, 0, 0, 0, Math.PI / 2);
		assertPose(new double[] {1, 0, -1, 0, 0, Math.PI / 2},
				pose.getPoseWithModifiedOffset(oldOffset, newOffset), EPS);
	}

	@Test
	public void measuresDistance() {
		// 0.52 is the position distance 0.5 plus 0.1 times the angle 0.2.
		assertEquals(0.52, new Pose6d(0.5, 0, 0, 0, 0, 0.2).aggregatedDistanceTo(new Pose6d()), EPS);
		// 3 rad and -3 rad about z differ by 6 rad, which is 2*PI - 6 the short way round.
		Pose6d a = new Pose6d(0, 0, 0, 0, 0, 3);
		Pose6d b = new Pose6d(0, 0, 0, 0, 0, -3);
		assertEquals(0.1 * (2 * Math.PI - 6), a.aggregatedDistanceTo(b), EPS);
	}

	@Test
	public void writesScriptCode() {
		Pose6d pose = new Pose6d(0.1, 0.2, 0.3, 0, 0, 1.5);
		assertEquals("p[0.1,0.2,0.3,0.0,0.0,1.5]", pose.toString());
		StringBuffer sb = new StringBuffer("x=");
		pose.appendAsScriptCode(sb);
		assertEquals("x=p[0.1,0.2,0.3,0.0,0.0,1.5]", sb.toString());
	}

	@Test
	public void readsFromStream() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Six big-endian doubles, 48 bytes, read back in the order x, y, z, then rotation.
		for (double d : new double[] {1, 2, 3, 4, 5, 6}) {
			out.writeDouble(d);
		}
		Pose6d pose = Pose6d.from(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertPose(new double[] {1, 2, 3, 4, 5, 6}, pose, 0);
	}

	@Test
	public void comparesPoses() {
		Pose6d pose = new Pose6d(1, 2, 3, 4, 5, 6);
		Pose6d same = new Pose6d(1, 2, 3, 4, 5, 6);
		assertEquals(pose, same);
		assertEquals(pose.hashCode(), same.hashCode());
		assertNotEquals(pose, new Pose6d(1, 2, 3, 4, 5, 6.001));
		// An anonymous subclass with equal values must not be equal, so the class itself is
		// compared.
		assertNotEquals(pose, new Pose6d(1, 2, 3, 4, 5, 6) { });
		assertNotEquals(pose, "p[1,2,3,4,5,6]");
		assertTrue(pose.epsilonEquals(new Pose6d(1, 2, 3, 4, 5, 6.001), 0.01));
		assertFalse(pose.epsilonEquals(new Pose6d(1.1, 2, 3, 4, 5, 6), 0.01));
	}

	@Test
	public void readsAndSetsComponents() {
		Pose6d pose = new Pose6d(0.1, 0.2, 0.3, 0, 0, 1.5);
		assertEquals(new Vector3d(0.1, 0.2, 0.3), pose.getPosition());
		assertEquals(new Vector3d(0, 0, 1.5), pose.getRotation());
		Vector3d pos = pose.getPos();
		pose.set(new Pose6d(1, 2, 3, 4, 5, 6));
		// set copies values into the existing vectors, so references taken earlier stay live and
		// later writes through them change the pose.
		assertSame(pos, pose.getPos());
		pos.x = 7;
		assertPose(new double[] {7, 2, 3, 4, 5, 6}, pose, 0);
		pose.setRot(new Vector3d(0, 0, 1));
		assertEquals(new Vector3d(0, 0, 1), pose.getRotation());
	}
}
