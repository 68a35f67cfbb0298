package lenz.htw.hamidagaa.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Random;

import lenz.htw.hamidagaa.PlayerMove;

/**
 * GameServer - accepts four client connections, assigns their player numbers and requests moves from them.
 * <p>
 * In order to establish a connection, the following steps are performed for each client:
 * <ol>
 * <li>Client connects to server</li>
 * <li>Client sends protocol version byte 1</li>
 * <li>Server replies with protocol version byte 1</li>
 * <li>If the client sent another version, the server ignores it and waits for the next connection.</li>
 * <li>Client sends its team name as a line of text</li>
 * <li>Client sends its Base64 encoded PNG logo as a line of text</li>
 * </ol>
 * After all four clients have been connected (and optionally shuffled), each client receives one byte
 * {@code (timeLimit << 2) + playerNumber}. The server then echoes one dummy byte from the client,
 * which the client uses to measure the network latency.
 * <p>
 * To request a move, the server sends byte 201 and the client replies with two bytes: from and to.
 */
public final class GameServer {
  /** Time limit per move in seconds */
  private final int timeLimit;

  /** List of client connections */
  public ClientConnection[] clients = new ClientConnection[4];

  /**
   * Creates a new game server.
   *
   * @param timeLimit Time limit per player in seconds per move
   */
  public GameServer(int timeLimit) {
    this.timeLimit = timeLimit;
  }

  /**
   * Waits until all clients have connected and sends them their player numbers. This method blocks until done.
   *
   * @param port Port to host on
   * @param randomizePlayerNumbers If true, randomize player numbers by swapping positions in the connection list (clients[index] will be swapped with clients[rnd.nextInt(clients.length)])
   */
  public final void hostGame(int port, boolean randomizePlayerNumbers) {
    try(ServerSocket server = new ServerSocket(port)) {
      System.out.println("Server listening on " + getLocalAddress() + ":" + port);
      for(int i = 0; i < clients.length; i++) {
        while(true) {
          System.out.println("Server waiting for " + (clients.length - i) + " connections...");
          // Each connection whose version does not match is replaced in the same slot, so slot i
          // only advances once a client sent version 1.
          clients[i] = new ClientConnection(server.accept());
          System.out.println("Incoming connection from " + clients[i].socket.getInetAddress().getHostAddress());
          // First: Version number is received and returned
          int protocolVersion = clients[i].input.read();
          // The reply is always 1, even when the version is wrong; the client is left to detect
          // the mismatch.
          clients[i].output.write(1);
          clients[i].output.flush();
          if(protocolVersion != 1) {
            System.err.println(clients[i].socket.getInetAddress().getHostAddress() + " uses outdated software version!");
            clients[i].socket.close();
          } else
            break;
        }
        // Second: Receive name & logo
        BufferedReader br = new BufferedReader(new InputStreamReader(clients[i].input));
        clients[i].teamName = sanitizeTeamName(br.readLine());
        System.out.println("Welcome " + clients[i].teamName);
        clients[i].encodedLogo = br.readLine();
        System.out.println(clients[i].teamName + " successfully connected");
      }

      // Third: Randomize player positions
      if(randomizePlayerNumbers) {
        // Each slot is swapped with a random slot, possibly itself. Every client keeps exactly one
        // slot.
        Random rnd = new Random();
        for(int i = 0; i < clients.length; i++) {
          int swapWith = rnd.nextInt(clients.length);
          ClientConnection temp = clients[i];
          clients[i] = clients[swapWith];
          clients[swapWith] = temp;
        }
      }

      // Fourth: Tell clients about their player numbers
      for(int i = 0; i < clients.length; i++) {
        // The player number takes the low two bits and the time limit the rest. For example, a
        // limit of 5 for slot 2 gives byte 22. A timeLimit above 63 overflows the byte the client
        // reads.
        clients[i].output.write((timeLimit << 2) + i);

        // Fifth: Latency measurement (server echoes the client's dummy byte)
        clients[i].socket.setSoTimeout(timeLimit * 1000 + 200);
        // The client's dummy byte is echoed back so the client can time a round trip. No flush
        // happens here.
        clients[i].output.write(clients[i].input.read());
      }
    } catch(IOException e) {
      throw new RuntimeException("A client failed to connect", e);
    }
  }

  /**
   * Truncates the team name to 15 characters, converts it to upper case and replaces
   * characters outside the range ' ' to '\' with spaces.
   *
   * @param teamName Team name to sanitize
   * @return sanitized string
   */
  private static String sanitizeTeamName(String teamName) {
    if (teamName.length() > 15)
      teamName = teamName.substring(0, 15);
    // Upper-casing first means lower-case letters survive the range check below, which only allows
    // characters from 32 to 92.
    teamName = teamName.toUpperCase();
    for(int i = 0; i < teamName.length(); i++)
      if(teamName.charAt(i) < 32 || teamName.charAt(i) > 92)
        teamName = teamName.substring(0, i) + " " + teamName.substring(i + 1, teamName.length());
    return teamName;
  }

  /**
   * Find the first non-loopback IPv4 address of this machine, or else the first non-loopback address, or else the loopback address.
   *
   * @return Local IP address string
   */
  private static String getLocalAddress() throws SocketException {
    InetAddress inetAddress = null;
    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
    while(interfaces.hasMoreElements()) {
      NetworkInterface current = interfaces.nextElement();
      Enumeration<InetAddress> addresses = current.getInetAddresses();
      while(addresses.hasMoreElements()) {
        InetAddress current_addr = addresses.nextElement();
        if(current_addr.isLoopbackAddress())
          continue; // skip loopback
        if(current_addr instanceof Inet4Address)
          return current_addr.getHostAddress(); // prefer IPv4
        if(inetAddress == null)
          inetAddress = current_addr;
      }
    }
    if(inetAddress == null)
      inetAddress = InetAddress.getLoopbackAddress(); // the machine has only loopback addresses
    return inetAddress.getHostAddress();
  }

  /**
   * Request a move from the given client and wait for it until the socket timeout.
   *
   * @return Received move, or null on timeout or error
   */
  public final PlayerMove requestMove(int clientIndex) {
    try {
      System.out.println(clients[clientIndex].teamName + "'s turn...");
      // Request move from client
      clients[clientIndex].output.write(201);
      clients[clientIndex].output.flush();

      // Receive move from client
      int from = clients[clientIndex].input.read();
      int to = clients[clientIndex].input.read();
      PlayerMove playerMove = new PlayerMove(clientIndex, from, to);
      System.out.println("Received move from " + clients[clientIndex].teamName + ": " + playerMove);
      return playerMove;
    } catch(SocketTimeoutException e) { // client exceeded the time limit
      System.err.println("Client " + clients[clientIndex].teamName + " failed to deliver move within time limit");
      // Marking the client as disconnected is the only record of a timeout; the caller just gets
      // null back.
      clients[clientIndex].connected = false;
    } catch(IOException e) { // receive error
      System.err.println("Client " + clients[clientIndex].teamName + " failed to deliver move");
      e.printStackTrace(System.err);
      clients[clientIndex].connected = false;
    }
    return null;
  }
}
