/*
 * Holds note events as absolute ticks with their three-byte channel messages, and encodes them as
 * an MTrk chunk body only in toBytes. Notes may be added in any order. toBytes sorts a copy by
 * tick and writes each gap since the previous event as a variable-length quantity.
 */
package lib.midi.writer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One track of a Standard MIDI File: the Note On and Note Off events of its notes.
 */
public class NoteTrack {

  private static final class Event {
    final long tick;
    final byte[] data;

    Event(long tick, byte[] data) {
      this.tick = tick;
      this.data = data;
    }
  }

  private final List<Event> events = new ArrayList<>();

  /**
   * Adds a Note On at tick and a Note Off at tick + duration on the channel (0..15).
   */
  public void addNote(int channel, int pitch, int velocity, long tick, long duration) {
    events.add(new Event(tick, new byte[] {(byte) (0x90 | channel), (byte) pitch, (byte) velocity}));
    events.add(new Event(tick + duration, new byte[] {(byte) (0x80 | channel), (byte) pitch, 0}));
  }

  /**
   * Returns the track's events in time order, each after its variable-length delta time, closed
   * by the End of Track meta event.
   */
  byte[] toBytes() {
    List<Event> sorted = new ArrayList<>(events);
    // The sort is stable, so a Note Off added before a Note On at the same tick stays before it.
    sorted.sort(Comparator.comparingLong(e -> e.tick));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    long last = 0;
    for (Event e : sorted) {
      writeVariableLength(out, e.tick - last);
      out.write(e.data, 0, e.data.length);
      last = e.tick;
    }
    // A zero delta and End of Track (FF 2F 00) close every track, even an empty one.
    out.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);
    return out.toByteArray();
  }

  /**
   * Seven bits a byte, most significant first, the high bit set on every byte but the last.
   */
  private static void writeVariableLength(ByteArrayOutputStream out, long value) {
    // ORing in 1 lets a value of 0 give shift 0, so a zero delta still writes one byte.
    int shift = 63 - Long.numberOfLeadingZeros(value | 1);
    // Rounding shift down to a multiple of 7 aligns the 7-bit groups. For 200 the top bit is 7, so
    // 0x81 and then 0x48 are written.
    for (shift -= shift % 7; shift > 0; shift -= 7) {
      out.write((int) (0x80 | (value >> shift) & 0x7F));
    }
    out.write((int) (value & 0x7F));
  }
}
