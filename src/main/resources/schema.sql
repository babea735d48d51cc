CREATE TABLE users (
    user_name VARCHAR(64) PRIMARY KEY,
    user_pass VARCHAR(128) NOT NULL
);

CREATE TABLE user_roles (
    user_name VARCHAR(64) NOT NULL REFERENCES users(user_name),
    role_name VARCHAR(64) NOT NULL,
    PRIMARY KEY (user_name, role_name)
);

-- hesla jsou SHA-256 v šestnáctkovém zápisu: admin/admin, guest/guest
INSERT INTO users VALUES ('admin', '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918');
INSERT INTO users VALUES ('guest', '84983c60f7daadc1cb8698621f802c0d9f9a3c3c295c810748fb048115c186ec');
INSERT INTO user_roles VALUES ('admin', 'admin');
INSERT INTO user_roles VALUES ('guest', 'guest');
