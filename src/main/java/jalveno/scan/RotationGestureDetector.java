/*
 * Turns a two-finger touch sequence into a rotation angle in degrees. ACTION_DOWN and
 * ACTION_POINTER_DOWN record the first two pointer ids, and the second finger's arrival saves both
 * positions as a reference line. Each ACTION_MOVE compares the current line between those pointers
 * with the reference and reports through RotationListener.onRotate, so the angle is the total
 * since the second finger went down, not a per-event step. onRotateEnd fires when a tracked finger
 * lifts, or the gesture ends or is cancelled, while two pointers are tracked.
 */
package jalveno.scan;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public class RotationGestureDetector {

    public interface RotationListener {

        void onRotate(RotationGestureDetector detector);

        void onRotateEnd(RotationGestureDetector detector);
    }

    private View view;
    /**
     * -1 marks an empty slot; rotation is computed and reported only while both slots hold ids.
     */
    private int firstPointerId, secondPointerId;
    private RotationListener listener;
    private float rotation;
    /**
     * Reference positions, written only at ACTION_POINTER_DOWN.
     */
    private PointF secondPoint = new PointF();
    private PointF firstPoint = new PointF();

    public RotationGestureDetector(View view, RotationListener listener){
        this.listener = listener;
        this.view = view;

        firstPointerId = -1;
        secondPointerId = -1;
    }

    public float getRotation() {
        return rotation;
    }
    /**
     * Uses the reference positions, not the current ones: (100,200) and (300,400) give (200,300).
     */
    public void getCenter(PointF center) {
        center.set((firstPoint.x + secondPoint.x)/2.0f, (firstPoint.y + secondPoint.y)/2.0f);
    }

    public boolean onTouchEvent(MotionEvent event){

        int action = event.getActionMasked();
        PointF first;
        PointF second;
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                firstPointerId = event.getPointerId(event.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Each later finger takes the second slot and restarts the angle from 0 with new
                // reference positions. With no first id, or if a lookup throws, both slots are
                // cleared.
                secondPointerId = event.getPointerId(event.getActionIndex());
                rotation = 0.0f;

                if(firstPointerId != -1 && secondPointerId != -1){
                    try {
                        fillPointerPosition(event, firstPointerId, firstPoint);
                        fillPointerPosition(event, secondPointerId, secondPoint);
                    } catch (Throwable ex) {
                        firstPointerId = -1;
                        secondPointerId = -1;
                    }
                } else {
                    firstPointerId = -1;
                    secondPointerId = -1;
                }
                break;
            // The lifted finger's id is dropped (a lifted first finger leaves the second as the
            // first), so no rotation is reported until another finger goes down.
            case MotionEvent.ACTION_POINTER_UP:
                // onRotateEnd fires before the ids change, so getRotation still returns the last
                // angle inside that callback.
                if(listener != null && firstPointerId != -1
                        && secondPointerId != -1){
                    listener.onRotateEnd(this);
                }
                if(event.getPointerId(event.getActionIndex()) == firstPointerId)
                    firstPointerId = secondPointerId;
                secondPointerId = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if(firstPointerId != -1 && secondPointerId != -1){
                    second = new PointF();
                    first = new PointF();

                    // fillPointerPosition throws for an id that is no longer down. The exception
                    // is caught here and the rotation reads as zero.
                    try {
                        fillPointerPosition(event, firstPointerId, first);
                        fillPointerPosition(event, secondPointerId, second);

                        rotation = computeRotationAngle(secondPoint,
                                firstPoint, second, first);

                        if(listener != null){
                            listener.onRotate(this);
                        }
                    } catch (Throwable ex) {
                        rotation = 0.0f;
                    }
                } else {
                    rotation = 0.0f;
                }
                break;
            case MotionEvent.ACTION_UP:
                if(listener != null && firstPointerId != -1
                        && secondPointerId != -1){
                    listener.onRotateEnd(this);
                }
                firstPointerId = -1;
                rotation = 0.0f;
                break;
            case MotionEvent.ACTION_CANCEL:
                if(listener != null && firstPointerId != -1
                        && secondPointerId != -1){
                    listener.onRotateEnd(this);
                }
                firstPointerId = -1;
                secondPointerId = -1;
                rotation = 0.0f;
                break;
        }

        return true;

    }

    // The pointer id is looked up for its index in this event
    void fillPointerPosition(MotionEvent event, int pointerId, PointF point) {
        int index = event.findPointerIndex(pointerId);
        point.set(event.getX(index), event.getY(index));
    }

    // Signed angle in degrees between the line p1-p2 and the line p3-p4
    private float computeRotationAngle(PointF p1, PointF p2, PointF p3, PointF p4) {
        float xr1 = p1.x - p2.x;
        float yr1 = p1.y - p2.y;

        float xr2 = p3.x - p4.x;
        float yr2 = p3.y - p4.y;

        float theta1 = (float) Math.atan2(yr1, xr1);
        float theta2 = (float) Math.atan2(yr2, xr2);

        // theta1 belongs to the reference line and theta2 to the current one, so the negated
        // result is current minus reference, positive for a clockwise turn on screen, where y
        // grows downward. Example: reference (100,0) gives 0 degrees and current (0,100) gives 90,
        // so delta is -90 and the return is 90.
        float deltaTheta = theta1 - theta2;
        deltaTheta = (float) Math.toDegrees(deltaTheta);
        deltaTheta = deltaTheta % 360;

        // The wrap keeps a turn across the 180 degree seam small: reference 170 and current -170
        // give 340, which wraps to -20 and returns 20.
        if(deltaTheta < -180)
            deltaTheta += 360;
        else if(deltaTheta > 180)
            deltaTheta -= 360;

        return -deltaTheta;
    }
}
