CREATE DATABASE IF NOT EXISTS uocca;
CREATE USER IF NOT EXISTS 'uocca'@'localhost' IDENTIFIED BY 'uocca';
GRANT ALL PRIVILEGES ON uocca.* TO 'uocca'@'localhost';
