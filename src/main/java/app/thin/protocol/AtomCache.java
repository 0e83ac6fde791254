package app.thin.protocol;

import app.util.Defaults;
import app.util.Logger;
import app.util.io.PacketReader;
import app.util.io.PacketWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the thin client's atom cache
 */
public class AtomCache extends AbstractMessageHandler {
  /**
   * Atom indexes travel as a single byte, so this limit and the one-byte encoding must change
   * together.
   */
  private int atomLimit = 256;
  /**
   * atomBytes holds atoms this side has sent; atomData holds atoms the remote side has set. The
   * two index spaces are separate.
   */
  private byte[][] atomBytes = new byte[this.atomLimit][];
  /**
   * Most recently used index first; the last entry is the one evicted.
   */
  private ArrayList<Integer> recentIndexes = new ArrayList<>();

  private byte[][] atomData = new byte[this.atomLimit][];

  private ThinControl owner;

  /**
   * Constructor for the atom cache
   *
   * @param owner Takes an instance of a ThinControl object, to associate the cache with
   */
  public AtomCache(ThinControl owner) {
    this.owner = owner;
    owner.addObserver(this);

    // Every slot starts as empty bytes, so reading an index that was never set returns an empty
    // atom rather than null.
    for (int i = 0; i < this.atomLimit; i++) {
      byte[] emptyAtom = Defaults.EMPTY_BYTES;
      this.atomBytes[i] = emptyAtom;
      this.atomData[i] = emptyAtom;
    }
  }

  /**
   * Looks up the atom data received for an atom ID
   *
   * @param atomId Atom ID known by the remote computer
   * @return Atom data specified by the atomId argument
   */
  public synchronized byte[] getAtom(int atomId) {
    return this.atomData[atomId];
  }

  /**
   * Looks up the atom data received for an atom ID as a string
   *
   * @param atomId Atom ID known by the remote computer
   * @return Atom string specified by the atomId argument
   */
  public synchronized String getAtomString(int atomId) {
    try {
      return new String(this.atomData[atomId], "UTF-8");
    } catch (Exception e) {
      Logger.warning(this, e);
    }
    return "";
  }

  /**
   * Checks other known atoms to see if a given atom was seen before
   *
   * @param atomData Atom data to check against
   * @return Atom ID used by the remote computer
   */
  public synchronized int addAtom(byte[] atomData) throws IOException {
    int i = 0;
    int atomIndex = 0;

    boolean sent = false;
    for (i = 0; i < this.recentIndexes.size(); i++) {
      // This compares array identity, not content. Equal bytes in a different array take a new
      // slot and are sent again.
      if (this.atomBytes[this.recentIndexes.get(i)] == atomData) {
        atomIndex = this.recentIndexes.get(i);
        this.recentIndexes.remove(i);
        sent = true;
        break;
      }
    }

    if (!sent) {
      if (this.recentIndexes.size() < this.atomLimit) {
        // Until the cache is full, slots are handed out in order 0, 1, 2 and so on, because no
        // entry is removed except to be moved to the front.
        atomIndex = this.recentIndexes.size();
      } else {
        // When the cache is full, the least recently used slot is reused and its atom is
        // overwritten.
        atomIndex = this.recentIndexes.get(this.recentIndexes.size() - 1);
        this.recentIndexes.remove(this.recentIndexes.size() - 1);
      }
      this.atomBytes[atomIndex] = atomData;
      // The definition is sent before the index is returned, so the remote side knows the data
      // before it sees the index.
      sendAtom(atomIndex, atomData);
    }

    this.recentIndexes.add(0, atomIndex);
    return atomIndex;
  }

  /**
   * Sends an atom index and data to the remote computer
   *
   * @param atomIndex Index of the atom in the cache
   * @param atomData Atom data to associate
   */
  private void sendAtom(int atomIndex, byte[] atomData) throws IOException {
    PacketWriter pw = new PacketWriter();

    pw.writeByte(atomIndex & 0xFF);
    pw.writeBytes(atomData);
    this.owner.firePacket(new Message(MessageType.thinControlSetAtom, pw.toByteArray()));
  }

  /**
   * Handles atom cache related messages
   *
   * @param message Atom cache message
   */
  @Override
  protected void handleMessage(Message message) {
    if (message.isHandled()) {
      return;
    }

    if (message.getType() == MessageType.thinControlSetAtom) {
      // The message is marked handled before parsing, so a malformed payload is only logged.
      message.setHandled(true);
      try {
        PacketReader pr = new PacketReader(message.getPayload());
        int atomIndex = pr.readUnsignedByte();

        // Locks the same monitor as getAtom, so readers never see a slot mid-update.
        synchronized (this) {
          this.atomData[atomIndex] = pr.readBytes();
        }
      } catch (IOException e) {
        Logger.error(this, e);
      }
    }
  }
}
