CREATE TABLE users (username TEXT, password TEXT, role INTEGER);
