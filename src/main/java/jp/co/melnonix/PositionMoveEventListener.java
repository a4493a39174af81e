package jp.co.melnonix;

/**
 * Long range: told each read of the target.
 */
public interface PositionMoveEventListener {

    /**
     * @param x the target's direction (degrees), the heading of its strongest read so far
     * @param y the read's power, 0 to 1
     * @param z the phone's heading (degrees) at the read
     */
    void positionMoveEvent(float x, float y, float z);
}
