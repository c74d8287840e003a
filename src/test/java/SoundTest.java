/*
 * Checks the queue of tracks 140 to 144. Requests queue up to three tracks with no duplicates, and
 * updateSound starts the head track and holds the rest while it plays. Stopping a track lets the
 * next one start, and a track stops once its trackTimeouts limit passes. The track resources are
 * parsed as MIDI with javax.sound.midi to check their lengths.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.sound.midi.MidiSystem;

import org.junit.Test;

public class SoundTest {
  @Test
  public void queuedTracksPlayOneAtATime() throws Exception {
    Emulator canvas = Emulator.canvas();
    canvas.requestTrack(140);
    canvas.requestTrack(141);
    canvas.requestTrack(141);
    canvas.requestTrack(142);
    // 141 repeated is ignored and 143 finds 140, 141 and 142 already filling the queue.
    canvas.requestTrack(143);
    // At most three, and no duplicates.
    assertEquals(3, canvas.queueSize);

    canvas.updateSound();
    assertTrue(canvas.isTrackPlaying(140));
    // The first update took 140 off the queue; while it plays, the next update leaves 141 waiting.
    canvas.updateSound();
    assertFalse(canvas.isTrackPlaying(141));
    assertEquals(2, canvas.queueSize);

    canvas.stopTrack(140);
    canvas.updateSound();
    assertFalse(canvas.isTrackPlaying(140));
    assertTrue(canvas.isTrackPlaying(141));

    canvas.stopTrack(141);
    canvas.updateSound();
    canvas.stopTrack(142);
    canvas.updateSound();
    // The played-through queue takes a track again.
    canvas.requestTrack(142);
    assertEquals(1, canvas.queueSize);
    canvas.resetSound();
    assertEquals(0, canvas.queueSize);
  }

  @Test
  public void trackStopsAtItsTimeLimit() throws Exception {
    Emulator canvas = Emulator.canvas();
    // trackTimeouts is indexed by track minus 140, so entry 1 is the limit for track 141, in
    // milliseconds.
    canvas.trackTimeouts[1] = 200L;
    canvas.requestTrack(141);
    canvas.updateSound();
    assertTrue(canvas.isTrackPlaying(141));
    Thread.sleep(300);
    canvas.updateSound();
    assertFalse(canvas.isTrackPlaying(141));
    // Unknown tracks answer false.
    assertFalse(canvas.isTrackPlaying(139));
    // 139 and 145 lie just outside the five tracks.
    assertFalse(canvas.isTrackPlaying(145));
  }

  @Test
  public void tracksAreMidiLongerThanTheirLimits() throws Exception {
    Emulator canvas = Emulator.canvas();
    for (int i = 0; i < 5; ++i) {
      byte[] midi = canvas.readResourceData(140 + i);
      long length = MidiSystem.getSequence(new ByteArrayInputStream(midi)).getMicrosecondLength();
      // Times 1000 turns the millisecond limit into microseconds, the unit of the MIDI length.
      assertTrue(length > canvas.trackTimeouts[i] * 1000L);
    }
  }
}
