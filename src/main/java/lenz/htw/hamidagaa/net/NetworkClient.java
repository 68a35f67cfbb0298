package lenz.htw.hamidagaa.net;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Base64;

import javax.imageio.ImageIO;

import lenz.htw.hamidagaa.Move;

/**
 * Network client to send and receive moves to and from the server, and to retrieve some important information.
 */
public class NetworkClient {
  private Socket socket;
  private InputStream input;
  private OutputStream output;

  /** Your player number. 0 to 3 to indicate your side. */
  private final int myPlayerNumber;

  /**
   * Maximum number of seconds allowed per move.
   * Your client has to receive a move and send a move within this amount of time.
   */
  private final int timeLimitInSeconds;

  /** Expected network latency in milliseconds, measured as one round trip to the server. */
  private final int expectedNetworkLatencyInMilliseconds;

  /**
   * Create a new NetworkClient and connect to the given server to the default port.
   *
   * @param hostname Hostname or ip address of server
   * @param teamName Name of team
   * @param logo Team logo image of size 256x256
   * @throws IOException On connection error
   */
  public NetworkClient(String hostname, String teamName, BufferedImage logo) throws IOException {
    // 22135 is the default port used when none is given; it has to match the port the server is
    // hosted on.
    this(hostname, 22135, teamName, logo);
  }

  /**
   * Create a new NetworkClient and connect to the given server to the given port.
   *
   * @param hostname Hostname or ip address of server
   * @param port Port of server
   * @param teamName Name of team
   * @param logo Team logo image of size 256x256
   * @throws IOException On connection error
   */
  public NetworkClient(String hostname, int port, String teamName, BufferedImage logo) throws IOException {
    // Checked before the socket is opened, so a wrong logo fails without ever connecting.
    if(logo == null || logo.getWidth() != 256 || logo.getHeight() != 256)
      throw new RuntimeException("You have to provide a 256x256 image as your team logo");

    socket = new Socket(hostname, port);
    output = socket.getOutputStream();
    input = socket.getInputStream();

    // First: Send protocol version number
    output.write(1);
    output.flush();
    // The server always answers with 1, even to a client that sent another version, so a mismatch
    // is noticed on this side by comparing the reply.
    if(input.read() != 1) {
      socket.close();
      throw new RuntimeException("Outdated client software - update your client!");
    }

    // Second: Send name and logo
    PrintWriter pw = new PrintWriter(output);
    pw.println(teamName);
    pw.println(encodeLogo(logo));
    pw.flush();

    // Third: Receive player number and time limit
    int b = input.read();
    // The server packs both values into one byte as (timeLimit << 2) + playerNumber. For example,
    // 21 gives player 1 and a limit of 5 seconds. Limits above 63 seconds do not fit into the
    // byte.
    myPlayerNumber = b & 0x3;
    timeLimitInSeconds = b / 4;

    // Fourth: Round-trip latency measurement
    long timeStart = System.currentTimeMillis();
    // The server echoes this byte only after it has sent the player number, so the timer measures
    // one full round trip.
    output.write(0); // dummy item to trigger a reply
    output.flush();
    input.read(); // receive reply from server
    // The value includes any processing delay on the server, so it is an upper estimate of the
    // latency rather than an exact one.
    expectedNetworkLatencyInMilliseconds = (int) (System.currentTimeMillis() - timeStart);
    System.out.println("Expected network latency in milliseconds: " + expectedNetworkLatencyInMilliseconds);
  }

  /**
   * Wait for the next message from the server. Returns a move, or null if the server
   * requests a move from this client.
   *
   * @return Received move or null if it is this client's turn
   */
  public Move receiveMove() {
    try {
      int from = input.read();
      // A value of -1 means the stream has ended, so the server has closed the connection.
      if(from == -1)
        throw new RuntimeException("This should not happen unless the game is already over! At least for you...");
      else if(from == 201)
        return null; // server requests this client's move
      else if(from == 207)
        throw new RuntimeException("You got kicked because your move was invalid!");
      // The second byte is not checked for -1, so a connection that closes here yields a move
      // whose to field is -1.
      int to = input.read();
      return new Move(from, to);
    } catch(IOException e) {
      throw new RuntimeException("Failed to receive move", e);
    }
  }

  /**
   * Send a move to the server.
   *
   * @param move Your new move to send
   */
  public void sendMove(Move move) {
    try {
      // This check sits inside the try block, but it is a RuntimeException and so is not wrapped
      // as a send failure.
      if(move == null)
        throw new RuntimeException("Cannot send null move");
      // OutputStream.write sends only the low 8 bits, so from and to must stay within 0 to 255.
      output.write(move.from);
      output.write(move.to);
      output.flush();
    } catch(IOException e) {
      throw new RuntimeException("Failed to send move", e);
    }
  }

  /**
   * Returns your player number between 0 and 3 to indicate your side.
   *
   * @return Your player number
   */
  public int getMyPlayerNumber() {
    return myPlayerNumber;
  }

  /**
   * Maximum number of seconds allowed per move.
   * Your client has to receive a move and send a move within this amount of time.
   *
   * @return Time limit in seconds
   */
  public int getTimeLimitInSeconds() {
    return timeLimitInSeconds;
  }

  /**
   * Expected network latency in milliseconds between your client application and the server,
   * measured as one round trip.
   *
   * @return Expected network latency in milliseconds
   */
  public int getExpectedNetworkLatencyInMilliseconds() {
    return expectedNetworkLatencyInMilliseconds;
  }

  /**
   * Encode the image into a Base64 string.
   *
   * @return Base64 encoded string representing the PNG-compressed image
   */
  private static String encodeLogo(BufferedImage logo) {
    // The image is sent as PNG in Base64 so that it fits on one text line; the server reads it
    // with readLine.
    try(ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
      ImageIO.write(logo, "PNG", baos);
      return Base64.getEncoder().encodeToString(baos.toByteArray());
    } catch(IOException e) {
      throw new RuntimeException("Unable to transmit image", e);
    }
  }
}
