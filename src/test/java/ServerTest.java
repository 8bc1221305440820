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
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test starts Server as its own JVM, as the README does, and speaks the protocol to it on 127.0.0.1.
class ServerTest {
    @TempDir
    Path dir;
    Process server;
    int port;

    @AfterEach
    void stop() {
        server.destroy();
    }

    @Test
    void loginAnswersTheRoleOfAKnownUserAndRefusesAWrongPassword() throws Exception {
        start(1);
        Client client = new Client();

        assertEquals(1, client.id);
        client.send(ClientHandler.OpCodeReceive.LOGIN, "ana", "secret");
        assertArrayEquals(bytes((byte) 1, 2), client.read(ClientHandler.OpCodeSend.LOGIN));
        client.send(ClientHandler.OpCodeReceive.LOGIN, "ana", "wrong");
        assertArrayEquals(bytes((byte) 0, -1), client.read(ClientHandler.OpCodeSend.LOGIN));
    }

    @Test
    void moveReachesTheOthersAndIntoTheAulaAreaSendsTheMoverToTheAulaServer() throws Exception {
        start(1);
        Client mover = player(), other = player();

        mover.send(ClientHandler.OpCodeReceive.MOVING, 1f, 0f, 2f);
        assertArrayEquals(bytes(mover.id, 1f, 0f, 2f), other.read(ClientHandler.OpCodeSend.MOVEMENT));
        mover.read(ClientHandler.OpCodeSend.MOVEMENT);
        mover.send(ClientHandler.OpCodeReceive.MOVING, 19f, 0f, 20f);
        mover.read(ClientHandler.OpCodeSend.MOVEMENT);
        assertArrayEquals(bytes("127.0.0.1", 6000), mover.read(ClientHandler.OpCodeSend.CHANGE));
    }

    // A client whose handler runs, and so stands in the server's list: it has had its login answered
    Client player() throws Exception {
        Client client = new Client();
        client.send(ClientHandler.OpCodeReceive.LOGIN, "ana", "secret");
        client.read(ClientHandler.OpCodeSend.LOGIN);
        return client;
    }

    // Makes aula.db from schema.sql with the user ana (role 2) and starts the server in that folder
    void start(int main) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("aula.db"))) {
            connection.createStatement().executeUpdate(Files.readString(Path.of("schema.sql")));
            PreparedStatement insert = connection.prepareStatement("INSERT INTO users VALUES (?, ?, ?)");
            insert.setString(1, "ana");
            insert.setString(2, "secret");
            insert.setInt(3, 2);
            insert.executeUpdate();
        }
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path log = dir.resolve("server.log");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "Server", "127.0.0.1", "" + port, "" + main)
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        while (!Files.readString(log).contains("Waiting for connection")) {
            assertTrue(server.isAlive(), Files.readString(log));
            Thread.sleep(50);
        }
    }

    // A packet's payload: ints and floats little-endian, strings with their length before them
    static byte[] bytes(Object... parts) {
        ByteBuffer buffer = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        for (Object part : parts) {
            if (part instanceof Integer value) buffer.putInt(value);
            else if (part instanceof Float value) buffer.putFloat(value);
            else if (part instanceof Byte value) buffer.put(value);
            else if (part instanceof String value) buffer.putInt(value.length()).put(value.getBytes());
            else buffer.put((byte[]) part);
        }
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    class Client {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        final int id;

        Client() throws IOException {
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(10000);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            id = ByteBuffer.wrap(read(ClientHandler.OpCodeSend.ID)).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }

        void send(int opCode, Object... parts) throws IOException {
            byte[] payload = bytes(parts);
            out.write(bytes((byte) opCode, payload.length, payload));
        }

        byte[] read(int opCode) throws IOException {
            assertEquals(opCode, in.read());
            int length = ByteBuffer.wrap(in.readNBytes(4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
            return in.readNBytes(length);
        }
    }
}
