CREATE TABLE unsyncd_tracks (_id INTEGER PRIMARY KEY, additional_desc TEXT, start_time INTEGER, end_time INTEGER, calculation_time INTEGER, distance INTEGER, avg_speed REAL, duration INTEGER, synchronized INTEGER NOT NULL DEFAULT 0, complete INTEGER NOT NULL DEFAULT 0)
CREATE TABLE unsyncd_track_points (track_id INTEGER, lat INTEGER, lon INTEGER, accuracy INTEGER, time INTEGER, height INTEGER, bearing INTEGER)
CREATE INDEX unsyncd_track_points_track_id ON unsyncd_track_points (track_id)
