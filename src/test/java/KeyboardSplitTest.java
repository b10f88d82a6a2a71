/*
 * Tests the track listing and the command-line split in KeyboardSplit using small MIDI sequences
 * built in memory. The rows helper fills a three-column table through populateTrackList and
 * returns its rows as plain lists. The split helper writes a sequence to a temporary file and runs
 * main with a row and a split key. It then reads the written file back and renders each track as
 * its name, its note-on keys and its program changes. Type 0 tests expect one row per channel in
 * use and type 1 tests one row per track. The split tests expect the chosen part cut at the key
 * into a lower and an upper track, with the other tracks kept.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.table.DefaultTableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyboardSplitTest {

  /**
   * Gives each test a fresh directory, so the fixed names in.mid and out.mid used by split never
   * clash between tests.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Note-ons get velocity 90 and every other command a second data byte of 0. This four-argument
   * ShortMessage constructor rejects an out-of-range channel or data byte, which is why the
   * out-of-range program change in the first test is built another way.
   */
  private static void add(Track track, int command, int channel, int data1, long tick) throws Exception {
    track.add(new MidiEvent(new ShortMessage(command, channel, data1, command == ShortMessage.NOTE_ON ? 90 : 0), tick));
  }

  // Notes 48, 59, 60 and 72 on the channel, after a program change to Church Organ.
  private static void addOrganPart(Track track, int channel) throws Exception {
    // Program 19 at tick 0 precedes every note. The notes start at ticks 0, 120, 240 and 360 and
    // each lasts 100 ticks, so none overlap, and with key 60 the first two fall below the key and
    // the last two at or above it.
    add(track, ShortMessage.PROGRAM_CHANGE, channel, 19, 0);
    long tick = 0;
    for (int key : new int[] { 48, 59, 60, 72 }) {
      add(track, ShortMessage.NOTE_ON, channel, key, tick);
      add(track, ShortMessage.NOTE_OFF, channel, key, tick + 100);
      tick += 120;
    }
  }

  /**
   * Row 1 of this sequence's listing is the Organ track, which plays on channel 1 and is shown as
   * "02". The conductor track carries only its name.
   */
  private static Sequence type1Sequence() throws Exception {
    Sequence sequence = new Sequence(Sequence.PPQ, 480);
    KeyboardSplit.setTrackName(sequence.createTrack(), "Conductor");
    Track organ = sequence.createTrack();
    KeyboardSplit.setTrackName(organ, "Organ");
    addOrganPart(organ, 1);
    Track bass = sequence.createTrack();
    KeyboardSplit.setTrackName(bass, "Bass");
    add(bass, ShortMessage.NOTE_ON, 2, 40, 0);
    return sequence;
  }

  /**
   * getDataVector holds one inner list per row, and each is copied into an ArrayList so it
   * compares directly with the expected lists.
   */
  private static List<List<Object>> rows(Sequence sequence, int type) {
    DefaultTableModel table = new DefaultTableModel(new String[] { "Channel", "Track Name", "Patch" }, 0);
    KeyboardSplit.populateTrackList(sequence, type, table);
    List<List<Object>> rows = new ArrayList<>();
    for (Object row : table.getDataVector()) {
      rows.add(new ArrayList<>((List<?>) row));
    }
    return rows;
  }

  // Writes the sequence as a file of the type, runs main on it with ROW KEY OUT.mid [--lhrh] and
  // gives each track of the file written as "name: keys of note ons, p + program changes".
  private List<String> split(Sequence sequence, int type, String... args) throws Exception {
    File in = folder.newFile("in.mid");
    File out = new File(folder.getRoot(), "out.mid");
    MidiSystem.write(sequence, type, in);
    // args[0] and args[1] are the row and the split key, placed between the input and output
    // paths. Any further arguments, such as --lhrh, follow the output path.
    List<String> mainArgs = new ArrayList<>(Arrays.asList(in.getPath(), args[0], args[1], out.getPath()));
    mainArgs.addAll(Arrays.asList(args).subList(2, args.length));
    KeyboardSplit.main(mainArgs.toArray(new String[0]));
    List<String> tracks = new ArrayList<>();
    for (Track track : MidiSystem.getSequence(out).getTracks()) {
      String name = "";
      List<String> events = new ArrayList<>();
      for (int i = 0; i < track.size(); i++) {
        MidiMessage message = track.get(i).getMessage();
        // Meta type 3 is the track name. A track without one renders with an empty name, as in the
        // first track of the type 0 split.
        if (message instanceof MetaMessage && ((MetaMessage) message).getType() == 3) {
          name = new String(((MetaMessage) message).getData());
        } else if (message instanceof ShortMessage) {
          ShortMessage shortMessage = (ShortMessage) message;
          if (shortMessage.getCommand() == ShortMessage.NOTE_ON) {
            events.add("" + shortMessage.getData1());
          } else if (shortMessage.getCommand() == ShortMessage.PROGRAM_CHANGE) {
            events.add("p" + shortMessage.getData1());
          }
        }
      }
      tracks.add(name + ": " + String.join(" ", events));
    }
    return tracks;
  }

  @Test
  public void listsType0SequenceOneRowPerChannelInUse() throws Exception {
    Sequence sequence = new Sequence(Sequence.PPQ, 480);
    Track track = sequence.createTrack();
    add(track, ShortMessage.PROGRAM_CHANGE, 0, 19, 0);
    // The later program change wins, so channel 0 is listed as "Gunshot" and "128 Gunshot".
    add(track, ShortMessage.PROGRAM_CHANGE, 0, 127, 10);
    // Channel 9 has no program change, so its row, "10", keeps the default name and patch texts.
    add(track, ShortMessage.NOTE_ON, 9, 36, 20);
    // A program change whose data byte is outside 0-127 leaves the default texts.
    track.add(new MidiEvent(new ShortMessage(new byte[] { (byte) 0xC2, (byte) 0x80 }) { }, 30));
    // The "Song" name does not appear in any expected row. Channel 0's second column comes from
    // its patch, and the other channels read "No Name".
    KeyboardSplit.setTrackName(track, "Song");

    // Rows come in ascending channel order, each channel shown 1-based in two digits.
    assertEquals(Arrays.asList(Arrays.asList("01", "Gunshot", "128 Gunshot"),
                               Arrays.asList("03", "No Name", "___ No Patch"),
                               Arrays.asList("10", "No Name", "___ No Patch")),
                 rows(sequence, 0));
  }

  @Test
  public void listsType1SequenceOneRowPerTrack() throws Exception {
    Sequence sequence = type1Sequence();
    // A second channel on the Bass track turns its channel column into "Multiple".
    add(sequence.getTracks()[2], ShortMessage.NOTE_ON, 3, 40, 10);
    // This unnamed fourth track has only a program change. It shows "__" as its channel yet still
    // reports patch 0 as "001 Acoustic Grand Piano".
    add(sequence.createTrack(), ShortMessage.PROGRAM_CHANGE, 4, 0, 0);

    assertEquals(Arrays.asList(Arrays.asList("__", "Conductor", "___ No Patch"),
                               Arrays.asList("02", "Organ", "020 Church Organ"),
                               Arrays.asList("Multiple", "Bass", "___ No Patch"),
                               Arrays.asList("__", "No Track Name", "001 Acoustic Grand Piano")),
                 rows(sequence, 1));
  }

  @Test
  public void splitsType0FileAtKeyIntoChannelTracks() throws Exception {
    Sequence sequence = new Sequence(Sequence.PPQ, 480);
    Track track = sequence.createTrack();
    add(track, ShortMessage.NOTE_ON, 2, 40, 0);
    addOrganPart(track, 0);

    // Row 0 picks channel 0. Keys 48 and 59 go to the lower track and 60 and 72 to the upper one,
    // each half repeating p19 and named from its patch. The empty unnamed first track and the
    // channel 2 track are kept.
    assertEquals(Arrays.asList(": ",
                               "Church Organ: p19 48 59",
                               "Church Organ: p19 60 72",
                               "No Name: 40"),
                 split(sequence, 0, "0", "60"));
  }

  @Test
  public void splitsType1FileAtKeyKeepingOtherTracks() throws Exception {
    // --lhrh appends L.H. and R.H. to the Organ name, while Conductor and Bass pass through
    // unchanged in their places.
    assertEquals(Arrays.asList("Conductor: ",
                               "Organ L.H.: p19 48 59",
                               "Organ R.H.: p19 60 72",
                               "Bass: 40"),
                 split(type1Sequence(), 1, "1", "60", "--lhrh"));
  }

  @Test
  public void type1SplitWithoutLHRHNamesBothHalvesFromTheTable() throws Exception {
    // Without --lhrh, both halves take the name shown in the table, so only the middle two tracks
    // are checked.
    List<String> tracks = split(type1Sequence(), 1, "1", "60");
    assertEquals(Arrays.asList("Organ: p19 48 59", "Organ: p19 60 72"), tracks.subList(1, 3));
  }
}
