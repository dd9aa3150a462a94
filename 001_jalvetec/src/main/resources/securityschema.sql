-- Security tables (MySQL/MariaDB) and their seed rows, run by WsSecurityDatabaseInitializer
-- at every security startup: statements that fail (tables and rows already there) are skipped.
-- Statements end with the delimiter of "securityschema.delimiter" (default semicolon).
-- Column order matters: profiles and profilestoopcodes are written by position,
-- audittrail is read by position.

CREATE TABLE profiles (
	ID INT NOT NULL,
	Name VARCHAR(255) NOT NULL,
	PRIMARY KEY (ID),
	UNIQUE (Name)
);

CREATE TABLE opcodes (
	ID VARCHAR(255) NOT NULL,
	Name VARCHAR(255),
	PRIMARY KEY (ID)
);

CREATE TABLE profilestoopcodes (
	ProfileID INT NOT NULL,
	OpCode VARCHAR(255) NOT NULL,
	PRIMARY KEY (ProfileID, OpCode)
);

-- Password: as the client sends it, encrypted by WsPasswordEncDec (null for users of RADIUS)
CREATE TABLE users (
	ID INT NOT NULL,
	Username VARCHAR(255) NOT NULL,
	Password VARCHAR(255),
	Profile INT NOT NULL,
	FirstTime BOOLEAN DEFAULT 0,
	ExternalAuth BOOLEAN DEFAULT 0,
	PRIMARY KEY (ID),
	UNIQUE (Username)
);

-- UserId holds the user name, Allowed is 1 for an allowed operation and 0 for a denied one
CREATE TABLE audittrail (
	ID INT NOT NULL AUTO_INCREMENT,
	Date DATETIME NOT NULL,
	UserId VARCHAR(255),
	Action VARCHAR(255),
	UserAddress VARCHAR(255),
	Allowed BOOLEAN,
	PRIMARY KEY (ID)
);

-- The opcodes of WsAdminOpcodes
INSERT INTO opcodes (ID, Name) VALUES ('Add User', 'Add User');
INSERT INTO opcodes (ID, Name) VALUES ('Remove User', 'Remove User');
INSERT INTO opcodes (ID, Name) VALUES ('Update User', 'Update User');
INSERT INTO opcodes (ID, Name) VALUES ('Get User', 'Get User');
INSERT INTO opcodes (ID, Name) VALUES ('Add Profile', 'Add Profile');
INSERT INTO opcodes (ID, Name) VALUES ('Remove Profile', 'Remove Profile');
INSERT INTO opcodes (ID, Name) VALUES ('Update Profile', 'Update Profile');
INSERT INTO opcodes (ID, Name) VALUES ('Get Profile', 'Get Profile');
INSERT INTO opcodes (ID, Name) VALUES ('Get User Logged', 'Get User Logged');
INSERT INTO opcodes (ID, Name) VALUES ('Force Logout', 'Force Logout');
INSERT INTO opcodes (ID, Name) VALUES ('Get OpCodes', 'Get OpCodes');
INSERT INTO opcodes (ID, Name) VALUES ('Add OpCode', 'Add OpCode');
INSERT INTO opcodes (ID, Name) VALUES ('Add OpCodes', 'Add OpCodes');
INSERT INTO opcodes (ID, Name) VALUES ('System Administration', 'System Administration');
INSERT INTO opcodes (ID, Name) VALUES ('Change Password', 'Change Password');
INSERT INTO opcodes (ID, Name) VALUES ('Update License', 'Update License');
INSERT INTO opcodes (ID, Name) VALUES ('Get Audit Trail', 'Get Audit Trail');
INSERT INTO opcodes (ID, Name) VALUES ('Add View', 'Add View');
INSERT INTO opcodes (ID, Name) VALUES ('Remove View', 'Remove View');
INSERT INTO opcodes (ID, Name) VALUES ('Update View', 'Update View');
INSERT INTO opcodes (ID, Name) VALUES ('Get View', 'Get View');
INSERT INTO opcodes (ID, Name) VALUES ('system_administration', 'System Administration');
INSERT INTO opcodes (ID, Name) VALUES ('Add Threshold Alarm', 'Add Threshold Alarm');

-- The administrator profile holds every opcode
INSERT INTO profiles (ID, Name) VALUES (1, 'Administrator');
INSERT INTO profilestoopcodes (ProfileID, OpCode) SELECT 1, ID FROM opcodes WHERE ID NOT IN (SELECT OpCode FROM profilestoopcodes WHERE ProfileID = 1);

-- The administrator: user admin, password admin (to be changed at first login)
INSERT INTO users (ID, Username, Password, Profile, FirstTime, ExternalAuth) VALUES (1, 'admin', 'Hh+8WKaNklEjxgmxqLhLzg==', 1, 1, 0);
