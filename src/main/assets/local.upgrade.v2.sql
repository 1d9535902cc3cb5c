CREATE TABLE md5_sums (filename TEXT UNIQUE, md5 TEXT)
