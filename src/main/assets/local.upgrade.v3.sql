CREATE TABLE banners (_id INTEGER PRIMARY KEY, cccode TEXT, priority INTEGER, url TEXT)
