-- Base, compte et table lus par le serveur (voir conf/serveur.conf)
CREATE DATABASE IF NOT EXISTS tortanor;
CREATE USER IF NOT EXISTS 'tortanor'@'localhost' IDENTIFIED BY 'tortanor';
GRANT ALL PRIVILEGES ON tortanor.* TO 'tortanor'@'localhost';
-- mdp : MD5 du mot de passe en hexadecimal ; active : '1' peut se connecter, '0' banni ; droits : 0 administrateur
CREATE TABLE IF NOT EXISTS tortanor.utilisateurs (
	identifiant VARCHAR(64) NOT NULL PRIMARY KEY,
	mdp CHAR(32) NOT NULL,
	active CHAR(1) NOT NULL DEFAULT '1',
	droits INT NOT NULL DEFAULT 1
);
