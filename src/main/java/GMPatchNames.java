/**
 * General MIDI Level 1 instrument names, looked up by program number 0 thru 127.
 */
public class GMPatchNames {

  /**
   * Indexed by the 0-based program number, so the order here is the lookup order and the array
   * must keep its 128 entries. Its length is the upper bound checked in
   * friendlyStringFromPatchNumber, so adding or removing an entry changes which numbers are
   * accepted and shifts every name after it.
   */
  private static final String[] patchNames = {
    "Acoustic Grand Piano", "Bright Acoustic Piano", "Electric Grand Piano", "Honky-tonk Piano",
    "Electric Piano 1", "Electric Piano 2", "Harpsichord", "Clavi",
    "Celesta", "Glockenspiel", "Music Box", "Vibraphone",
    "Marimba", "Xylophone", "Tubular Bells", "Dulcimer",
    "Drawbar Organ", "Percussive Organ", "Rock Organ", "Church Organ",
    "Reed Organ", "Accordion", "Harmonica", "Tango Accordion",
    "Acoustic Guitar (nylon)", "Acoustic Guitar (steel)", "Electric Guitar (jazz)", "Electric Guitar (clean)",
    "Electric Guitar (muted)", "Overdriven Guitar", "Distortion Guitar", "Guitar harmonics",
    "Acoustic Bass", "Electric Bass (finger)", "Electric Bass (pick)", "Fretless Bass",
    "Slap Bass 1", "Slap Bass 2", "Synth Bass 1", "Synth Bass 2",
    "Violin", "Viola", "Cello", "Contrabass",
    "Tremolo Strings", "Pizzicato Strings", "Orchestral Harp", "Timpani",
    "String Ensemble 1", "String Ensemble 2", "SynthStrings 1", "SynthStrings 2",
    "Choir Aahs", "Voice Oohs", "Synth Voice", "Orchestra Hit",
    "Trumpet", "Trombone", "Tuba", "Muted Trumpet",
    "French Horn", "Brass Section", "SynthBrass 1", "SynthBrass 2",
    "Soprano Sax", "Alto Sax", "Tenor Sax", "Baritone Sax",
    "Oboe", "English Horn", "Bassoon", "Clarinet",
    "Piccolo", "Flute", "Recorder", "Pan Flute",
    "Blown Bottle", "Shakuhachi", "Whistle", "Ocarina",
    "Lead 1 (square)", "Lead 2 (sawtooth)", "Lead 3 (calliope)", "Lead 4 (chiff)",
    "Lead 5 (charang)", "Lead 6 (voice)", "Lead 7 (fifths)", "Lead 8 (bass + lead)",
    "Pad 1 (new age)", "Pad 2 (warm)", "Pad 3 (polysynth)", "Pad 4 (choir)",
    "Pad 5 (bowed)", "Pad 6 (metallic)", "Pad 7 (halo)", "Pad 8 (sweep)",
    "FX 1 (rain)", "FX 2 (soundtrack)", "FX 3 (crystal)", "FX 4 (atmosphere)",
    "FX 5 (brightness)", "FX 6 (goblins)", "FX 7 (echoes)", "FX 8 (sci-fi)",
    "Sitar", "Banjo", "Shamisen", "Koto",
    "Kalimba", "Bag pipe", "Fiddle", "Shanai",
    "Tinkle Bell", "Agogo", "Steel Drums", "Woodblock",
    "Taiko Drum", "Melodic Tom", "Synth Drum", "Reverse Cymbal",
    "Guitar Fret Noise", "Breath Noise", "Seashore", "Bird Tweet",
    "Telephone Ring", "Helicopter", "Applause", "Gunshot" };

  /**
   * The 1-based patch number in three digits, a space and the name: 0 gives
   * "001 Acoustic Grand Piano". Null outside 0 thru 127.
   */
  public static String stringFromPatchNumber(int patch) {
    // Reusing the name lookup keeps the range check in one place. A null name means the patch was
    // out of range, so no number prefix is built for it.
    String name = friendlyStringFromPatchNumber(patch);
    if (name == null) {
      return null;
    }
    // The stored index is 0-based but the shown number is 1-based, and %03d pads it to three
    // digits: patch 19 gives "020 Church Organ", and patch 127 gives "128 Gunshot". Only patches 0
    // thru 127 reach here, so the number never needs more than three digits.
    return String.format("%03d ", patch + 1) + name;
  }

  /**
   * The name alone: 0 gives "Acoustic Grand Piano". Null outside 0 thru 127.
   */
  public static String friendlyStringFromPatchNumber(int patch) {
    // Out-of-range input returns null rather than throwing, so every caller must test for null: -1
    // and 128 both give null. An unsigned data byte of 128 lands here too.
    if (patch < 0 || patch >= patchNames.length) {
      return null;
    }
    return patchNames[patch];
  }
}
