CREATE TABLE syncd_tracks (remote_track_id INTEGER UNIQUE, start_time TEXT, distance INTEGER, avg_speed REAL, duration INTEGER, cccode TEXT, track_state INTEGER)
