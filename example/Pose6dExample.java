import com.ur.monitor.model.Pose6d;

import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;

/**
 * Makes a pose from the six numbers given as arguments and prints it as script code, moved by a
 * small translation, and its distance to the origin pose.
 */
public class Pose6dExample {

	public static void main(String[] args) {
		// Any count other than six makes Pose6d log an error, as the test with three arguments
		// shows.
		double[] vec = new double[args.length];
		for (int i = 0; i < args.length; i++) {
			vec[i] = Double.parseDouble(args[i]);
		}
		Pose6d pose = new Pose6d(vec);
		StringBuffer sb = new StringBuffer();
		pose.appendAsScriptCode(sb);
		System.out.println("pose:        " + sb);
		Transform3D move = new Transform3D();
		// A move of 0.01 along x with no rotation.
		move.setTranslation(new Vector3d(0.01, 0, 0));
		System.out.println("moved:       " + pose.getTransformed(move));
		System.out.println("from origin: " + pose.aggregatedDistanceTo(new Pose6d()));
	}
}
