package com.lorvilio.whistlenote;

import java.io.Serializable;
import java.util.Locale;

/**
 * Models a note by its MIDI note number and its duration.
 */
class Note implements Serializable {

    // Note names can be changed at runtime
    private static String[] noteNames = new String[] {"C", "C#", "D", "D#", "E","F", "F#", "G", "G#", "A", "A#", "B"};

    // MIDI note number
    private byte number;

    // Duration of the note in milliseconds
    private final long duration;

    Note (byte number, long duration) {
        setNumber(number);
        this.duration = duration;
    }

    /* Construct note from string in text format
     * The note must be constructed in the format $note$octave
     * where $note therefore follows the currently used notes
     * (e.g. B could be H in German) and $octave is a single digit
     * in the octave system where C0 is the lowest note.
     * E.g. note C followed by octave 0 would be C0
     * */
    Note(String note) throws NoteFormatException {
        // Any failure, such as null input, an unknown name, a non-digit octave or a number outside
        // 0 to 127, becomes a NoteFormatException.
        try {
            byte n = -1;
            // Every name is tried and the last match wins, so "C#4" resolves to C# rather than C.
            for (byte no = 0; no < noteNames.length; no++) {
                if (note.startsWith(noteNames[no])) {
                    n = no;
                }
            }
            if(n == -1){
                throw new IllegalArgumentException();
            }
            // Only the last character is read as the octave, and the number is (octave + 1) * 12 +
            // index. For example, "A4" gives 5 * 12 + 9 = 69.
            n = (byte) ((Byte.parseByte(note.substring(note.length() - 1)) + 1) * 12 + n);
            setNumber(n);
            this.duration = 300;
        } catch (Exception e){
            throw new NoteFormatException("Cannot parse note " + note);
        }
    }

    // Replaces the note names used for parsing and naming all notes
    static void setNoteNames(String[] noteNames){
        // The array is stored without copying. It needs twelve entries because getName indexes it
        // by number % 12.
        Note.noteNames = noteNames;
    }

    public Note copy() {
        return new Note(number, duration);
    }

    void setNumber(byte number) {
        if (number < 0 || number > 127) {
            throw new IllegalArgumentException("Notes must be between 0 and 127");
        }
        this.number = number;
    }

    String getName() {
        return noteNames[this.number % 12];
    }

    byte getNumber() { return number; }

    /**
     * MIDI 60 gives octave 4, which matches the +1 offset used when parsing.
     */
    int getOctave() {
        return this.number / 12 - 1;
    }

    public String toString() {
        return String.format(Locale.US, "%1$s %2$s", getName(), getOctave());
    }
}
