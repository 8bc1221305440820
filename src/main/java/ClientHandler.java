/*
 * Serves one connected socket on its own thread. run reads framed packets (a 1-byte opcode, a
 * 4-byte little-endian payload length, then the payload) and dispatches on the opcode: it checks
 * logins against the users table, announces players, relays movement, chat, board, slide and voice
 * data, and redirects a client whose position enters a classroom area. Replies use the same
 * framing; each one is built in a byte array by the write_* helpers and sent with a single write.
 * The clients list is shared with Server and with every other handler, so each pass over it holds
 * that list's monitor. Board and slide state lives in the shared Aula.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

public class ClientHandler implements Runnable {
    private Socket client;
    /**
     * Number assigned by Server. It identifies this player in every outgoing packet and is matched
     * against message targets.
     */
    private int number = 0;
    private float[] position = new float[3];
    private int prefab = 0;
    /**
     * Becomes true after the first connection broadcast. Only in-game handlers receive other
     * players' connection packets and are listed by sendExistingClients.
     */
    private boolean inGame = false;
    private String name = "noname";
    private Aula aula;
    private DataInputStream in;
    private DataOutputStream out;
    private boolean connected = true;
    /**
     * The same list instance Server holds, so it must be locked before iterating or changing it.
     */
    private ArrayList<ClientHandler> clients = new ArrayList<>();
    /**
     * Filled only by the first constructor. The classroom-server constructor leaves it empty, so
     * the area check in MOVING finds nothing there.
     */
    private ArrayList<Aula> aules = new ArrayList<>();
    /**
     * Used only to reach its Connection for prepared statements.
     */
    private Statement statement;

    /**
     * Incoming opcodes. run compares them with a signed byte, so a value of 0x80 or above would
     * never match.
     */
    public static class OpCodeReceive {
        public static final int LOGIN = 0x0000;
        public static final int DATA = 0x0001;
        public static final int MOVING = 0x0002;
        public static final int LEAVING = 0x0003;
        public static final int MESSAGE = 0x0004;
        public static final int JOIN = 0x0005;
        public static final int BOARD = 0x0006;
        public static final int ASKBOARD = 0x0007;
        public static final int EXISTING = 0x0008;
        public static final int SLIDE = 0x0009;
        public static final int SLIDEIDX = 0x000A;
        public static final int EMPTYSLIDE = 0x000B;
        public static final int VOICE = 0x000C;
        public static final int ENDVOICE = 0x000D;
    }

    /**
     * Written into byte 0 of outgoing packets. The numbering differs from the incoming table; for
     * example MESSAGE is 4 incoming and 5 outgoing.
     */
    public static class OpCodeSend {
        public static final int LOGIN = 0x0000;
        public static final int ID = 0x0001;
        public static final int CONNECTION = 0x0002;
        public static final int MOVEMENT = 0x0003;
        public static final int CHANGE = 0x0004;
        public static final int MESSAGE = 0x0005;
        public static final int BOARD = 0x0006;
        public static final int SLIDE = 0x0007;
        public static final int SLIDEIDX = 0x0008;
        public static final int EMPTYSLIDE = 0x0009;
        public static final int VOICE = 0x000A;
        public static final int ENDVOICE = 0x000B;
    }

    /**
     * Constructor for the main server, which checks classroom areas. It places the player at (0.5,
     * 0, 0.5) and sends the ID packet immediately, so the client learns its number before run
     * reads anything.
     */
    public ClientHandler(Socket client, int number, ArrayList<ClientHandler> clients, ArrayList<Aula> aules, DatabaseConnection connection) throws IOException {
        this.client = client;
        this.number = number;
        this.clients = clients;
        this.aules = aules;
        this.statement = connection.getStatement();

        position[0] = 0.5f;
        position[1] = 0;
        position[2] = 0.5f;

        in = new DataInputStream(this.client.getInputStream());
        out = new DataOutputStream(this.client.getOutputStream());

        SendId(number);
    }

    /**
     * Same setup for a classroom server, which binds the single shared Aula instead of the area
     * list.
     */
    public ClientHandler(Socket client, int number, ArrayList<ClientHandler> clients, Aula aula, DatabaseConnection connection) throws IOException {
        this.client = client;
        this.number = number;
        this.clients = clients;
        this.aula = aula;
        this.statement = connection.getStatement();

        position[0] = 0.5f;
        position[1] = 0;
        position[2] = 0.5f;

        in = new DataInputStream(this.client.getInputStream());
        out = new DataOutputStream(this.client.getOutputStream());

        SendId(number);
    }

    public void run () {
        
        int length;
        try {
            while (connected) {
                // Each packet starts with a 1-byte opcode followed by a 4-byte little-endian payload length
                byte opCode = read_bytes(1)[0]; 
                // Only BOARD, SLIDE and VOICE use this length directly. Every other case parses
                // its own fields and depends on them filling exactly the declared length, since
                // nothing skips leftover bytes.
                length = read_int();
                switch(opCode) {
                    case OpCodeReceive.LOGIN:
                        // Stored in the field because later connection broadcasts send this name.
                        this.name = read_string(); 
                        String password = read_string();

                        // checkLogin answers with a LOGIN packet whether or not the credentials
                        // match.
                        checkLogin(name, password);
                        System.out.println("Username: " + name);

                        break;
                    case OpCodeReceive.DATA:
                        // This username is only logged; the name field keeps its earlier value.
                        String username = read_string();

                        prefab = read_int();
                        System.out.println("Username: " + username + " prefab: " + prefab);
                        broadcastConnection(1);
                        break;
                    case OpCodeReceive.MOVING:
                        float x = read_float();
                        float y = read_float();
                        float z = read_float();

                        position[0] = x;
                        position[1] = y;
                        position[2] = z;

                        // The movement is echoed to every client, including the sender.
                        broadcastMovement(x, y, z);

                        // Each area that contains the new position triggers a CHANGE packet, so a
                        // player standing inside an area is sent one on every move.
                        for(int i = 0; i < aules.size(); i++) {
                            if(aules.get(i).inArea(position)) {
                                changeAula(aules.get(i).getIP(), aules.get(i).getPort());
                            }
                        }
                        break;
                    case OpCodeReceive.LEAVING:
                        // Only status 0 ends the session; any other value is ignored.
                        int status = read_bytes(1)[0];

                        if(status == 0) {
                            System.out.println("Client [" + number + "] is leaving");
                            // removeClient runs before the goodbye broadcast, so the leaving
                            // client is already out of the list and the packet reaches only the
                            // remaining players.
                            removeClient();
                            connected = false;

                            broadcastConnection(0);
                        }
                        break;
                    case OpCodeReceive.MESSAGE:
                        // Target -1 means every client; any other value is a client number.
                        int target = read_int();
                        String message = read_string();

                        SendMessage(message, target);
                        System.out.println("Message: " + message);
                        break;
                    case OpCodeReceive.JOIN:
                        name = read_string();
                        prefab = read_int();

                        inGame = true;

                        // The player is announced first, and then the joiner receives one packet
                        // for each player already in game.
                        broadcastConnection(1);
                        sendExistingClients();
                        System.out.println("Client joined the aula");
                        break;
                    case OpCodeReceive.BOARD:
                        // The whole payload is the image. It is kept in the Aula so a later
                        // ASKBOARD can replay it, and it is relayed to everyone except the sender.
                        byte[] image = read_bytes(length);

                        aula.setBoard(image);
                        broadcastBoard(image, 1);
                        break;
                    case OpCodeReceive.ASKBOARD:
                        // The board stays null until the first BOARD packet; in that case only the
                        // slides are replayed.
                        byte[] imageBytes = aula.getBoard();

                        if(imageBytes != null) {
                            broadcastBoard(imageBytes, 0);
                        }

                        // Holding the Aula monitor keeps addSlide and clearSlides out while every
                        // slide and then the current index are sent to this client only.
                        synchronized (aula) {
                            if(aula.hasSlides()) {
                                for(int i = 0; i < aula.getSlidesLength(); i++) {
                                    broadcastSlide(aula.getSlide(i), 0);
                                }

                                broadcastActualSlide(0);
                            }
                        }

                        break;
                    case OpCodeReceive.EXISTING:
                        sendExistingClients();
                        break;
                    case OpCodeReceive.SLIDE:
                        // Slides accumulate in arrival order until an EMPTYSLIDE packet clears
                        // them.
                        byte[] slide = read_bytes(length);

                        aula.addSlide(slide);
                        broadcastSlide(slide, 1);
                        break;
                    case OpCodeReceive.SLIDEIDX:
                        int index = read_int();

                        // The index is stored and relayed exactly as received.
                        aula.setActualSlide(index);
                        broadcastActualSlide(1);
                        break;
                    case OpCodeReceive.EMPTYSLIDE:
                        // The list is cleared and the index reset to 0 before the other clients
                        // are told to empty their slides.
                        aula.clearSlides();
                        aula.setActualSlide(0);
                        broadcastEmptySlide();
                        break;
                    case OpCodeReceive.VOICE:
                        // Voice data goes to every client, the sender included.
                        byte[] voiceBytes = read_bytes(length);

                        broadcastVoice(voiceBytes);
                        break;
                    case OpCodeReceive.ENDVOICE:
                        broadcastEndVoice();
                        break;
                }
            }
        } catch (IOException | RuntimeException e) {
            if(connected) {
                removeClient();
                connected = false;
                broadcastConnection(0);
                try {
                    client.shutdownInput();
                    client.shutdownOutput();
                    client.close();
                } catch (IOException ex) {
                    System.err.println("IO exception closing socket from client [" + number + "]: ");
                    ex.printStackTrace();
                }
            }
            System.err.println("IO exception in ClientHandler from client [" + number + "]: ");
            e.printStackTrace();
        }
    }

    /**
     * A 4-byte little-endian byte count followed by that many UTF-8 bytes. A negative count is
     * rejected by read_bytes.
     */
    private String read_string() throws IOException {
        int length = read_int();
        byte[] data = read_bytes(length);

        return bytesToString(data);
    }

    private void SendId(int clientId) throws IOException {
        // A 9-byte packet: the opcode, the payload length 4, and the client number.
        byte[] buffer = new byte[9];

        buffer[0] = OpCodeSend.ID;
        write_int(buffer, 4, 1);
        write_int(buffer, clientId, 5);

        try {
            out.write(buffer, 0, buffer.length); 
        } catch (IOException e) {
            System.out.println("Couldn't send id to client [" + clientId + "]");
        }
    }

    private void SendMessage(String message, int target) throws IOException {
        // The size adds the opcode, the length field, the sender number, the string prefix and the
        // UTF-8 bytes. For example, "hi" gives 15 bytes with a header length of 10.
        int length = 1 + 4 + 4 + message.getBytes(StandardCharsets.UTF_8).length + 4;
        byte[] buffer = new byte[length];

        buffer[0] = OpCodeSend.MESSAGE;
        write_int(buffer, length - 5, 1);
        write_int(buffer, number, 5);
        write_string(buffer, message, 9);

        // Broadcast mode includes the sender, so the sender sees its own message echoed back.
        if(target == -1) {
            synchronized (clients) {
                for (int i = 0; i < clients.size(); i++) {
                    try {
                        clients.get(i).getOut().write(buffer, 0, buffer.length);
                    } catch (IOException e) {
                        System.out.println("Couldn't send message to client [" + number + "]");
                    }
                }
            }
        } else {
            // A single try wraps the loop, so a failed write ends delivery for this message.
            try {
                synchronized (clients) {
                    for (int i = 0; i < clients.size(); i++) {
                        if(clients.get(i).getNumber() == target)
                            clients.get(i).getOut().write(buffer, 0, buffer.length);
                    }
                }
            } catch (IOException e) {
                System.out.println("Couldn't send message to client [" + number + "]");
            }
        }
    }

    private void broadcastConnection(int connection) {
        // Layout: the sender number at 5, the connection flag at 9, x, y and z at 10, 14 and 18,
        // the prefab at 22, and the name at 26. The name "Ann" gives 1+4+4+1+16+4+3 = 33 bytes.
        int length = 1 + 4 + 4 + 1 + 4 + 4 + 4 + 4 + name.getBytes(StandardCharsets.UTF_8).length + 4;
        byte[] buffer = new byte[length];

        buffer[0] = OpCodeSend.CONNECTION;
        write_int(buffer, length - 5, 1);
        write_int(buffer, number, 5);
        buffer[9] = (byte)connection;
        write_float(buffer, position[0], 10);
        write_float(buffer, position[1], 14);
        write_float(buffer, position[2], 18);
        write_int(buffer, prefab, 22);
        write_string(buffer, name, 26);

        synchronized (clients) {
            for (int i = 0; i < clients.size(); i++) {
                // Sent to this player itself and to players already in game, so a client that has
                // not joined sees only its own announcement.
                if(clients.get(i).getNumber() == number || clients.get(i).inGame()) {
                    OutputStream os = clients.get(i).getOut();

                    try {
                        os.write(buffer, 0, buffer.length);
                    } catch (IOException e) {
                        System.out.println("Couldn't write in client [" + number + "] when broadcasting connection");
                    }
                }
            }

            // Set under the list lock after the first broadcast. From then on this handler
            // receives other players' connection packets and is reported by sendExistingClients.
            inGame = true;
        }
    }

    /**
     * Writes one CONNECTION packet with flag 1 to this client for each other in-game player, using
     * the same layout as broadcastConnection.
     */
    private void sendExistingClients() {
        synchronized (clients) {
            for(int i = 0; i < clients.size(); i++) {
                int length = 1 + 4 + 4 + 1 + 4 + 4 + 4 + 4 + clients.get(i).getName().getBytes(StandardCharsets.UTF_8).length + 4;
                byte[] buffer = new byte[length];

                buffer[0] = OpCodeSend.CONNECTION;
                write_int(buffer, length - 5, 1);
                buffer[9] = 1;

                // Skips this player and anyone not yet in game.
                if(clients.get(i).getNumber() != number && clients.get(i).inGame()) {
                    int client = clients.get(i).getNumber();
                    float[] position = clients.get(i).getPos();
                    int prefab = clients.get(i).getPrefab();

                    write_int(buffer, client, 5);
                    write_float(buffer, position[0], 10);
                    write_float(buffer, position[1], 14);
                    write_float(buffer, position[2], 18);
                    write_int(buffer, prefab, 22);
                    write_string(buffer, clients.get(i).getName(), 26);

                    try {
                        out.write(buffer, 0, buffer.length);
                    } catch (IOException e) {
                        System.out.println("Couldn't write in client [" + number + "] in sending clients");
                    }
                }
            }
        }
    }

    private void broadcastMovement(float x, float y, float z) throws IOException {
        // 21 bytes in total: the opcode, the length 16, the sender number, then x, y and z at 9,
        // 13 and 17.
        byte[] buffer = new byte[21];

        buffer[0] = OpCodeSend.MOVEMENT;
        write_int(buffer, buffer.length - 5, 1);
        write_int(buffer, number, 5);
        write_float(buffer, x, 9);
        write_float(buffer, y, 13);
        write_float(buffer, z, 17);

        synchronized (clients) {
            for (int i = 0; i < clients.size(); i++) {
                OutputStream os = clients.get(i).getOut();

                try {
                    os.write(buffer, 0, buffer.length);
                } catch (IOException e) {
                    System.out.println("Couldn't write in client [" + number + "]");
                }
            }
        }
    }

    private void changeAula(String IP, int port) {
        System.out.println("New server:[" + IP + ":" + port + "]");
        // The size counts the host as IP.length() characters. A 9-character host gives 1+4+9+4+4 =
        // 22 bytes, with the port at offset 18.
        int length = 1 + 4 + IP.length() + 4 + 4;
        byte[] buffer = new byte[length];

        buffer[0] = OpCodeSend.CHANGE;
        write_int(buffer, length - 5, 1);
        write_string(buffer, IP, 5);
        write_int(buffer, port, 5 + IP.length() + 4);

        try {
            out.write(buffer, 0, buffer.length);
        } catch (IOException e) {
            System.out.println("Couldn't write new aula server [" + IP + ":" + port + "]");
        }
    }

    /**
     * The header length equals the image length because the payload has no other fields. toAll 1
     * relays to everyone but the sender; any other value writes only to this client, and a failure
     * on that write propagates to run.
     */
    private void broadcastBoard(byte[] image, int toAll) throws IOException {
        byte[] buffer = new byte[1 + 4 + image.length];
    
        buffer[0] = OpCodeSend.BOARD;
        write_int(buffer, image.length, 1);
        write_bytes(buffer, image, 5);

        if(toAll == 1) {
            synchronized (clients) {
                for (int i = 0; i < clients.size(); i++) {
                    if(clients.get(i).getNumber() != number) {
                        try {
                            clients.get(i).getOut().write(buffer, 0, buffer.length);
                        } catch (IOException e) {
                            System.out.println("Couldn't write board in client ["+ clients.get(i).getNumber() + "]");
                        }
                    }
                }
            }
        } else {
            out.write(buffer, 0, buffer.length);
        }
    }

    /**
     * Same framing and targeting as broadcastBoard, with the SLIDE opcode.
     */
    private void broadcastSlide(byte[] image, int toAll) throws IOException {
        byte[] buffer = new byte[1 + 4 + image.length];
    
        buffer[0] = OpCodeSend.SLIDE;
        write_int(buffer, image.length, 1);
        write_bytes(buffer, image, 5);

        if(toAll == 1) {
            synchronized (clients) {
                for (int i = 0; i < clients.size(); i++) {
                    if(clients.get(i).getNumber() != number) {
                        try {
                            clients.get(i).getOut().write(buffer, 0, buffer.length);
                        } catch (IOException e) {
                            System.out.println("Couldn't write slide in client [" + clients.get(i).getNumber() + "]");
                        }
                    }
                }
            }
        } else {
            out.write(buffer, 0, buffer.length);
        }
    }

    private void broadcastVoice(byte[] voiceBytes) throws IOException {
        byte[] buffer = new byte[1 + 4 + voiceBytes.length];
    
        buffer[0] = OpCodeSend.VOICE;
        write_int(buffer, voiceBytes.length, 1);
        write_bytes(buffer, voiceBytes, 5);

        synchronized (clients) {
            for (int i = 0; i < clients.size(); i++) {
                try {
                    clients.get(i).getOut().write(buffer, 0, buffer.length);
                } catch (IOException e) {
                    System.out.println("Couldn't write voice in client [" + clients.get(i).getNumber() + "]");
                }
            }
        }
    }

    private void broadcastEndVoice() throws IOException {
        // A header-only packet with payload length 0, sent to every client.
        byte[] buffer = new byte[1 + 4];
    
        buffer[0] = OpCodeSend.ENDVOICE;
        write_int(buffer, 0, 1);

        synchronized (clients) {
            for (int i = 0; i < clients.size(); i++) {
                try {
                    clients.get(i).getOut().write(buffer, 0, buffer.length);
                } catch (IOException e) {
                    System.out.println("Couldn't write end voice in client [" + clients.get(i).getNumber() + "]");
                }
            }
        }
    }

    /**
     * Reads the Aula's index at call time. toAll 1 excludes the sender; any other value replies
     * only to this client.
     */
    public void broadcastActualSlide(int toAll) throws IOException {
        byte[] buffer = new byte[9];
    
        buffer[0] = OpCodeSend.SLIDEIDX;
        write_int(buffer, 4, 1);
        write_int(buffer, aula.getActualSlide(), 5);

        if(toAll == 1) {
            synchronized (clients) {
                for (int i = 0; i < clients.size(); i++) {
                    if(clients.get(i).getNumber() != number) {
                        try {
                            clients.get(i).getOut().write(buffer, 0, buffer.length);
                        } catch (IOException e) {
                            System.out.println("Couldn't write slide in client [" + clients.get(i).getNumber() + "]");
                        }
                    }
                }
            }
        } else {
            out.write(buffer, 0, buffer.length);
        }
    }

    /**
     * A header-only packet sent to every client except the sender, which has already cleared its
     * own slides.
     */
    private void broadcastEmptySlide() {
        byte[] buffer = new byte[5];
    
        buffer[0] = OpCodeSend.EMPTYSLIDE;
        write_int(buffer, 0, 1);

        synchronized (clients) {
            for (int i = 0; i < clients.size(); i++) {
                if(clients.get(i).getNumber() != number) {
                    try {
                        clients.get(i).getOut().write(buffer, 0, buffer.length);
                    } catch (IOException e) {
                        System.out.println("Couldn't empty slides in client [" + clients.get(i).getNumber() + "]");
                    }
                }
            }
        }
    }

    /**
     * Matches both username and password in SQL and compares the password again in Java. role
     * stays -1 when no row matches or the query throws. The reply carries a success byte at 5 and
     * the role at 6, which is -1 on failure.
     */
    private void checkLogin(String username, String password) throws IOException {
        int role = -1;

        try {
            String sql = "SELECT password, role FROM users WHERE username = ? AND password = ?";
            
            // try-with-resources closes the prepared statement, and closing it also closes its
            // ResultSet.
            try (PreparedStatement ps = this.statement.getConnection().prepareStatement(sql)) {
                ps.setString(1, username);
                ps.setString(2, password);

                ResultSet rs = ps.executeQuery();

                // If several rows match, the role of the last one is used.
                while(rs.next()) {
                    if(password.equals(rs.getString("password"))) {

                        role = rs.getInt("role");
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Couldn't execute query");
            System.out.println(e.getMessage());
        }

        int login = 0;

        if(role != -1) {
            login = 1;
        }

        int length = 1 + 4 + 1 + 4;
        byte[] buffer = new byte[length];

        buffer[0] = OpCodeSend.LOGIN;
        write_int(buffer, length - 5, 1);
        buffer[5] = (byte)login;
        write_int(buffer, role, 6);

        try {
            out.write(buffer, 0, buffer.length); 
        } catch (IOException e) {
            System.out.println("Couldn't send login check to client [" + number + "]");
        }
    }

    private void removeClient() {
        // Searches by number; if several entries share the number, the last one is removed.
        // Closing the socket's streams also closes the socket.
        int index = -1;

        synchronized (clients) {
            for(int i = 0; i < clients.size(); i++) {
                if(clients.get(i).getNumber() == number) {
                    index = i;
                }
            }

            if(index != -1)
                clients.remove(index);
        }

        try {
            in.close();
            out.close();
        } catch (IOException e) {
            System.out.println("Couldn't close client streams");
        }
    }

    private int read_int() throws IOException {
        byte[] data = read_bytes(4);

        // Little-endian, matching the framing used by the client.
        return byteToInt(data, 0);
    }

    private float read_float() throws IOException {
        byte[] data = read_bytes(4);

        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).put(data).getFloat(0);
    }

    /**
     * Loops because one read may return fewer bytes than asked. It reads in chunks of at most
     * 8192, so a declared size of 20000 is read as 8192, 8192 and 3616 without allocating 20000
     * bytes up front. End of stream raises an IOException, and size 0 returns an empty array.
     */
    private byte[] read_bytes(int size) throws IOException {
        if(size < 0) {
            throw new IOException("Invalid length: " + size);
        }

        int totalBytesRead = 0;
        int chunkSize = Math.min(size, 8192);
        ByteArrayOutputStream data = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int count = 0;
        
        while (totalBytesRead < size) {
            count = in.read(chunk, 0, Math.min(chunk.length, size - totalBytesRead));

            if(count == -1) {
                throw new IOException("Broken Pipe");
            }

            data.write(chunk, 0, count);
            totalBytesRead += count;
        }

        return data.toByteArray();
    }

    private String bytesToString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Writes a 4-byte length followed by the UTF-8 bytes; the caller must have sized the buffer to
     * hold both.
     */
    private void write_string(byte[] buffer, String name, int startIndex) {
        byte[] data = name.getBytes(StandardCharsets.UTF_8);
        int length = data.length;

        write_int(buffer, length, startIndex);

        for(int i = 0; i < length; i++) {
            buffer[i + startIndex + 4] = data[i];
        }
    }

    private int byteToInt(byte[] data, int startIndex) {
        // Builds the int little-endian: bytes 0x10 0x27 0x00 0x00 give 0x2710 = 10000. The masks
        // stop sign extension, and the shifted parts never overlap, so adding them equals OR-ing
        // them.
        int byte0 = data[startIndex] & 0xFF;
        int byte1 = (data[startIndex + 1] & 0xFF) << 8;
        int byte2 = (data[startIndex + 2] & 0xFF) << 16;
        int byte3 = (data[startIndex + 3] & 0xFF) << 24;

        return byte0 + byte1 + byte2 + byte3;
    }

    private void write_int(byte[] data, int value, int index) {
        // Least significant byte first: 300 is written as 2C 01 00 00.
        data[index] = (byte)(value & 0xff);
        data[1 + index] = (byte)((value >> 8) & 0xFF);
        data[2 + index] = (byte)((value >> 16) & 0xFF);
        data[3 + index] = (byte)((value >> 24) & 0xFF);
    }

    private void write_float(byte[] data, float value, int index) {
        byte[] dataFloat = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();

        data[index] = dataFloat[0];
        data[index + 1] = dataFloat[1];
        data[index + 2] = dataFloat[2];
        data[index + 3] = dataFloat[3];
    }

    private void write_bytes(byte[] dst, byte[] src, int index) {
        // No bounds check beyond the array's own; the caller sizes dst as offset plus src.length.
        for(int i = 0; i < src.length; i++) {
            dst[i + index] = src[i];
        }
    }

    /**
     * Other handlers write to this stream directly during broadcasts.
     */
    public OutputStream getOut() {
        return out;
    }

    public int getNumber() {
        return number;
    }

    public int getPrefab() {
        return prefab;
    }

    /**
     * Returns the live array, which other handlers read when listing existing players.
     */
    public float[] getPos() {
        return position;
    }

    public boolean inGame() {
        return inGame;
    }

    public String getName() {
        return name;
    }
}
