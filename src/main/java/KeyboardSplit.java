/*
 * Lists the tracks of a MIDI file, or splits one listed row into a left-hand and a right-hand
 * track at a key number and writes the result as a type 1 file. main reads the sequence and its
 * file type, then fills a three-column table (channel, track name, patch) through
 * populateTrackList. The split methods read that same table, so the listing must run first. A type
 * 0 file gets one row per channel that carries data, and a type 1 file one row per track.
 * Splitting rebuilds the sequence from scratch and names every track with setTrackName.
 */
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;
import javax.swing.table.DefaultTableModel;

public class KeyboardSplit {

  /**
   * KeyboardSplit IN.mid lists the tracks; KeyboardSplit IN.mid ROW KEY OUT.mid [--lhrh] splits
   * row ROW of that list at key KEY and writes the result as a type 1 file.
   */
  public static void main(String[] args) {
    // The flag counts only with exactly five arguments whose fifth is "--lhrh". Any other fifth
    // argument fails the check below and exits with status 2.
    boolean appendLHRH = args.length == 5 && args[4].equals("--lhrh");
    if (args.length != 1 && args.length != 4 && !appendLHRH) {
      System.err.println("usage: KeyboardSplit IN.mid [ROW KEY OUT.mid [--lhrh]]");
      System.exit(2);
    }
    try {
      File file = new File(args[0]);
      Sequence sequence = MidiSystem.getSequence(file);
      int type = MidiSystem.getMidiFileFormat(file).getType();
      DefaultTableModel trackTableModel =
          new DefaultTableModel(new String[] { "Channel", "Track Name", "Patch" }, 0);
      populateTrackList(sequence, type, trackTableModel);
      // With only the input file, the table is printed with its row index first; that index is the
      // ROW argument the split form expects.
      if (args.length == 1) {
        for (int i = 0; i < trackTableModel.getRowCount(); i++) {
          System.out.println(i + "\t" + trackTableModel.getValueAt(i, 0) + "\t"
                             + trackTableModel.getValueAt(i, 1) + "\t" + trackTableModel.getValueAt(i, 2));
        }
      } else {
        // ROW and KEY are parsed as plain integers. KEY is compared with note numbers, so 60 sends
        // notes below 60 to the L.H. track and 60 and above to the R.H. track.
        Sequence newSequence = newSequenceWithSplitTrack(sequence, Integer.parseInt(args[1]),
            Integer.parseInt(args[2]), type, appendLHRH, trackTableModel);
        // The output is always written as file type 1, even when the input was type 0.
        MidiSystem.write(newSequence, 1, new File(args[3]));
      }
    } catch (IOException | InvalidMidiDataException e) {
      System.err.println("KeyboardSplit: " + e.getMessage());
      System.exit(1);
    }
  }

  public static void populateTrackList(Sequence sequence, int type, DefaultTableModel trackTableModel) {
    // Only type 0 goes the per-channel way; any other type value is listed per track.
    if (0 == type) {
      populateTrackListFromType0Sequence(sequence, trackTableModel);
    } else {
      populateTrackListFromType1Sequence(sequence, trackTableModel);
    }
  }
  
  public static void  populateTrackListFromType1Sequence(Sequence sequence, DefaultTableModel trackTableModel) {
    Track[] tracks = sequence.getTracks();
    
    for (int i = 0; i < tracks.length; i++ ) {
      Track track = tracks[i];
      String trackName = null;
      String patchName= null;
      // -1 means no channel message has been seen yet, which the row later shows as "__".
      int trackChannel = -1;
      boolean multipleChannels = false;
      for (int j = 0 ; j < track.size(); j++) {
        MidiMessage message = track.get(j).getMessage();
        int statusByte = message.getStatus();
        byte[] messageBytes = message.getMessage();
        // track name is meta event with status ff type 3
        if (messageBytes[0] == -1 && messageBytes[1] == 3) {
          // A meta event is laid out as ff, type, length, data, so the name starts at index 3 and
          // its length is read from index 2. A later name event replaces an earlier one.
          trackName =  new String(messageBytes, 3, messageBytes[2]);
        }
        // stat byte for a Program Change message is 0xCn where n = channel
        else if (messageBytes[0] >= -64 && messageBytes[0] <= -49 ) {
          patchName = GMPatchNames.stringFromPatchNumber(messageBytes[1]);
        }
        // stat byte for Channel messagea will be 0x8n thru 0xEn where n = channel
        else if ( !multipleChannels && statusByte >= 128 && statusByte < 240 ) {
          int chanTemp = statusByte & 0xf;
          if (trackChannel != -1  &&  chanTemp != trackChannel) {
            multipleChannels = true;
          } else if (trackChannel == -1) { 
            trackChannel = chanTemp;
          }
        }
      }
      String[] newRowData = new String[3];
      newRowData[0] = "";
      if (multipleChannels) {
        newRowData[0] = "Multiple";
      } else if (trackChannel != -1) {
        // Channels are shown 1-based with two digits, so internal channel 9 appears as "10".
        newRowData[0] += intTo2DigitString(trackChannel + 1);
      } else {
        newRowData[0] = "__";
      }
      if (trackName != null) {
        newRowData[1] = trackName;
      } else {
        newRowData[1] = "No Track Name";
      }

      if (patchName != null) {
        newRowData[2] = patchName;
      } else {
        newRowData[2] = "___ No Patch";
      }

      trackTableModel.addRow(newRowData);
    }
  }

  public static void  populateTrackListFromType0Sequence(Sequence sequence, DefaultTableModel trackTableModel) {
    // The three 16-entry arrays are indexed by MIDI channel 0 to 15 and keep the defaults until a
    // program change on that channel replaces them.
    String [] patchNames = { "___ No Patch",
      "___ No Patch",
      "___ No Patch",
      "___ No Patch",
      "___ No Patch",
      "___ No Patch",
      "___ No Patch",
      "___ No Patch",
      "___ No Patch",
      "___ No Patch",
      "___ No Patch",
      "___ No Patch",
      "___ No Patch",
      "___ No Patch",
      "___ No Patch",
      "___ No Patch" };
    String [] trackNames = { "No Name",
      "No Name",
      "No Name",
      "No Name",
      "No Name",
      "No Name",
      "No Name",
      "No Name",
      "No Name",
      "No Name",
      "No Name",
      "No Name",
      "No Name",
      "No Name",
      "No Name",
      "No Name" };
    boolean [] channelContainsData = { false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false };
    Track[] tracks = sequence.getTracks();

    
    // A type 0 sequence with more than one track is listed per track instead.
    if (tracks.length > 1) {
      populateTrackListFromType1Sequence(sequence, trackTableModel);
      return;
    }
    Track track = tracks[0];

    for (int i = 0 ; i < track.size(); i++) {

      MidiMessage message = track.get(i).getMessage();
      int statusByte = message.getStatus();
      // stat byte for Channel messagea will be 0x8n thru 0xEn where n = channel
      if ( statusByte >= 128 && statusByte < 240 ) {
        int chan = statusByte & 0xf;
        // Any channel message marks its channel as used, even if it has no program change.
        channelContainsData[ chan ] = true;
      }
      if (statusByte >= 0xC0 && statusByte <= 0xCF) {
        byte[] messageBytes = message.getMessage();
        int channel = statusByte & 0xf;
        String patchName;
        
        // A null lookup result leaves the default text in place; a later program change on the
        // same channel overwrites an earlier one.
        if ( ( patchName = GMPatchNames.stringFromPatchNumber(messageBytes[1]) ) != null ) {
          patchNames[channel] = patchName;
        }
        String trackName;
        if ( ( trackName = GMPatchNames.friendlyStringFromPatchNumber(messageBytes[1]) ) != null ) {
          trackNames[channel] = trackName;
        }
      }
    }
    // Rows are added in channel order and only for used channels, so row indexes are not channel
    // numbers. The split method relies on this order.
    for (int i = 0; i < 16; i++) {
      if (channelContainsData[i] ) {
        String[] newRowData = { intTo2DigitString(i + 1), trackNames[i], patchNames[i] };
        trackTableModel.addRow(newRowData);
      }
    }
  }
  
  
  public static Sequence newSequenceWithSplitTrack(Sequence sequenceToProcess, 
                                            int trackToSplitIndex, 
                                            int splitPoint, 
                                            int fileType,
                                            boolean appendLHRH,
                                            DefaultTableModel trackTableModel)
                                            throws InvalidMidiDataException {
    if (0 == fileType) {
      return newSequenceWithSplitTrackFromType0Seq( sequenceToProcess, 
                                                    trackToSplitIndex, 
                                                    splitPoint, 
                                                    appendLHRH,
                                                    trackTableModel);
    } else {
      return newSequenceWithSplitTrackFromType1Seq( sequenceToProcess, 
                                                    trackToSplitIndex, 
                                                    splitPoint, 
                                                    appendLHRH,
                                                    trackTableModel);
    }        
  }

  /**
   * Turns the single track of a type 0 sequence into track 0 for all system and meta events, then
   * one track per table row, with the chosen row taking two consecutive tracks.
   */
  public static Sequence newSequenceWithSplitTrackFromType0Seq(Sequence sequenceToProcess, 
                                                               int trackToSplitIndex, 
                                                               int splitPoint,
                                                               boolean appendLHRH,
                                                               DefaultTableModel trackTableModel) 
          throws InvalidMidiDataException {
    // Stays 0 if the table has no row at the chosen index, so channel 0 would then be treated as
    // the split channel.
    int chanToSplit = 0;
    Track[] tracks = sequenceToProcess.getTracks();
    
    if (tracks.length > 1) {
      return newSequenceWithSplitTrackFromType1Seq( sequenceToProcess, 
                                                    trackToSplitIndex, 
                                                    splitPoint, 
                                                    appendLHRH,
                                                    trackTableModel);
    }
    
    
    Sequence newSequence = new Sequence(sequenceToProcess.getDivisionType(), sequenceToProcess.getResolution());

    // Assumes the table was built from this same sequence by populateTrackListFromType0Sequence,
    // so column 0 holds a two-digit channel number.
    int numberOfTracks = trackTableModel.getRowCount();
    int[] channelToNewTrackIndex = new int[16];

    int chan;
    // create the tracks
    for (int i = 0; i < numberOfTracks + 2; i++) {
      newSequence.createTrack();
      chan = -1;
      // fill in this map for all channels that appear in the original sequence
      //    as specified in the Track List
      if (i < numberOfTracks) {
        chan = Integer.parseInt( (String) trackTableModel.getValueAt(i, 0) ) - 1;
        // Rows up to and including the split row move up by one to leave room for track 0. Later
        // rows move up by two because the split row takes two tracks. With three rows and row 1
        // split, row 0 goes to track 1, row 1 to tracks 2 and 3, and row 2 to track 4.
        if (i <= trackToSplitIndex) {
          channelToNewTrackIndex[chan] = i + 1;
        } else {
          channelToNewTrackIndex[chan] = i + 2;
        }
        if (trackToSplitIndex == i) {
          chanToSplit = chan;
        }
      }
    }
    
    System.out.println("channelToNewTrackIndex: " + Arrays.toString(channelToNewTrackIndex));

    Track[] newTracks = newSequence.getTracks();
    System.out.println("number of new tracks: " + newTracks.length);
    
    String lhTrackName;
    String rhTrackName;
    
    lhTrackName = (String) trackTableModel.getValueAt(trackToSplitIndex, 1);
    rhTrackName = lhTrackName;
    if (appendLHRH) {
      lhTrackName += " L.H.";
      rhTrackName += " R.H.";
    }
   
    // The L.H. half goes to the row's own track and the R.H. half to the one after it, both named
    // at tick 0.
    setTrackName( newTracks[trackToSplitIndex + 1],
                          lhTrackName);
    setTrackName( newTracks[trackToSplitIndex + 2],
                          rhTrackName);

    Track track = tracks[0];

    for (int i = 0; i < track.size(); i++) {
      MidiEvent event = track.get(i);
      MidiMessage message = event.getMessage();
      int statusByte = message.getStatus();
      
      // system messages go to the first track; channel messages (0x80 thru 0xEF) go to their channel's track
     if (statusByte >= 240) {
       newTracks[0].add(event);
     } else if (statusByte >= 128) {
       
        int channel = statusByte & 0xf;
        int newTrackIndex = channelToNewTrackIndex[channel];
        if (channel != chanToSplit) {
          newTracks[newTrackIndex].add(event);
        } else {
          System.out.println("channel : " + channel + " chanToSplit: " + chanToSplit + " newTrackIndex " + newTrackIndex );
          // Aftertouch, controller, program, channel pressure and pitch bend on the split channel
          // go to both halves so each half plays with the same settings.
          if (statusByte >= 0xA0) {
            newTracks[newTrackIndex].add(event);     // L.H. (always track + 1)
            newTracks[newTrackIndex + 1].add(event); // R.H. (always track + 2)
          } else {
            byte[] messageBytes = message.getMessage();
            // For note on and note off, byte 1 is the key number, and notes below splitPoint go
            // left. A note off follows its note on, since both carry the same key.
            int note = messageBytes[1];
            if (note < splitPoint) {
              newTracks[newTrackIndex].add(event);
            } else {
              newTracks[newTrackIndex + 1].add(event);
            }
          }
        }
      }
    }
    // Track 0 is skipped here and never gets a name. The two split tracks were named earlier, so
    // only the other channel tracks are named, from row i-1 before the split and row i-2 after it,
    // undoing the index shift made above.
    for (int i = 1; i < newTracks.length; i++) {
      Track theTrack = newTracks[i];
      // The check uses the track's current event count.
      if (theTrack.size() == 0) {
        newSequence.deleteTrack( theTrack );
      } else {
        if (i == trackToSplitIndex + 1 || i == trackToSplitIndex + 2) {
          continue;
        }
        // put the track name in place
        int trackIndex;
        if (i < trackToSplitIndex + 1) {
          trackIndex = i - 1;
        } else if (i > trackToSplitIndex + 2) {
          trackIndex = i - 2;
        } else {
          continue;
        }
        setTrackName( theTrack,
                      (String) trackTableModel.getValueAt(trackIndex, 1) );
      }
    }
    
    return newSequence;
  }

  //
  //  newSequenceWithSplitTrackFromType1Seq
  //
  // Split a single track in the original sequence into two tracks and write
  // them into a copy of the orignal sequence
  public static Sequence newSequenceWithSplitTrackFromType1Seq(Sequence sequenceToProcess,
                                                               int trackToSplitIndex, 
                                                               int splitPoint,
                                                               boolean appendLHRH,
                                                               DefaultTableModel trackTableModel) 
                                                               throws InvalidMidiDataException {
    /* Method;
      create the new Sequence with create tracks sized to hold the new sequence
      use the track names in the Track List we obtained from the original Sequence as 
      the names for all the tracks except the track that is going to be split. When copying
      over original Sequence track name meta events need to be stripped out.
    */
    Sequence newSequence = new Sequence( sequenceToProcess.getDivisionType(),
                                         sequenceToProcess.getResolution() );
   
    // Tracks are created in input order, so every track keeps its position except that the split
    // track is replaced by two, and the output has one more track than the input.
    Track newTrack;
    Track[] originalTracks = sequenceToProcess.getTracks();
    
    for (int i = 0; i < originalTracks.length; i++) {
      // create an new track for all the tracks that don't need to be split
      if (i != trackToSplitIndex) {
        newTrack = newSequence.createTrack();
        // Each copied track gets the name from its table row. Any name events it already has are
        // left out below, so it does not end up with two names.
        String trackName = (String) trackTableModel.getValueAt(i, 1);
        setTrackName(newTrack, trackName);
        for (int j = 0; j < originalTracks[i].size(); j++) {
          MidiEvent event = originalTracks[i].get(j);
          if ( !isTrackNameMetaEvent( event.getMessage() ) ) {
            newTrack.add(event);
          }
        }
      } else {
        // handle the track to be split
        splitTrackIntoNewSequence( originalTracks[i], newSequence, splitPoint,
                                   (String) trackTableModel.getValueAt(i, 1), appendLHRH );
      }
    }
    return newSequence;
  }

  /**
   * Tests for a meta event (status ff, read as -1 in a signed byte) of type 3, the track name.
   */
  public static boolean isTrackNameMetaEvent(MidiMessage message) {
    byte[] bytes = message.getMessage();
    return -1 == bytes[0] && 3 == bytes[1];
  }
  
  // handle the track to be split
  public static void splitTrackIntoNewSequence(Track trackToSplit, 
                                         Sequence newSequence, 
                                         int splitPoint,
                                         String trackName,
                                         boolean appendLHRH) 
                                          throws InvalidMidiDataException {
    // The halves are named from the split row's track name, with " L.H." and " R.H." appended
    // when appendLHRH is set, as in the type 0 path.
    Track pianoLHTrack = newSequence.createTrack();
    // Both halves are created together, so they sit next to each other at the end of the new
    // sequence.
    Track pianoRHTrack = newSequence.createTrack();
    setTrackName(pianoLHTrack, appendLHRH ? trackName + " L.H." : trackName);
    setTrackName(pianoRHTrack, appendLHRH ? trackName + " R.H." : trackName);

    // Iterate through the messages of this track and put them in the appropriate new track
    for (int j = 0; j < trackToSplit.size(); j++) {
      MidiEvent event = trackToSplit.get(j);
      MidiMessage message = event.getMessage();
      int statusByte = message.getStatus();
      // put all the non-channel stuff in both new channels
      // if it's a track name that is not retained, otherwise put it in both
      if (MetaMessage.META == statusByte) {
        byte[] messageBytes = message.getMessage();
        if (messageBytes[1] != 3) {
          pianoLHTrack.add(event);
          pianoRHTrack.add(event);
        }
      } else if ( statusByte >= 128 && statusByte <= 159) {
        byte[] bytes = message.getMessage();
        if ( bytes[1] < splitPoint) {
          pianoLHTrack.add(event);
        } else {
          pianoRHTrack.add(event);
        }
      } else {
        // All other channel messages and system exclusive events go to both halves, so controllers
        // and program changes reach both.
        pianoLHTrack.add(event);
        pianoRHTrack.add(event);
      }
    }
  }
  
  /**
   * Adds a type 3 meta event at tick 0 holding the name, encoded with the platform's default
   * character set.
   */
  public static void setTrackName(Track track, String trackName) throws InvalidMidiDataException {
    byte[] nameBytes = trackName.getBytes();
    MetaMessage message = new MetaMessage();
    // REVIEW Hs the channel byte been set?
    message.setMessage(3, nameBytes, nameBytes.length); 
    MidiEvent event = new MidiEvent(message, 0);
    track.add(event);
  }
  
  /**
   * Pads with one leading zero below 10, so 7 gives "07" and 12 gives "12".
   */
  public static String intTo2DigitString(int val) {
    String returnString = "";
    if (val < 10) {
      returnString += "0";
    }
    returnString += val;
    return returnString;
  }

}
