/*
 * Combines up to three scalar interpolators, one per axis, into a rotation. Setting an axis field
 * binds that node and its value field. A fraction change forwards the fraction to each bound
 * interpolator, reads their angles, converts them through a Quaternion, and writes the axis-angle
 * result to value. Unbound axes contribute 0.
 */
package sylalin.core;

import sylalin.math.Quaternion;

/**
 * EulerXYZInterpolator
 *
 * @exclude
 */
public
class EulerXYZInterpolator extends Interpolator implements FieldObserver {

	public final FloatArrayField value =
			new FloatArrayField(this, "value", 32, null);

	public final NodeField xInterpolator =
			new NodeField(this, "xInterpolator", 0, null);

	public final NodeField yInterpolator =
			new NodeField(this, "yInterpolator", 0, null);

	public final NodeField zInterpolator =
			new NodeField(this, "zInterpolator", 0, null);

	/**
	 * Indexed 0 for x, 1 for y and 2 for z, matching the bindAxis calls.
	 */
	protected Interpolator[] axisInterps = new Interpolator[3];
	protected FloatField[] angleFields = new FloatField[3];

	protected float[] eulers = new float[3];
	protected float[] axisAngle = new float[4];

	protected Quaternion quaternion = new Quaternion();

	public EulerXYZInterpolator() {
		xInterpolator.addFieldObserver(this, null);
		yInterpolator.addFieldObserver(this, null);
		zInterpolator.addFieldObserver(this, null);
	}

	public
	void onFieldChange(Field f, Object fieldRefObject) {
		if (f == xInterpolator) {
			bindAxis(xInterpolator, 0);
		} else if (f == yInterpolator) {
			bindAxis(yInterpolator, 1);
		} else if (f == zInterpolator) {
			bindAxis(zInterpolator, 2);
		} else if (f == this.fraction) {

			// The fraction reaches the bound interpolators before their value fields are read
			// below.
			int i = 3;
			while (--i >= 0) {
				if (axisInterps[i] != null) {
					axisInterps[i].fraction.setValue(fraction.value);
				}
			}

			// eulers[0] takes the y interpolator's angle and eulers[1] the x interpolator's, while
			// z stays in slot 2.
			eulers[0] = angleFields[1] != null ? angleFields[1].getValue() : 0;
			eulers[1] = angleFields[0] != null ? angleFields[0].getValue() : 0;
			eulers[2] = angleFields[2] != null ? angleFields[2].getValue() : 0;

			quaternion.setEulers(eulers);
			quaternion.getAxisAngle(axisAngle);

			// The same axisAngle array is passed on every fraction change.
			value.setValue(axisAngle);
		}
	}

	protected
	void finalize() throws Throwable {
		super.finalize();

		int i = 3;
		while (--i >= 0) {
			axisInterps[i] = null;
		}

		this.xInterpolator.removeFieldObserver(this);
		this.yInterpolator.removeFieldObserver(this);
		this.zInterpolator.removeFieldObserver(this);
	}

	/**
	 * The slot is cleared first, so null or an unaccepted node type leaves the axis reading 0.
	 * ScalarInterpolator, BezierScalarInterpolator and TCBScalarInterpolator each supply their
	 * value field as the angle.
	 */
	protected
	void bindAxis(NodeField src, int axis) {
		Node node = src.getValue();

		axisInterps[axis] = null;

		if (angleFields[axis] != null) {
			angleFields[axis] = null;
		}

		if (node instanceof ScalarInterpolator) {
			axisInterps[axis] = (ScalarInterpolator) node;
			angleFields[axis] = ((ScalarInterpolator) node).value;
		} else if (node instanceof BezierScalarInterpolator) {
			axisInterps[axis] = (BezierScalarInterpolator) node;
			angleFields[axis] = ((BezierScalarInterpolator) node).value;
		} else if (node instanceof TCBScalarInterpolator) {
			axisInterps[axis] = (TCBScalarInterpolator) node;
			angleFields[axis] = ((TCBScalarInterpolator) node).value;
		}
	}

}
