/*
 * Starts the server. Exactly three arguments override the host, port and mode. Mode 1, the
 * default, registers a classroom area that handlers test on each movement; any other mode builds
 * the one classroom this process serves. It then accepts sockets forever, numbering them from 1,
 * adds each handler to the shared list under its lock, and hands it to a cached thread pool, one
 * thread per connection.
 */
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Server {
    /**
     * Shared by every handler, which lock it for each broadcast and removal.
     */
    private static ArrayList<ClientHandler> clients = new ArrayList<>();
    private static ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Incremented before each handler is built, so the first client is 1. Numbers are not reused
     * after disconnects.
     */
    private static int num = 0;
    private static ArrayList<Aula> aules = new ArrayList<>();
    private static Aula aula;
    private static String IP = "192.168.68.104";
    private static int port = 3000;
    /**
     * Mode 1 runs the main server with area checks; any other value runs a classroom server.
     */
    private static int main = 1;

    public static void main(String[] args) throws IOException {
        DatabaseConnection connection = new DatabaseConnection();

        // Any other argument count keeps the defaults; a non-numeric port or mode makes parseInt
        // throw and stops startup.
        if(args.length == 3) {
            IP = args[0];
            port = Integer.parseInt(args[1]);
            main = Integer.parseInt(args[2]);

            System.out.println("IP: " + IP + " port: " + port + " main: " + main);
        }

        ClientHandler clientHandler = null;

        if(main == 1) {
            float[] position = new float[3];
            position[0] = 19.0f;
            position[1] = 0.001440883f;
            position[2] = 20.2f;

            // Clients that walk within 3 units of this point are sent this host with port 6000.
            Aula aula = new Aula(position, IP, 6000);
            aules.add(aula);
        } else {
            float[] position = new float[3];
            position[0] = 19.0f;
            position[1] = 0.001440883f;
            position[2] = 20.2f;

            // In this mode, handlers use the Aula only for board and slide state; its host and
            // port are not read.
            aula = new Aula(position, "192.168.68.104", 6000);
        }

        ServerSocket server = new ServerSocket(port);

        Socket client = null;

        while (true) {
            System.out.println("Waiting for connection");

            client = server.accept();
            num++;

            if(main == 1) {
                clientHandler = new ClientHandler(client, num, clients, aules, connection);
            } else {
                clientHandler = new ClientHandler(client, num, clients, aula, connection);
            }

            // The handler is added before its thread starts, so its first broadcasts find it in
            // the list. Its ID packet has already been sent by the constructor.
            synchronized (clients) {
                clients.add(clientHandler);
            }
            executor.execute(clientHandler);
            System.out.println("Connected");
        }
    }
}
