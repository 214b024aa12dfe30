/*
 * Writes a format-1 Standard MIDI File. It starts with the MThd header chunk, which holds the
 * format, the track count and the ticks per quarter note. Then, for each NoteTrack in list order,
 * it writes an MTrk chunk whose 4-byte length comes before the bytes from toBytes. All numbers are
 * big-endian, as DataOutputStream writes them. The list is kept by reference and read only when
 * writeTo runs.
 */
package lib.midi.writer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * A Standard MIDI File of format 1: a header chunk and one track chunk per NoteTrack.
 */
public class MidiScore {

  private final int resolution;
  private final List<NoteTrack> tracks;

  /**
   * @param resolution is the number of ticks per quarter note
   */
  public MidiScore(int resolution, List<NoteTrack> tracks) {
    this.resolution = resolution;
    this.tracks = tracks;
  }

  public void writeTo(File file) throws IOException {
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
      out.writeBytes("MThd");
      out.writeInt(6);
      out.writeShort(1);
      out.writeShort(tracks.size());
      out.writeShort(resolution);
      for (NoteTrack track : tracks) {
        byte[] data = track.toBytes();
        out.writeBytes("MTrk");
        out.writeInt(data.length);
        out.write(data);
      }
    }
  }
}
