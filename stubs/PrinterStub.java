// Stand-in for a network receipt printer (raw TCP, ESC/POS), for trying the watchdog's printed warnings.
// Run: java stubs/PrinterStub.java [port]   (port 9100 by default, bound to 127.0.0.1)
// Each connection is one ticket: its text, without the ESC @ and GS V control bytes, goes to standard
// output and is appended to printed-tickets.txt in the current folder.
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class PrinterStub {
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
    try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
      System.out.println("Printer stand-in on 127.0.0.1:" + port);
      while (true) {
        try (Socket socket = server.accept()) {
          String ticket = "---- ticket " + new Date() + " ----\n" + text(socket.getInputStream().readAllBytes()) + "\n";
          System.out.print(ticket);
          System.out.flush();
          try (FileOutputStream out = new FileOutputStream("printed-tickets.txt", true)) {
            out.write(ticket.getBytes(StandardCharsets.US_ASCII));
          }
        } catch (Exception e) {
          System.err.println("Ticket failed: " + e);
        }
      }
    }
  }

  // ESC @ initialises the printer; GS V m (n) cuts the paper, with n only after m = 'A' or 'B'.
  static String text(byte[] in) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < in.length; i++) {
      // Only ESC @ and GS V are stripped; other ESC/POS commands a real printer obeys stay in the
      // text.
      if (in[i] == 0x1B && i + 1 < in.length && in[i + 1] == '@') {
        i += 1;
      } else if (in[i] == 0x1D && i + 2 < in.length && in[i + 1] == 'V') {
        i += in[i + 2] == 'A' || in[i + 2] == 'B' ? 3 : 2;
      } else {
        out.write(in[i]);
      }
    }
    return new String(out.toByteArray(), StandardCharsets.US_ASCII).trim();
  }
}
