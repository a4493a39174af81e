package jp.co.galmemex.biz.util.rfid.tec;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The phone's audio output takes 16-bit samples too (Robolectric's shadow takes only bytes), so a
 * static AudioTrack that was written to can play. As on the phone, a write keeps no more than the
 * track's buffer holds.
 */
@Implements(AudioTrack.class)
public class ShadowStaticAudioTrack extends ShadowAudioTrack {

    /** The samples that the last write kept. */
    public static volatile int lastWrite;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        lastWrite = Math.min(sizeInShorts, native_get_buffer_size_frames());
        return lastWrite;
    }
}
