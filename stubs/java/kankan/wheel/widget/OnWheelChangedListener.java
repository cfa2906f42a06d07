// A stand-in for the wheel widget library (kankan.wheel.widget): told when the current item changes.
package kankan.wheel.widget;

public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
