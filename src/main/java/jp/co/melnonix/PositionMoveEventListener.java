package jp.co.melnonix;

/**
 * Long range: told each read of the target.
 */
public interface PositionMoveEventListener {

    /**
     * @param x the target's direction (degrees), the heading of its strongest read so far
     * @param y the read's power as a distance, 0 at the tag to 1 far off
     * @param z the phone's heading (degrees) at the read
     */
    void positionMoveEvent(float x, float y, float z);
}
