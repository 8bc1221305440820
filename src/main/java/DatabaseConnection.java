/*
 * Opens a SQLite connection to aula.db in the working directory and keeps one Statement from it,
 * which getStatement hands out.
 */
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseConnection {
    private Statement statement;

    public DatabaseConnection() {
        try {
            statement = DriverManager.getConnection("jdbc:sqlite:aula.db").createStatement();
        } catch (SQLException e) {
            // On failure the error is only printed, and statement stays null.
            System.out.println("Couldn't connect to database aula.db");
            System.out.println(e.getMessage());
        }
    }

    public Statement getStatement() {
        return statement;
    }
}
