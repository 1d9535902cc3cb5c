CREATE TABLE installed_cities (cccode TEXT UNIQUE)
