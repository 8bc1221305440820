/*
 * Holds one classroom's state: a fixed 3-D position, the host and port of the server that serves
 * it, the latest board image, an ordered list of slide images and the index of the slide being
 * shown. ClientHandler calls inArea on each movement to decide whether to send a player to this
 * classroom's server. Its handlers store and replay the board, slides and index for every client
 * connected there.
 */
import java.util.ArrayList;

public class Aula {
    private int id;
    private float[] position;
    private String IP;
    private int port;
    private byte[] board;
    /**
     * Kept in the order the slides arrived. addSlide and clearSlides lock on this Aula, the same
     * monitor ClientHandler holds while replaying the list, so a replay cannot interleave with an
     * add or a clear.
     */
    private ArrayList<byte[]> slides = new ArrayList<byte[]>();
    private int actualSlide = 0;

    public Aula(float[] position, String IP, int port) {
        this.position = position;
        this.IP = IP;
        this.port = port;

        board = null;
    }

    public boolean inArea(float[] otherPosition) {
        float x = otherPosition[0];
        float y = otherPosition[1];
        float z = otherPosition[2];

        float xAula = position[0];
        float yAula = position[1];
        float zAula = position[2];
        // Fixed radius of 3 units around the classroom position.
        float radius = 3f;

        // Plain Euclidean distance, and the boundary counts as inside: a point 2, 2 and 1 units
        // away on the three axes gives sqrt(4+4+1) = 3, so it returns true.
        double distance = Math.sqrt(Math.pow(xAula - x, 2) + Math.pow(yAula - y, 2) + Math.pow(zAula - z, 2));

        if (distance <= radius) {
            return true;
        } else {
            return false;
        }
    }

    public int getId() {
        return id;
    }

    public float[] getPosition() {
        return position;
    }

    public String getIP() {
        return IP;
    }

    public int getPort() {
        return port;
    }

    public byte[] getBoard() {
        return board;
    }

    public void setBoard(byte[] board) {
        this.board = board;
    }

    public boolean hasSlides() {
        return slides.size() > 0;
    }

    public synchronized void clearSlides() {
        slides.clear();
    }

    public synchronized void addSlide(byte[] data) {
        slides.add(data);
    }

    public byte[] getSlide(int index) {
        return slides.get(index);
    }

    public int getSlidesLength() {
        return slides.size();
    }

    public int getActualSlide() {
        return actualSlide;
    }

    public void setActualSlide(int value) {
        actualSlide = value;
    }
}
