/*
 * Maps a frequency to the nearest MIDI note by counting semitones from A4.
 */
package com.lorvilio.whistlenote;

/**
 * Converts frequencies to MIDI note numbers in equal temperament, where A4 = 440 Hz = 69.
 */
class NoteConverter {

    /**
     * Returns the MIDI note number nearest to the frequency in Hz, or -1 when that number falls
     * outside 0..127.
     */
    static byte toNoteNumber(double frequency) {
        // 880 Hz is one octave above A4: 69 + 12 = 81.
        long number = Math.round(69 + 12 * Math.log(frequency / 440) / Math.log(2));
        if (number < 0 || number > 127) {
            return -1;
        }
        return (byte) number;
    }
}
