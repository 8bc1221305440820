/*
 * These tests drive a separately started Server over TCP, writing each packet as an opcode byte, a
 * little-endian int length and a payload built by bytes. start creates the database, launches the
 * server and waits for its ready line. player then opens a Client, which reads its ID packet and
 * syncs, so the server is already handling that client. Each test sends opcodes and asserts the
 * exact payload each client reads next. Because reads must arrive in order, a sync reply proves
 * that nothing else was queued before it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test starts Server as its own JVM, as the README does, and speaks the protocol to it on 127.0.0.1.
class ServerTest {
    /**
     * JUnit gives each test a fresh folder, so aula.db and server.log never carry over between
     * tests.
     */
    @TempDir
    Path dir;
    /**
     * Set by start, which each test calls first, and destroyed after each test.
     */
    Process server;
    int port;

    @AfterEach
    void stop() {
        server.destroy();
    }

    @Test
    void loginAnswersTheRoleOfAKnownUserAndRefusesAWrongPassword() throws Exception {
        // start's argument is passed to Server as its third argument; the LOGIN, MOVING, DATA,
        // MESSAGE and LEAVING tests pass 1, and the rest pass 0.
        start(1);
        Client client = new Client();

        // The first client to connect is given id 1.
        assertEquals(1, client.id);
        client.send(ClientHandler.OpCodeReceive.LOGIN, "ana", "secret");
        // A LOGIN reply is a success byte and the role int: 1 and 2 for ana with the stored
        // password, 0 and -1 for a wrong one.
        assertArrayEquals(bytes((byte) 1, 2), client.read(ClientHandler.OpCodeSend.LOGIN));
        client.send(ClientHandler.OpCodeReceive.LOGIN, "ana", "wrong");
        assertArrayEquals(bytes((byte) 0, -1), client.read(ClientHandler.OpCodeSend.LOGIN));
        // player syncs each of these ten, so each one's LOGIN must be answered.
        for (int i = 0; i < 10; i++) {
            player(); // the eleventh client is served too
        }
    }

    @Test
    void moveReachesTheOthersAndIntoTheAulaAreaSendsTheMoverToTheAulaServer() throws Exception {
        start(1);
        Client mover = player(), other = player();

        // A MOVEMENT payload is the mover's id and three floats, and the mover gets its own copy
        // too.
        mover.send(ClientHandler.OpCodeReceive.MOVING, 1f, 0f, 2f);
        assertArrayEquals(bytes(mover.id, 1f, 0f, 2f), other.read(ClientHandler.OpCodeSend.MOVEMENT));
        mover.read(ClientHandler.OpCodeSend.MOVEMENT);
        // The point (19, 0, 20) gets a MOVEMENT and then a CHANGE, whose payload is an address
        // string and the port int 6000.
        mover.send(ClientHandler.OpCodeReceive.MOVING, 19f, 0f, 20f);
        mover.read(ClientHandler.OpCodeSend.MOVEMENT); // so the far move brought no CHANGE
        assertArrayEquals(bytes("127.0.0.1", 6000), mover.read(ClientHandler.OpCodeSend.CHANGE));
    }

    @Test
    void dataAnnouncesTheAvatarToItsSenderAndThePlayersAlreadyIn() throws Exception {
        start(1);
        // outside never sends DATA, so it has no avatar.
        Client outside = player(), first = player(), second = player();

        first.send(ClientHandler.OpCodeReceive.DATA, "ana", 3);
        // The CONNECTION payload is id, presence byte 1, start position (0.5, 0, 0.5), the int
        // sent with DATA, then the name.
        assertArrayEquals(bytes(first.id, (byte) 1, 0.5f, 0f, 0.5f, 3, "ana"), first.read(ClientHandler.OpCodeSend.CONNECTION));
        first.sync(); // the announcement has gone through the whole list
        second.send(ClientHandler.OpCodeReceive.DATA, "ana", 4);
        byte[] connection = bytes(second.id, (byte) 1, 0.5f, 0f, 0.5f, 4, "ana");
        assertArrayEquals(connection, second.read(ClientHandler.OpCodeSend.CONNECTION));
        // second's announcement reaches both second and first, which already has an avatar.
        assertArrayEquals(connection, first.read(ClientHandler.OpCodeSend.CONNECTION));
        outside.sync(); // a client with no avatar got neither CONNECTION
    }

    @Test
    void messageReachesEveryClientOrOnlyItsTarget() throws Exception {
        start(1);
        Client sender = player(), other = player(), target = player();

        // Target -1 sends to every client, the sender included.
        sender.send(ClientHandler.OpCodeReceive.MESSAGE, -1, "hi");
        for (Client client : List.of(sender, other, target)) {
            assertArrayEquals(bytes(sender.id, "hi"), client.read(ClientHandler.OpCodeSend.MESSAGE));
        }
        sender.send(ClientHandler.OpCodeReceive.MESSAGE, target.id, "psst");
        assertArrayEquals(bytes(sender.id, "psst"), target.read(ClientHandler.OpCodeSend.MESSAGE));
        other.sync(); // the message to the target did not reach the others
        // The é takes two bytes in UTF-8, so the length prefix for adéu is 5, not 4.
        sender.send(ClientHandler.OpCodeReceive.MESSAGE, target.id, "adéu");
        assertArrayEquals(bytes(sender.id, "adéu"), target.read(ClientHandler.OpCodeSend.MESSAGE));
    }

    @Test
    void leavingWithStatusZeroIsAnnouncedAndAnotherStatusIsIgnored() throws Exception {
        start(1);
        Client stays = player(), leaves = player();
        stays.send(ClientHandler.OpCodeReceive.DATA, "ana", 3);
        stays.read(ClientHandler.OpCodeSend.CONNECTION);
        stays.sync();
        leaves.send(ClientHandler.OpCodeReceive.DATA, "ana", 4);
        stays.read(ClientHandler.OpCodeSend.CONNECTION);

        // Status 1 leaves the client in play: its next move still reaches stays.
        leaves.send(ClientHandler.OpCodeReceive.LEAVING, (byte) 1);
        leaves.send(ClientHandler.OpCodeReceive.MOVING, 1f, 0f, 2f);
        assertArrayEquals(bytes(leaves.id, 1f, 0f, 2f), stays.read(ClientHandler.OpCodeSend.MOVEMENT));
        leaves.send(ClientHandler.OpCodeReceive.LEAVING, (byte) 0);
        // Leaving with status 0 announces presence byte 0 with the last position (1, 0, 2), the
        // int 4 and the name.
        assertArrayEquals(bytes(leaves.id, (byte) 0, 1f, 0f, 2f, 4, "ana"), stays.read(ClientHandler.OpCodeSend.CONNECTION));
    }

    @Test
    void joinAnnouncesTheNewcomerAndSendsItThoseInTheAulaAsExistingDoesAgain() throws Exception {
        start(0);
        Client outside = player(), present = player(), newcomer = player();

        // JOIN, like DATA, answers the sender with its own CONNECTION.
        present.send(ClientHandler.OpCodeReceive.JOIN, "ana", 2);
        byte[] presentConnection = bytes(present.id, (byte) 1, 0.5f, 0f, 0.5f, 2, "ana");
        assertArrayEquals(presentConnection, present.read(ClientHandler.OpCodeSend.CONNECTION));
        present.sync();
        newcomer.send(ClientHandler.OpCodeReceive.JOIN, "béa", 5);
        byte[] newcomerConnection = bytes(newcomer.id, (byte) 1, 0.5f, 0f, 0.5f, 5, "béa");
        assertArrayEquals(newcomerConnection, newcomer.read(ClientHandler.OpCodeSend.CONNECTION));
        assertArrayEquals(newcomerConnection, present.read(ClientHandler.OpCodeSend.CONNECTION));
        // After the newcomer's own announcement it is sent present's CONNECTION, and EXISTING
        // sends that same payload again.
        assertArrayEquals(presentConnection, newcomer.read(ClientHandler.OpCodeSend.CONNECTION));
        newcomer.send(ClientHandler.OpCodeReceive.EXISTING);
        assertArrayEquals(presentConnection, newcomer.read(ClientHandler.OpCodeSend.CONNECTION));
        newcomer.sync(); // neither itself nor the client outside the aula was sent
    }

    @Test
    void boardAndSlidesReachTheOthersButNotTheSender() throws Exception {
        start(0);
        Client sender = player(), other = player();

        // BOARD and SLIDE payloads are forwarded byte for byte.
        sender.send(ClientHandler.OpCodeReceive.BOARD, new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, other.read(ClientHandler.OpCodeSend.BOARD));
        sender.send(ClientHandler.OpCodeReceive.SLIDE, new byte[] {4, 5});
        assertArrayEquals(new byte[] {4, 5}, other.read(ClientHandler.OpCodeSend.SLIDE));
        sender.send(ClientHandler.OpCodeReceive.SLIDEIDX, 1);
        assertArrayEquals(bytes(1), other.read(ClientHandler.OpCodeSend.SLIDEIDX));
        sender.send(ClientHandler.OpCodeReceive.EMPTYSLIDE);
        // EMPTYSLIDE carries a zero length and no payload.
        assertArrayEquals(new byte[0], other.read(ClientHandler.OpCodeSend.EMPTYSLIDE));
        sender.sync(); // the sender got none of them
    }

    @Test
    void askBoardSendsTheBoardEverySlideInOrderAndTheCurrentIndex() throws Exception {
        start(0);
        Client teacher = player();
        teacher.send(ClientHandler.OpCodeReceive.BOARD, new byte[] {1});
        teacher.send(ClientHandler.OpCodeReceive.SLIDE, new byte[] {2});
        teacher.send(ClientHandler.OpCodeReceive.SLIDE, new byte[] {3});
        teacher.send(ClientHandler.OpCodeReceive.SLIDEIDX, 1);
        // Once this returns, the board, both slides and index 1 have been handled before late
        // connects.
        teacher.sync();
        Client late = player();

        // ASKBOARD replays the board, then the slides in the order they arrived, then the index.
        late.send(ClientHandler.OpCodeReceive.ASKBOARD);
        assertArrayEquals(new byte[] {1}, late.read(ClientHandler.OpCodeSend.BOARD));
        assertArrayEquals(new byte[] {2}, late.read(ClientHandler.OpCodeSend.SLIDE));
        assertArrayEquals(new byte[] {3}, late.read(ClientHandler.OpCodeSend.SLIDE));
        assertArrayEquals(bytes(1), late.read(ClientHandler.OpCodeSend.SLIDEIDX));
        // emptying drops the slides and the index
        teacher.send(ClientHandler.OpCodeReceive.EMPTYSLIDE);
        teacher.send(ClientHandler.OpCodeReceive.SLIDE, new byte[] {4});
        // These two broadcasts must be read first, so that the next reads are the ASKBOARD reply.
        late.read(ClientHandler.OpCodeSend.EMPTYSLIDE);
        late.read(ClientHandler.OpCodeSend.SLIDE);
        late.send(ClientHandler.OpCodeReceive.ASKBOARD);
        assertArrayEquals(new byte[] {1}, late.read(ClientHandler.OpCodeSend.BOARD));
        assertArrayEquals(new byte[] {4}, late.read(ClientHandler.OpCodeSend.SLIDE));
        // After emptying and adding one slide, the index reads 0, not the earlier 1.
        assertArrayEquals(bytes(0), late.read(ClientHandler.OpCodeSend.SLIDEIDX));
    }

    @Test
    void voiceAndItsEndReachEveryClientTheSenderToo() throws Exception {
        start(0);
        Client speaker = player(), listener = player();

        speaker.send(ClientHandler.OpCodeReceive.VOICE, new byte[] {7, 8});
        // The speaker also gets its own VOICE and then ENDVOICE, in that order.
        speaker.send(ClientHandler.OpCodeReceive.ENDVOICE);
        for (Client client : List.of(speaker, listener)) {
            assertArrayEquals(new byte[] {7, 8}, client.read(ClientHandler.OpCodeSend.VOICE));
            client.read(ClientHandler.OpCodeSend.ENDVOICE);
        }
    }

    @Test
    void aClientThatDropsOrSendsANegativeLengthIsAnnouncedAsGone() throws Exception {
        start(0);
        Client stays = player(), closes = player(), breaks = player();
        stays.send(ClientHandler.OpCodeReceive.JOIN, "ana", 2);
        stays.read(ClientHandler.OpCodeSend.CONNECTION);

        // Closing the socket makes the server announce closes with presence byte 0, position (0.5,
        // 0, 0.5), int 0 and the name ana.
        closes.socket.close();
        assertArrayEquals(bytes(closes.id, (byte) 0, 0.5f, 0f, 0.5f, 0, "ana"), stays.read(ClientHandler.OpCodeSend.CONNECTION));
        // Only a header is written: the BOARD opcode and length -1, with no payload.
        breaks.out.write(bytes((byte) ClientHandler.OpCodeReceive.BOARD, -1));
        assertArrayEquals(bytes(breaks.id, (byte) 0, 0.5f, 0f, 0.5f, 0, "ana"), stays.read(ClientHandler.OpCodeSend.CONNECTION));
    }

    // A client whose handler runs, and so stands in the server's list
    Client player() throws Exception {
        Client client = new Client();
        // When sync returns, the server is already handling this client, so later broadcasts
        // include it.
        client.sync();
        return client;
    }

    // Makes aula.db from schema.sql with the user ana (role 2) and starts the server in that folder
    void start(int main) throws Exception {
        // schema.sql is read relative to the test's working directory, and the whole script is run
        // by a single executeUpdate.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("aula.db"))) {
            connection.createStatement().executeUpdate(Files.readString(Path.of("schema.sql")));
            // Values go by column position: name, password, role.
            PreparedStatement insert = connection.prepareStatement("INSERT INTO users VALUES (?, ?, ?)");
            insert.setString(1, "ana");
            insert.setString(2, "secret");
            insert.setInt(3, 2);
            insert.executeUpdate();
        }
        // Port 0 lets the system choose a free port, which is released here so that the server can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path log = dir.resolve("server.log");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the same java binary and classpath with host, port and main as arguments, in dir so
        // that the server opens dir's aula.db.
        server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "Server", "127.0.0.1", "" + port, "" + main)
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Polls the log every 50 ms; if the process has exited, the assertion fails with the log
        // as its message.
        while (!Files.readString(log).contains("Waiting for connection")) {
            assertTrue(server.isAlive(), Files.readString(log));
            Thread.sleep(50);
        }
    }

    // A packet's payload: ints and floats little-endian, strings with their length before them
    static byte[] bytes(Object... parts) {
        // The buffer holds 1024 bytes, so larger parts throw BufferOverflowException; bytes("hi")
        // gives length 2 as four bytes, then h and i, six bytes in all.
        ByteBuffer buffer = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        for (Object part : parts) {
            if (part instanceof Integer value) buffer.putInt(value);
            else if (part instanceof Float value) buffer.putFloat(value);
            else if (part instanceof Byte value) buffer.put(value);
            else if (part instanceof String value) buffer.putInt(value.getBytes(StandardCharsets.UTF_8).length).put(value.getBytes(StandardCharsets.UTF_8));
            else buffer.put((byte[]) part);
        }
        // Trims the array to the bytes actually written.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    class Client {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        final int id;

        Client() throws IOException {
            socket = new Socket("127.0.0.1", port);
            // A ten-second timeout makes a missing packet throw SocketTimeoutException instead of
            // hanging the test.
            socket.setSoTimeout(10000);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            // The server's first packet to a client is ID, carrying its id as an int.
            id = ByteBuffer.wrap(read(ClientHandler.OpCodeSend.ID)).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }

        void send(int opCode, Object... parts) throws IOException {
            byte[] payload = bytes(parts);
            // For example, send(SLIDEIDX, 1) writes nine bytes: the opcode, 4, 0, 0, 0, then 1, 0,
            // 0, 0.
            out.write(bytes((byte) opCode, payload.length, payload));
        }

        // Its login is answered to it alone, after all that reached it before
        void sync() throws IOException {
            send(ClientHandler.OpCodeReceive.LOGIN, "ana", "secret");
            read(ClientHandler.OpCodeSend.LOGIN);
        }

        byte[] read(int opCode) throws IOException {
            // read returns the next byte as 0 to 255, or -1 once the stream has ended, so a closed
            // connection also fails here.
            assertEquals(opCode, in.read());
            int length = ByteBuffer.wrap(in.readNBytes(4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // readNBytes returns fewer bytes than length if the stream ends first.
            return in.readNBytes(length);
        }
    }
}
