package app.thin.protocol;

import app.observe.PairSignal;
import app.observe.SingleSignal;
import app.util.Logger;
import app.util.value.Holder;
import app.util.io.PacketReader;
import app.util.io.PacketWriter;

import java.io.IOException;
import java.util.Observable;

/**
 * Base class used for MessageType.thinControl.. messages
 */
public abstract class ThinControl extends Observable {
  /**
   * Field initializers run before the constructor body, so the cache is already registered as an
   * observer of this object before any message can be dispatched.
   */
  private AtomCache atoms = new AtomCache(this);

  /**
   * Signals that a quit message has arrived
   */
  public final SingleSignal<String> quitEvent = new SingleSignal<>();

  /**
   * Signals that a question was asked about the environment
   */
  public final PairSignal<ThinEnvironment, Holder<String>> needEnvironmentEvent = new PairSignal<>();

  /**
   * Signals that a pong has arrived
   */
  public final SingleSignal<Integer> pongEvent = new SingleSignal<>();

  /**
   * Signals that a serialized packet is ready to be sent
   */
  public SingleSignal<byte[]> packetEvent = new SingleSignal<>();

  /**
   * ThinControl constructor
   */
  ThinControl() {
    this.needEnvironmentEvent.pause();
  }

  /**
   * Computes half of the round trip time from the timestamp carried by a pong
   *
   * @param pr Packet reader object
   * @return Half of the elapsed milliseconds since the timestamp was written
   */
  @SuppressWarnings("boxing")
  private Integer readPingTime(PacketReader pr) throws IOException {
    long ts = pr.readLong();
    // The pong carries the timestamp this side wrote in sendPing, so both times come from the
    // local clock. For example, written at 1000 and read at 1080 gives 80 >> 1 = 40 ms. The cast
    // to int keeps only the low 32 bits.
    return (int) ((System.currentTimeMillis() - ts) >> 1);
  }

  /**
   * Processes a message recieved
   *
   * @param msg Message to process
   */
  @SuppressWarnings("boxing")
  public void dispatch(Message msg) {
    if (msg.isHandled()) {
      return;
    }
    try {
      switch (msg.getType()) {

        case thinControlQuit:
          Logger.debug(this, "Received thinControlQuit, and firing eventControlQuit.");
          msg.setHandled(true);
          PacketReader quitReader = new PacketReader(msg.getPayload());
          String message = quitReader.readString();
          // A quit is answered with a quit carrying the same text. That reply is sent before
          // listeners see quitEvent.
          sendQuit(message);
          quitEvent.fire(message);
          Logger.debug(this, "eventControlQuit was fired with the following parameters: message[ " + Logger.escape(message)
              + " ]");
          break;

        case thinControlNeedEnvironment:
          Logger.debug(this, "Received thinControlNeedEnvironment, and firing eventControlNeedEnvironment.");
          msg.setHandled(true);
          PacketReader environmentReader = new PacketReader(msg.getPayload());
          int keyCode = environmentReader.readVariableInt();
          ThinEnvironment key = ThinEnvironment.fromValue(keyCode);
          Holder<String> result = new Holder<>();
          // An unknown key leaves the answer unfilled. The message still counts as handled, so
          // observers never receive it.
          if (key == null) {
            Logger.debug(this, "ThinEnvironment has no enum defined with value " + keyCode
                + " (\"key\" parameter). Aborting eventControlNeedEnvironment.");
          } else {
            this.needEnvironmentEvent.fire(key, result);
            Logger.debug(this, "eventControlNeedEnvironment was fired with the following parameters: key[ ThinEnvironment."
                + key.name() + " ]");
          }
          break;

        case thinControlPong:
          Logger.debug(this, "Received thinControlPong, and firing eventControlPong.");
          msg.setHandled(true);
          PacketReader pongReader = new PacketReader(msg.getPayload());
          Integer pingTime = readPingTime(pongReader);
          this.pongEvent.fire(pingTime);
          Logger.debug(this, "eventControlPong was fired with the following parameters: pingTime[ " + pingTime + " ]");
          break;

        case thinControlPing:
          // The ping payload is echoed back unchanged, so the remote side gets its own timestamp
          // back in the pong.
          firePacket(new Message(MessageType.thinControlPong, msg.getPayload()));
          msg.setHandled(true);
          break;

        // Compression messages are marked handled without any action, so they never reach
        // observers.
        case thinCompressStream:
          msg.setHandled(true);
          break;

        case thinCompressReset:
          msg.setHandled(true);
          break;

        // Any other type stays unhandled and is passed to observers below. This includes
        // thinControlSetAtom, which AtomCache handles.
        default:
      }
    } catch (IOException e) {
      Logger.warning(this, e);
    }
    if (!msg.isHandled()) {
      // java.util.Observable ignores notifyObservers unless setChanged was called first.
      setChanged();
      notifyObservers(msg);
    }
  }

  /**
   * Fires the serialized message so that it can be sent to the remote side
   *
   * @param msg Message to send
   */
  public void firePacket(Message msg) throws IOException {
    packetEvent.fire(msg.serialize());
  }

  /**
   * Reads a string atom from a packet
   */
  public String readAtomString(PacketReader pr) throws IOException {
    // One unsigned byte gives 0 to 255, which matches the 256 slots in the cache.
    int atomIndex = pr.readUnsignedByte();
    return atoms.getAtomString(atomIndex);
  }

  /**
   * Creates a coded ping packet
   */
  public void sendPing() throws IOException {
    Logger.debug(this, "ControlPing was called with no parameters.");
    PacketWriter pb = new PacketWriter();
    writeTimestamp(pb);
    firePacket(new Message(MessageType.thinControlPing, pb.toByteArray()));
  }

  /**
   * Creates a coded quit message
   */
  public void sendQuit(String message) throws IOException {
    Logger.debug(this, "ControlQuit was called with the following parameters: message[ " + Logger.escape(message) + " ]");
    PacketWriter pb = new PacketWriter();
    pb.writeString(message);
    firePacket(new Message(MessageType.thinControlQuit, pb.toByteArray()));
  }

  /**
   * Reads the atom bytes from a byte buffer by index
   */
  public byte[] readAtomBytes(PacketReader pr) throws IOException {
    int atomIndex = pr.readUnsignedByte();
    return atoms.getAtom(atomIndex);
  }

  /**
   * Writes the atom index of the given data to a byte buffer
   */
  public void writeAtom(PacketWriter pw, byte[] atomData) throws IOException {
    // When the atom is new, addAtom sends its definition packet first, so that packet goes out
    // ahead of the caller's packet that holds the index.
    pw.writeByte(atoms.addAtom(atomData));
  }

  /**
   * Puts the system time in milliseconds on a byte buffer
   */
  private void writeTimestamp(PacketWriter pw) throws IOException {
    pw.writeLong(System.currentTimeMillis());
  }
}
